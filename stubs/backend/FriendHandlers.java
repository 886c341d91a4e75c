// Replacement backend (stand-in) for the app's server: friend packets.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.PacketHandler.Call;

class FriendHandlers {

	static void register() {
		PacketEndpoint.register(2044, FriendHandlers::allFriendDetails);
	}

	/** The caller first, then the caller's friends: the list the friend detail reply carries. */
	static List<State.User> circle(State state, State.User me) {
		List<State.User> circle = new ArrayList<State.User>();
		circle.add(me);
		for (String key : me.friends) {
			State.User f = state.users.get(key);
			if (f != null) {
				circle.add(f);
			}
		}
		return circle;
	}

	/** Whether {@code viewer} may see where {@code owner} is. */
	static boolean sharesWith(State.User owner, State.User viewer) {
		if (owner == viewer) {
			return true;
		}
		if (owner.locationShare == 0 || owner.locationRefresh == 1) { // hidden from all, or sharing turned off
			return false;
		}
		for (byte[] blocked : owner.blockedFriends) {
			if (Arrays.equals(blocked, viewer.id)) {
				return false;
			}
		}
		return true;
	}

	/** A friend record as LptFriend.readFromStream reads it. */
	static void writeFriend(DataOutputStream out, State.User u) throws IOException {
		out.writeUTF(u.firstName);
		out.writeUTF(u.lastName);
		out.write(u.id);
		out.write(u.pictureId);
		out.writeUTF(u.phone);
		out.writeUTF(u.email);
		if (u.facebookId != 0) {
			out.writeByte(1);
			out.writeLong(u.facebookId);
		} else {
			out.writeByte(0);
		}
	}

	/**
	 * AllFriendDetailPacket: short length + hash, long share time, long location time -> short
	 * length + new hash, short count + friend records (none when the hash is unchanged), long
	 * share time, short count + check-ins, long location time, short count + locations. Check-ins
	 * and locations newer than the caller's times are sent, or all of them with a new list.
	 */
	static void allFriendDetails(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		byte[] oldHash = new byte[in.readShort()];
		in.readFully(oldHash);
		long shareTime = in.readLong();
		long locationTime = in.readLong();

		List<State.User> circle = circle(c.state, c.user);
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		DataOutputStream recordsOut = new DataOutputStream(records);
		for (State.User u : circle) {
			writeFriend(recordsOut, u);
		}
		byte[] hash = PacketEndpoint.md5(records.toByteArray());
		boolean changed = !Arrays.equals(hash, oldHash);

		out.writeShort(hash.length);
		out.write(hash);
		out.writeShort(changed ? circle.size() : 0);
		if (changed) {
			out.write(records.toByteArray());
		}

		List<State.User> checkins = new ArrayList<State.User>();
		List<State.User> locations = new ArrayList<State.User>();
		long newShareTime = shareTime;
		long newLocationTime = locationTime;
		for (State.User u : circle) {
			if (!sharesWith(u, c.user)) {
				continue;
			}
			if (u.lastCheckin != null && (changed || u.lastCheckin.timestamp > shareTime)) {
				checkins.add(u);
				newShareTime = Math.max(newShareTime, u.lastCheckin.timestamp);
			}
			if (u.location != null && (changed || u.location.timestamp > locationTime)) {
				locations.add(u);
				newLocationTime = Math.max(newLocationTime, u.location.timestamp);
			}
		}

		out.writeLong(newShareTime);
		out.writeShort(checkins.size());
		for (State.User u : checkins) {
			State.Checkin ci = u.lastCheckin;
			out.writeUTF(ci.text);
			out.writeUTF(ci.locationLabel);
			out.write(ci.poiId);
			out.writeLong(ci.timestamp);
			out.write(u.id);
			out.write(ci.pictureId);
			out.writeInt(ci.lat);
			out.writeInt(ci.lon);
			out.writeInt(ci.uncertainty);
			out.writeLong(ci.count);
		}

		out.writeLong(newLocationTime);
		out.writeShort(locations.size());
		for (State.User u : locations) {
			State.Location loc = u.location;
			out.writeInt(loc.lat);
			out.writeInt(loc.lon);
			out.writeInt(loc.uncertainty);
			out.writeUTF(loc.label);
			out.writeLong(loc.timestamp);
			out.write(u.id);
		}
	}
}
