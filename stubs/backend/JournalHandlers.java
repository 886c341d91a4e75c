// Replacement backend (stand-in) for the app's server: journal packets.
package backend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.PacketHandler.Call;
import backend.PacketHandler.Failure;

class JournalHandlers {

	static void register() {
		PacketEndpoint.register(3018, (c, in, out) -> journal(c, in, out, false));
		PacketEndpoint.register(3022, (c, in, out) -> journal(c, in, out, true));
		PacketEndpoint.register(3026, JournalHandlers::entriesById);
		PacketEndpoint.register(3003, JournalHandlers::shoutOut);
		PacketEndpoint.register(3006, JournalHandlers::comment);
		PacketEndpoint.register(3009, JournalHandlers::deleteComment);
		PacketEndpoint.register(3005, JournalHandlers::deleteEntry);
	}

	/**
	 * Writes each user's newest check-in that is not in the journal yet as a journal entry on the
	 * user's own journal, and tells the user's friends (a journal notification of type 2).
	 */
	static void recordCheckins(State state) {
		for (State.User u : state.users.values()) {
			State.Checkin ci = u.lastCheckin;
			String key = State.key(u.id);
			if (ci != null && ci.timestamp > state.journaledCheckins.getOrDefault(key, 0L)) {
				state.journaledCheckins.put(key, ci.timestamp);
				State.JournalEntry e = new State.JournalEntry();
				e.owner = u.id;
				e.author = u.id;
				e.type = State.JournalEntry.CHECKIN;
				e.text = ci.text;
				e.place = ci.locationLabel;
				e.poiId = ci.poiId;
				e.pictureId = ci.pictureId;
				e.lat = ci.lat;
				e.lon = ci.lon;
				e.uncertainty = ci.uncertainty;
				e.timestamp = ci.timestamp;
				state.journal.add(e);
				for (String friendKey : u.friends) {
					State.User friend = state.users.get(friendKey);
					if (friend != null) {
						state.pushNotification(friend, State.Notification.journal(e.id, u, e.id, u.id, (byte) 2));
					}
				}
			}
		}
	}

	/** Whether the caller may read the entry: it is on the caller's journal or a friend's. */
	static boolean visible(State state, State.User me, State.JournalEntry e) {
		State.User owner = state.user(e.owner);
		return owner == me || (owner != null && FriendHandlers.areFriends(me, owner));
	}

