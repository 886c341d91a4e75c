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
import backend.PacketHandler.Failure;

class FriendHandlers {

	static void register() {
		PacketEndpoint.register(2044, FriendHandlers::allFriendDetails);
		PacketEndpoint.register(2034, FriendHandlers::pendingInvitations);
		PacketEndpoint.register(2015, FriendHandlers::hasNewRecommendations);
		PacketEndpoint.register(2020, FriendHandlers::recommendations);
		PacketEndpoint.register(2010, FriendHandlers::friendsOfAFriend);
		PacketEndpoint.register(2014, FriendHandlers::mutualFriends);
		PacketEndpoint.register(2007, FriendHandlers::respondInvitation);
		PacketEndpoint.register(2005, FriendHandlers::removeFriend);
		PacketEndpoint.register(2009, FriendHandlers::inviteById);
		PacketEndpoint.register(2011, FriendHandlers::inviteByEmail);
		PacketEndpoint.register(2027, FriendHandlers::inviteByNumber);
		PacketEndpoint.register(2032, FriendHandlers::whoIsOnTheApp);
		PacketEndpoint.register(2023, FriendHandlers::pong);
	}

	/** Invitation result codes, as the invite packets' replies carry them. */
	static final byte ALREADY_FRIENDS = 0, SENT_TO_PHONE = 1, SENT_TO_USER = 2, APPROVED = 3, ERROR = 4, SENT_RECENTLY = 8;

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

	static boolean areFriends(State.User a, State.User b) {
		return a.friends.contains(State.key(b.id));
	}

	/** The users who are friends of both, in {@code a}'s order. */
	static List<State.User> mutual(State state, State.User a, State.User b) {
		List<State.User> common = new ArrayList<State.User>();
		for (String key : a.friends) {
			if (b.friends.contains(key) && state.users.get(key) != null) {
				common.add(state.users.get(key));
			}
		}
		return common;
	}

	/** A person as FriendsOfAFriend and the recommendations read one: Guid id, Guid picture, UTF first, UTF last. */
	static void writePerson(DataOutputStream out, State.User u) throws IOException {
		out.write(u.id);
		out.write(u.pictureId);
		out.writeUTF(u.firstName);
		out.writeUTF(u.lastName);
	}

	/**
	 * GetPendingInvitationPacket: short max -> short n, n x (Guid inviter, Guid picture, boolean
	 * has phone, [long phone], UTF first, UTF last, UTF email), oldest first.
	 */
	static void pendingInvitations(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		int max = in.readShort();
		List<State.User> inviters = new ArrayList<State.User>();
		for (String key : c.user.invitedBy) {
			if (inviters.size() < max && c.state.users.get(key) != null) {
				inviters.add(c.state.users.get(key));
			}
		}
		out.writeShort(inviters.size());
		for (State.User u : inviters) {
			out.write(u.id);
			out.write(u.pictureId);
			out.writeBoolean(u.phone.length() > 0);
			if (u.phone.length() > 0) {
				out.writeLong(Long.parseLong(u.phone));
			}
			out.writeUTF(u.firstName);
			out.writeUTF(u.lastName);
			out.writeUTF(u.email);
		}
	}

	/**
	 * People the caller may know: friends of friends who are not the caller, not friends and not
	 * invited either way, most friends in common first, at most {@code max}.
	 */
	static List<State.User> recommended(State state, State.User me, int max) {
		List<State.User> people = new ArrayList<State.User>();
		for (String friendKey : me.friends) {
			State.User friend = state.users.get(friendKey);
			for (String key : friend == null ? new ArrayList<String>() : friend.friends) {
				State.User u = state.users.get(key);
				if (u != null && u != me && !people.contains(u) && !areFriends(me, u) && !me.invitedBy.contains(key)
						&& !u.invitedBy.contains(State.key(me.id))) {
					people.add(u);
				}
			}
		}
		people.sort((a, b) -> mutual(state, me, b).size() - mutual(state, me, a).size());
		return people.subList(0, Math.min(max, people.size()));
	}

