// Replacement backend (stand-in) for the app's server: location packets (updates, refresh and share settings).
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import backend.PacketHandler.Call;

class LocationHandlers {

	static void register() {
		PacketEndpoint.register(5021, LocationHandlers::locationUpdate);
		PacketEndpoint.register(8006, LocationHandlers::getLocationRefresh);
		PacketEndpoint.register(8002, LocationHandlers::getLocationShare);
		PacketEndpoint.register(8013, LocationHandlers::setLocationRefresh);
		PacketEndpoint.register(8007, LocationHandlers::setLocationShare);
		PacketEndpoint.register(8009, LocationHandlers::setBlockedFriends);
	}

	/** SetLocationRefreshPacket: byte mode (3 on, 1 off) -> nothing. */
	static void setLocationRefresh(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		c.user.locationRefresh = in.readByte();
	}

	/** SetLocationSharePacket: byte state (0 hidden, 1 some, 2 all) -> nothing. */
	static void setLocationShare(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		c.user.locationShare = in.readByte();
	}

	/** SetBlockFriendsPacket: short count, Guids -> nothing; the list replaces the old one. */
	static void setBlockedFriends(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		c.user.blockedFriends.clear();
		for (int n = in.readShort(); n > 0; n--) {
			c.user.blockedFriends.add(PacketEndpoint.readId(in));
		}
	}

	/** AndroidLocationUpdatePacket: bool foreground, int lat, int lon, int uncertainty -> byte status (0). */
	static void locationUpdate(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		boolean foreground = in.readBoolean();
		State.Location loc = new State.Location(in.readInt(), in.readInt(), in.readInt(), System.currentTimeMillis());
		loc.foreground = foreground;
		c.user.location = loc;
		out.writeByte(0);
	}

	/** GetLocationRefreshPacket: nothing -> byte mode. */
	static void getLocationRefresh(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		out.writeByte(c.user.locationRefresh);
	}

	/**
	 * GetLocationSharePacket: short length, old hash -> byte share state, short length + hash of
	 * the blocked list, short count, Guids of the blocked friends.
	 */
	static void getLocationShare(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		in.skipBytes(in.readShort()); // the caller compares the hash itself
		ByteArrayOutputStream listed = new ByteArrayOutputStream();
		listed.write(c.user.locationShare);
		for (byte[] id : c.user.blockedFriends) {
			listed.write(id);
		}
		byte[] hash = PacketEndpoint.md5(listed.toByteArray());
		out.writeByte(c.user.locationShare);
		out.writeShort(hash.length);
		out.write(hash);
		PacketEndpoint.writeIds(out, c.user.blockedFriends);
	}
}