	static State.JournalEntry find(State state, byte[] id) {
		for (State.JournalEntry e : state.journal) {
			if (Arrays.equals(e.id, id)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * GetJournalPacket: [3018: Guid owner] long anchor, short count, short max comments -> short
	 * n, n x entry. 3018 reads one journal (the owner's or a friend's), 3022 ("lately") those of
	 * the caller and the caller's friends. A negative count asks for the entries older than the
	 * anchor, newest first; a positive one for those newer, oldest first.
	 */
	static void journal(Call c, DataInputStream in, DataOutputStream out, boolean lately) throws IOException {
		recordCheckins(c.state);
		State.User owner = lately ? null : c.state.user(PacketEndpoint.readId(in));
		long anchor = in.readLong();
		int count = in.readShort();
		int maxComments = in.readShort();
		if (!lately && (owner == null || (owner != c.user && !FriendHandlers.areFriends(c.user, owner)))) {
			throw new Failure(-1, "Not a friend's journal");
		}
		List<State.JournalEntry> entries = new ArrayList<State.JournalEntry>();
		for (State.JournalEntry e : c.state.journal) {
			boolean inJournal = lately ? visible(c.state, c.user, e) : Arrays.equals(e.owner, owner.id);
			if (inJournal && (count < 0 ? e.timestamp < anchor : e.timestamp > anchor)) {
				entries.add(e);
			}
		}
		entries.sort((a, b) -> count < 0 ? Long.compare(b.timestamp, a.timestamp) : Long.compare(a.timestamp, b.timestamp));
		entries = entries.subList(0, Math.min(Math.abs(count), entries.size()));
		out.writeShort(entries.size());
		for (State.JournalEntry e : entries) {
			writeEntry(out, c.state, e, maxComments);
		}
	}

	/** GetJournalEntriesByIdPacket: short n, n x Guid -> short k, k x entry: those that exist and the caller may read. */
	static void entriesById(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		recordCheckins(c.state);
		List<State.JournalEntry> entries = new ArrayList<State.JournalEntry>();
		for (int i = in.readShort(); i > 0; i--) {
			State.JournalEntry e = find(c.state, PacketEndpoint.readId(in));
			if (e != null && visible(c.state, c.user, e)) {
				entries.add(e);
			}
		}
		out.writeShort(entries.size());
		for (State.JournalEntry e : entries) {
			writeEntry(out, c.state, e, Short.MAX_VALUE);
		}
	}

	/**
	 * One entry as JournalEntry.readFromStream reads it: Guid owner, author, entry id, picture, UTF
	 * author first and last name, long time, UTF text, QualifiedCoordinate, UTF place, byte
	 * location type, byte entry type, Guid place id, Guid event id, short n, n x comment (Guid id,
	 * Guid author, UTF first, UTF last, UTF text, long time), byte 0 (not from Facebook).
	 */
	static void writeEntry(DataOutputStream out, State state, State.JournalEntry e, int maxComments) throws IOException {
		State.User author = state.user(e.author);
		out.write(e.owner);
		out.write(e.author);
		out.write(e.id);
		out.write(e.pictureId);
		out.writeUTF(author == null ? "" : author.firstName);
		out.writeUTF(author == null ? "" : author.lastName);
		out.writeLong(e.timestamp);
		out.writeUTF(e.text);
		out.writeInt(e.lat);
		out.writeInt(e.lon);
		out.writeInt(e.uncertainty);
		out.writeUTF(e.place);
		out.writeByte(0);
		out.writeByte(e.type);
		out.write(e.poiId);
		out.write(new byte[16]);
		List<State.Comment> comments = e.comments.subList(Math.max(0, e.comments.size() - maxComments), e.comments.size());
		out.writeShort(comments.size());
		for (State.Comment comment : comments) {
			State.User commenter = state.user(comment.author);
			out.write(comment.id);
			out.write(comment.author);
			out.writeUTF(commenter == null ? "" : commenter.firstName);
			out.writeUTF(commenter == null ? "" : commenter.lastName);
			out.writeUTF(comment.text);
			out.writeLong(comment.timestamp);
		}
		out.writeByte(0);
	}

	/**
	 * AddJournalShoutOutPacket: Guid journal owner (the caller or a friend), UTF text -> Guid new
	 * entry. A shout-out on a friend's journal tells the friend.
	 */
	static void shoutOut(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		State.User owner = c.state.user(PacketEndpoint.readId(in));
		String text = in.readUTF();
		if (owner == null || (owner != c.user && !FriendHandlers.areFriends(c.user, owner))) {
			throw new Failure(-1, "Not a friend's journal");
		}
		State.JournalEntry e = new State.JournalEntry();
		e.owner = owner.id;
		e.author = c.user.id;
		e.type = State.JournalEntry.SHOUT_OUT;
		e.text = text;
		c.state.journal.add(e);
		if (owner != c.user) {
			c.state.pushNotification(owner, State.Notification.journal(e.id, c.user, e.id, owner.id, (byte) 0));
		}
		out.write(e.id);
	}

	/**
	 * AddThreadedJournalCommentPacket: Guid entry, UTF text -> Guid new comment. The journal's
	 * owner and the entry's author are told, unless they wrote the comment.
	 */
	static void comment(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		State.JournalEntry e = find(c.state, PacketEndpoint.readId(in));
		String text = in.readUTF();
		if (e == null || !visible(c.state, c.user, e)) {
			throw new Failure(-1, "No such entry");
		}
		State.Comment comment = new State.Comment();
		comment.author = c.user.id;
		comment.text = text;
		e.comments.add(comment);
		for (byte[] told : Arrays.asList(e.owner, e.author)) {
			State.User u = c.state.user(told);
			if (u != null && u != c.user && (told == e.owner || !Arrays.equals(e.author, e.owner))) {
				c.state.pushNotification(u, State.Notification.journal(e.id, c.user, comment.id, e.author, (byte) 1));
			}
		}
		out.write(comment.id);
	}

	/** DeleteThreadedJournalCommentPacket: Guid comment -> nothing. Its author or the journal's owner may delete it. */
	static void deleteComment(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		byte[] id = PacketEndpoint.readId(in);
		for (State.JournalEntry e : c.state.journal) {
			for (State.Comment comment : e.comments) {
				if (Arrays.equals(comment.id, id)) {
					if (!Arrays.equals(comment.author, c.user.id) && !Arrays.equals(e.owner, c.user.id)) {
						throw new Failure(-1, "Not yours to delete");
					}
					e.comments.remove(comment);
					return;
				}
			}
		}
		throw new Failure(-1, "No such comment");
	}

	/** DeleteThreadedJournalEntryPacket: Guid entry -> nothing. Its author or the journal's owner may delete it. */
	static void deleteEntry(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		State.JournalEntry e = find(c.state, PacketEndpoint.readId(in));
		if (e == null || (!Arrays.equals(e.author, c.user.id) && !Arrays.equals(e.owner, c.user.id))) {
			throw new Failure(-1, "No such entry of yours");
		}
		c.state.journal.remove(e);
	}
}