	/** The hash of a recommendation list: the MD5 of the people's ids. */
	static byte[] recommendationHash(List<State.User> people) {
		ByteArrayOutputStream ids = new ByteArrayOutputStream();
		for (State.User u : people) {
			ids.write(u.id, 0, u.id.length);
		}
		return PacketEndpoint.md5(ids.toByteArray());
	}

	/** HasNewFriendRecommendation: short length + hash, short max -> boolean (some, and not the hashed list). */
	static void hasNewRecommendations(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		byte[] hash = new byte[in.readShort()];
		in.readFully(hash);
		List<State.User> people = recommended(c.state, c.user, in.readShort());
		out.writeBoolean(!people.isEmpty() && !Arrays.equals(hash, recommendationHash(people)));
	}

	/**
	 * GetFriendRecommendation: short max -> short length + hash, short n, n x (person, short m,
	 * m x Guid friend in common).
	 */
	static void recommendations(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		List<State.User> people = recommended(c.state, c.user, in.readShort());
		byte[] hash = recommendationHash(people);
		out.writeShort(hash.length);
		out.write(hash);
		out.writeShort(people.size());
		for (State.User u : people) {
			writePerson(out, u);
			List<State.User> common = mutual(c.state, c.user, u);
			out.writeShort(common.size());
			for (State.User f : common) {
				out.write(f.id);
			}
		}
	}

	/** GetFriendsOfAFriend: Guid friend -> short n, n x person: the friend's friends but the caller; none for a non-friend. */
	static void friendsOfAFriend(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		State.User friend = c.state.user(PacketEndpoint.readId(in));
		List<State.User> people = new ArrayList<State.User>();
		if (friend != null && areFriends(c.user, friend)) {
			for (State.User u : circle(c.state, friend)) {
				if (u != c.user && u != friend) {
					people.add(u);
				}
			}
		}
		out.writeShort(people.size());
		for (State.User u : people) {
			writePerson(out, u);
		}
	}

	/** GetMutalFriends: Guid person -> short n, n x Guid: the friends the caller and the person share. */
	static void mutualFriends(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		State.User other = c.state.user(PacketEndpoint.readId(in));
		if (other == null) {
			throw new Failure(-1, "No such user");
		}
		List<byte[]> ids = new ArrayList<byte[]>();
		for (State.User u : mutual(c.state, c.user, other)) {
			ids.add(u.id);
		}
		PacketEndpoint.writeIds(out, ids);
	}

	/**
	 * RespondPendingInvitationPacket: Guid inviter, boolean accept -> byte status (0 done, 2 no
	 * such invitation). Accepting makes both friends and tells the inviter.
	 */
	static void respondInvitation(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		State.User inviter = c.state.user(PacketEndpoint.readId(in));
		boolean accept = in.readBoolean();
		if (inviter == null || !c.user.invitedBy.remove(State.key(inviter.id))) {
			out.writeByte(2);
			return;
		}
		if (accept) {
			c.state.addFriend(c.user, inviter);
			c.state.pushNotification(inviter, State.Notification.friendship(c.user, (byte) 1));
		}
		out.writeByte(0);
	}

	/** RemoveFriendPacket: Guid friend -> nothing. Both stop being friends. */
	static void removeFriend(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		State.User friend = c.state.user(PacketEndpoint.readId(in));
		if (friend == null || !areFriends(c.user, friend)) {
			throw new Failure(-1, "Not a friend");
		}
		c.user.friends.remove(State.key(friend.id));
		friend.friends.remove(State.key(c.user.id));
	}

	/**
	 * Invites one account: already friends (0); an invitation from them waiting, which makes both
	 * friends (3); one already sent (8); else the invitation waits for their answer and they are
	 * told (2). Inviting oneself is an error (4).
	 */
	static byte invite(State state, State.User me, State.User other) {
		String myKey = State.key(me.id);
		if (other == me) {
			return ERROR;
		} else if (areFriends(me, other)) {
			return ALREADY_FRIENDS;
		} else if (me.invitedBy.remove(State.key(other.id))) {
			state.addFriend(me, other);
			state.pushNotification(other, State.Notification.friendship(me, (byte) 1));
			return APPROVED;
		} else if (other.invitedBy.contains(myKey)) {
			return SENT_RECENTLY;
		}
		other.invitedBy.add(myKey);
		state.pushNotification(other, State.Notification.friendship(me, (byte) 0));
		return SENT_TO_USER;
	}

