// Replacement backend (stand-in) for the app's server: the binary packet endpoint (cs.ashx).
package backend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the POST frame that NetworkProvider sends and builds the reply frame that
 * NetworkPacket.deserializeResponseFromStream reads.
 * <p>
 * Request: {@code short 4, int length, header, packet...}; header = {@code int 450, short mcc,
 * short carrierCode, UTF maker, UTF model, short platform, 16 bytes cell session, short packet
 * count}; packet = {@code short id, int length, contents}.
 * <p>
 * Reply: {@code short id, int size, byte code, UTF message, UTF errorId, payload} where size
 * counts code, both strings and the payload; the outer payload is {@code short count} and then
 * one such frame per packet, whose payload is that packet's reply contents.
 */
public class PacketEndpoint {

	/** Packets answered before a session exists: legal text, password reset, login, registration, upgrade check. */
	static final Set<Integer> OPEN = new HashSet<Integer>(Arrays.asList(1000, 1005, 1011, 1143, 1200));

	private static final Map<Integer, PacketHandler> HANDLERS = new HashMap<Integer, PacketHandler>();

	static {
		AccountHandlers.register();
		LocationHandlers.register();
		SettingHandlers.register();
		FriendHandlers.register();
		NotificationHandlers.register();
		PictureHandlers.register();
		JournalHandlers.register();
		PlaceHandlers.register();
		DealHandlers.register();
		FacebookHandlers.register();
	}

	/** Adds (or replaces) the handler of a packet id. */
	public static synchronized void register(int packetId, PacketHandler handler) {
		HANDLERS.put(packetId, handler);
	}

	static synchronized PacketHandler handler(int packetId) {
		return HANDLERS.get(packetId);
	}

	/** Answers one POST body. */
	static byte[] exchange(State state, byte[] body) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		in.readShort(); // 4
		in.readInt(); // length of header and packets
		in.readInt(); // 450
		short mcc = in.readShort();
		short carrierCode = in.readShort();
		in.readUTF(); // handset maker
		in.readUTF(); // device model
		in.readShort(); // platform
		byte[] session = new byte[16];
		in.readFully(session);
		int count = in.readShort();

		ByteArrayOutputStream packets = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(packets);
		out.writeShort(count);
		for (int i = 0; i < count; i++) {
			int packetId = in.readShort();
			byte[] contents = new byte[in.readInt()];
			in.readFully(contents);
			answer(state, session, mcc, carrierCode, packetId, contents, out);
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		writeFrame(new DataOutputStream(reply), 4, (byte) 0, "", packets.toByteArray());
		return reply.toByteArray();
	}

	private static void answer(State state, byte[] session, short mcc, short carrierCode, int packetId, byte[] contents,
			DataOutputStream out) throws IOException {
		PacketHandler handler = handler(packetId);
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		byte code = 0;
		String message = "";
		synchronized (state) {
			State.User user = state.sessionUser(session);
			if (user == null && !OPEN.contains(packetId)) {
				code = -2;
				message = "Invalid session";
			} else if (handler == null) {
				code = -1;
				message = "Unsupported packet " + packetId;
			} else {
				try {
					handler.handle(new PacketHandler.Call(state, user, mcc, carrierCode),
							new DataInputStream(new ByteArrayInputStream(contents)), new DataOutputStream(payload));
				} catch (PacketHandler.Failure f) {
					code = f.code;
					message = f.getMessage();
				} catch (IOException e) {
					code = -1;
					message = "Malformed packet " + packetId;
				}
			}
		}
		writeFrame(out, packetId, code, message, code == 0 ? payload.toByteArray() : new byte[0]);
	}

	private static void writeFrame(DataOutputStream out, int id, byte code, String message, byte[] payload)
			throws IOException {
		ByteArrayOutputStream strings = new ByteArrayOutputStream();
		DataOutputStream s = new DataOutputStream(strings);
		s.writeUTF(message);
		s.writeUTF(""); // error id
		out.writeShort(id);
		out.writeInt(1 + strings.size() + payload.length);
		out.writeByte(code);
		out.write(strings.toByteArray());
		out.write(payload);
	}

	/** Writes a list of 16-byte ids as a short count and the raw ids. */
	static void writeIds(DataOutputStream out, List<byte[]> ids) throws IOException {
		out.writeShort(ids.size());
		for (byte[] id : ids) {
			out.write(id);
		}
	}

	static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] readId(DataInputStream in) throws IOException {
		byte[] id = new byte[16];
		in.readFully(id);
		return id;
	}
}
