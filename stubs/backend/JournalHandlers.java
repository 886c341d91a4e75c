// Replacement backend (stand-in) for the app's server: journal packets.
package backend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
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

	/** The user whose journal the entry is on. */
	static State.User owner(State.JournalEntry e) {
		return e.owner != null ? e.owner : e.author;
	}

	/**
	 * Tells the friends of each check-in's author about the check-ins they have not been told of
	 * (a journal notification of type 2).
	 */
	static void announceCheckins(State state) {
		for (State.JournalEntry e : state.journal) {
			if (e.type == 1 && e.owner == null && state.announcedCheckins.add(State.key(e.id))) {
				for (String friendKey : e.author.friends) {
					State.User friend = state.users.get(friendKey);
					if (friend != null) {
						state.pushNotification(friend, State.Notification.journal(e.id, e.author, e.id, e.author.id, (byte) 2));
					}
				}
			}
		}
	}

	/** Whether the caller may read the entry: it is on the caller's journal or a friend's. */
	static boolean visible(State state, State.User me, State.JournalEntry e) {
		State.User owner = owner(e);
		return owner == me || FriendHandlers.areFriends(me, owner);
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
		State.User owner = lately ? null : c.state.user(PacketEndpoint.readId(in));
		long anchor = in.readLong();
		int count = in.readShort();
		int maxComments = in.readShort();
		if (!lately && (owner == null || (owner != c.user && !FriendHandlers.areFriends(c.user, owner)))) {
			throw new Failure(-1, "Not a friend's journal");
		}
		List<State.JournalEntry> entries = new ArrayList<State.JournalEntry>();
		for (State.JournalEntry e : c.state.journal) {
			boolean inJournal = lately ? visible(c.state, c.user, e) : owner(e) == owner;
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
	 * Guid author, UTF first, UTF last, UTF text, long time), byte 1 and the check-in's Facebook
	 * id when it was posted to Facebook, else byte 0.
	 */
	static void writeEntry(DataOutputStream out, State state, State.JournalEntry e, int maxComments) throws IOException {
		out.write(owner(e).id);
		out.write(e.author.id);
		out.write(e.id);
		out.write(e.pictureId);
		out.writeUTF(e.author.firstName);
		out.writeUTF(e.author.lastName);
		out.writeLong(e.timestamp);
		out.writeUTF(e.text);
		out.writeInt(e.lat);
		out.writeInt(e.lon);
		out.writeInt(e.uncertainty);
		out.writeUTF(e.locationLabel);
		out.writeByte(e.locationType);
		out.writeByte(e.type);
		out.write(e.poiId);
		out.write(new byte[16]);
		List<State.Comment> comments = e.comments.subList(Math.max(0, e.comments.size() - maxComments), e.comments.size());
		out.writeShort(comments.size());
		for (State.Comment comment : comments) {
			out.write(comment.id);
			out.write(comment.author.id);
			out.writeUTF(comment.author.firstName);
			out.writeUTF(comment.author.lastName);
			out.writeUTF(comment.text);
			out.writeLong(comment.timestamp);
		}
		out.writeByte(e.facebookCheckinId != 0 ? 1 : 0);
		if (e.facebookCheckinId != 0) {
			out.writeLong(e.facebookCheckinId);
		}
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
		e.owner = owner;
		e.author = c.user;
		e.type = 3;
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
		comment.author = c.user;
		comment.text = text;
		e.comments.add(comment);
		for (State.User told : new LinkedHashSet<State.User>(Arrays.asList(owner(e), e.author))) {
			if (told != c.user) {
				c.state.pushNotification(told, State.Notification.journal(e.id, c.user, comment.id, e.author.id, (byte) 1));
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
					if (comment.author != c.user && owner(e) != c.user) {
						throw new Failure(-1, "Not yours to delete");
					}
					e.comments.remove(comment);
					return;
				}
			}
		}
		throw new Failure(-1, "No such comment");
	}

	/**
	 * DeleteThreadedJournalEntryPacket: Guid entry -> nothing. Its author or the journal's owner
	 * may delete it; a deleted check-in is no longer one at its place.
	 */
	static void deleteEntry(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		State.JournalEntry e = find(c.state, PacketEndpoint.readId(in));
		if (e == null || (e.author != c.user && owner(e) != c.user)) {
			throw new Failure(-1, "No such entry of yours");
		}
		c.state.journal.remove(e);
		for (State.Place p : c.state.places.values()) {
			p.checkins.remove(e);
		}
	}
}