	/** Invites a contact with no account: the invitation is kept under the address (1), once (8). */
	static byte inviteContact(State state, State.User me, String contact) {
		List<String> inviters = state.contactInvites.computeIfAbsent(contact, k -> new ArrayList<String>());
		if (inviters.contains(State.key(me.id))) {
			return SENT_RECENTLY;
		}
		inviters.add(State.key(me.id));
		return SENT_TO_PHONE;
	}

	/** InviteFriendByIDPacket: short n, n x Guid -> short n, n x (Guid, byte code). */
	static void inviteById(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		int n = in.readShort();
		out.writeShort(n);
		for (int i = 0; i < n; i++) {
			byte[] id = PacketEndpoint.readId(in);
			State.User other = c.state.user(id);
			out.write(id);
			out.writeByte(other == null ? ERROR : invite(c.state, c.user, other));
		}
	}

	/** InviteFriendsByEmailPacket: short n, n x UTF e-mail -> short n, n x (UTF e-mail, byte code); a malformed address is an error. */
	static void inviteByEmail(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		int n = in.readShort();
		out.writeShort(n);
		for (int i = 0; i < n; i++) {
			String email = in.readUTF().trim();
			State.User other = c.state.findUser(email);
			out.writeUTF(email);
			out.writeByte(!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? ERROR
					: other != null ? invite(c.state, c.user, other) : inviteContact(c.state, c.user, email.toLowerCase()));
		}
	}

	/** InviteFriendsByNumberPacket: short n, n x UTF number -> short n, n x (UTF number, byte code); fewer than 10 digits is an error. */
	static void inviteByNumber(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		int n = in.readShort();
		out.writeShort(n);
		for (int i = 0; i < n; i++) {
			String number = in.readUTF();
			String digits = State.phoneDigits(number);
			State.User other = digits.length() == 10 ? c.state.findUser(digits) : null;
			out.writeUTF(number);
			out.writeByte(digits.length() != 10 ? ERROR
					: other != null ? invite(c.state, c.user, other) : inviteContact(c.state, c.user, digits));
		}
	}

	/**
	 * WhoseOnLooptPacket: short n, n x UTF phone, short m, m x UTF e-mail -> short k, k x (UTF
	 * first, UTF last, Guid id, short j, j x (boolean verified, UTF the phone or e-mail as sent)):
	 * the other accounts whose phone or e-mail was sent.
	 */
	static void whoIsOnTheApp(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		List<String> sent = new ArrayList<String>();
		for (int lists = 0; lists < 2; lists++) {
			for (int i = in.readShort(); i > 0; i--) {
				sent.add(in.readUTF());
			}
		}
		ByteArrayOutputStream users = new ByteArrayOutputStream();
		DataOutputStream usersOut = new DataOutputStream(users);
		int count = 0;
		for (State.User u : c.state.users.values()) {
			List<String> matches = new ArrayList<String>();
			for (String s : sent) {
				if (u != c.user && (s.equalsIgnoreCase(u.email) || (u.phone.length() > 0 && State.phoneDigits(s).equals(u.phone)))) {
					matches.add(s);
				}
			}
			if (!matches.isEmpty()) {
				count++;
				usersOut.writeUTF(u.firstName);
				usersOut.writeUTF(u.lastName);
				usersOut.write(u.id);
				usersOut.writeShort(matches.size());
				for (String s : matches) {
					usersOut.writeBoolean(s.indexOf('@') == -1 || u.emailVerified);
					usersOut.writeUTF(s);
				}
			}
		}
		out.writeShort(count);
		out.write(users.toByteArray());
	}

	/** PongPacket: Guid friend, QualifiedCoordinate -> nothing. The friend who pinged is told where the caller is. */
	static void pong(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		State.User friend = c.state.user(PacketEndpoint.readId(in));
		int lat = in.readInt(), lon = in.readInt();
		in.readInt(); // uncertainty
		if (friend == null || !areFriends(c.user, friend)) {
			throw new Failure(-1, "Not a friend");
		}
		c.state.pushNotification(friend, State.Notification.pong(c.user, lat, lon));
	}
}
