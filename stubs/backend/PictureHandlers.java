// Replacement backend (stand-in) for the app's server: picture packets.
package backend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import backend.PacketHandler.Call;

class PictureHandlers {

	static void register() {
		PacketEndpoint.register(8021, PictureHandlers::setProfilePicture);
		PacketEndpoint.register(4000, PictureHandlers::getPictures);
		PacketEndpoint.register(11018, PictureHandlers::getPlacePictures);
		PacketEndpoint.register(11020, PictureHandlers::getEventPicture);
	}

	/** GetPoiImagePacket: short max width, short max height, short max count, Guid place -> short count, count x (int length, bytes). */
	static void getPlacePictures(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		in.readShort();
		in.readShort();
		int max = in.readShort();
		List<String> keys = c.state.placePictures.getOrDefault(State.key(PacketEndpoint.readId(in)), new ArrayList<String>());
		List<String> sent = keys.subList(0, Math.min(max, keys.size()));
		out.writeShort(sent.size());
		for (String key : sent) {
			byte[] picture = c.state.pictures.get(key);
			out.writeInt(picture.length);
			out.write(picture);
		}
	}

	/** GetEventImagePacket: short max width, short max height, Guid event -> int length, bytes; an event without one fails. */
	static void getEventPicture(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		in.readShort();
		in.readShort();
		String key = c.state.eventPictures.get(State.key(PacketEndpoint.readId(in)));
		if (key == null) {
			throw new PacketHandler.Failure(-1, "No picture for this event");
		}
		byte[] picture = c.state.pictures.get(key);
		out.writeInt(picture.length);
		out.write(picture);
	}

	/** SetProfilePicturePacket: short rotation, int length, JPEG -> Guid of the new picture, now the caller's. */
	static void setProfilePicture(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		in.readShort(); // rotation
		byte[] jpeg = new byte[in.readInt()];
		in.readFully(jpeg);
		byte[] id = c.state.storePicture(jpeg);
		c.user.pictureId = id;
		out.write(id);
	}

	/**
	 * GetPicturePacket: byte scale mode, short max width, short max height, short count, Guids ->
	 * short count, count x (Guid, int length, bytes) for the stored ones.
	 */
	static void getPictures(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		in.readByte();
		in.readShort();
		in.readShort();
		int count = in.readShort();
		ByteArrayOutputStream found = new ByteArrayOutputStream();
		DataOutputStream f = new DataOutputStream(found);
		int n = 0;
		for (int i = 0; i < count; i++) {
			byte[] id = PacketEndpoint.readId(in);
			byte[] picture = c.state.pictures.get(State.key(id));
			if (picture != null) {
				f.write(id);
				f.writeInt(picture.length);
				f.write(picture);
				n++;
			}
		}
		out.writeShort(n);
		out.write(found.toByteArray());
	}
}
