// Replacement backend (stand-in) for the app's server: notification packets.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import backend.PacketHandler.Call;

class NotificationHandlers {

	static void register() {
		PacketEndpoint.register(12012, NotificationHandlers::getNotifications);
	}

	/**
	 * LptNotificationPacket: [int lat, int lon] -> short count, count x (byte count, long
	 * timestamp, then for each slot FRIENDSHIP..DEAL a byte flag, 1 followed by that slot's body).
	 * Friendship, ping, pong, journal and service-message notifications are sent once: the app
	 * keeps what it got (journal notifications are not matched against earlier ones) and removes
	 * what the user opened. Hot places and deals are what is near now: the app drops the earlier
	 * ones with each reply, so they are sent each time. A notification whose body cannot be
	 * written is left out.
	 */
	static void getNotifications(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		JournalHandlers.announceCheckins(c.state);
		List<byte[]> records = new ArrayList<byte[]>();
		for (State.Notification n : new ArrayList<State.Notification>(c.user.notifications)) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (writeBody(c, new DataOutputStream(body), n)) {
				ByteArrayOutputStream record = new ByteArrayOutputStream();
				DataOutputStream r = new DataOutputStream(record);
				r.writeByte(1);
				r.writeLong(n.timestamp);
				for (int slot = State.Notification.FRIENDSHIP; slot <= State.Notification.DEAL; slot++) {
					r.writeByte(slot == n.kind ? 1 : 0);
					if (slot == n.kind) {
						r.write(body.toByteArray());
					}
				}
				records.add(record.toByteArray());
				if (n.kind != State.Notification.PLACE && n.kind != State.Notification.DEAL) {
					c.user.notifications.remove(n);
				}
			}
		}
		out.writeShort(records.size());
		for (byte[] record : records) {
			out.write(record);
		}
	}

	/** Writes the body of one slot as the app's reader of that type reads it; false when there is no writer. */
	static boolean writeBody(Call c, DataOutputStream out, State.Notification n) throws IOException {
		switch (n.kind) {
		case State.Notification.FRIENDSHIP:
			// FriendShipNotification: Guid friend, Guid picture, UTF first, UTF last, byte type
			out.write(n.actor);
			out.write(n.context);
			out.writeUTF(n.firstName);
			out.writeUTF(n.lastName);
			out.writeByte(n.subType);
			return true;
		case State.Notification.PING: // PingNotification: Guid pinger, UTF first, UTF last, UTF text, GPS
			out.write(n.actor);
			out.writeUTF(n.firstName);
			out.writeUTF(n.lastName);
			out.writeUTF(n.text);
			out.writeInt(n.lat);
			out.writeInt(n.lon);
			return true;
		case State.Notification.PONG: // PongNotification: Guid friend, GPS
			out.write(n.actor);
			out.writeInt(n.lat);
			out.writeInt(n.lon);
			return true;
		case State.Notification.JOURNAL: // JournalNotification: Guid journal, author, context, context actor, byte type
			out.write(n.id);
			out.write(n.actor);
			out.write(n.context);
			out.write(n.contextActor);
			out.writeByte(n.subType);
			return true;
		case State.Notification.SERVICE_MESSAGE: // ServiceMessageNotification: Guid id, UTF title, UTF url
			out.write(n.id);
			out.writeUTF(n.title);
			out.writeUTF(n.url);
			return true;
		case State.Notification.DEAL: // DealNotification: UTF title, short n, n x Guid place, long id, UTF icon url
			out.writeUTF(n.title);
			PacketEndpoint.writeIds(out, n.placeIds);
			out.writeLong(n.number);
			out.writeUTF(n.url);
			return true;
		case State.Notification.PLACE: // a hot place: R2PlaceItem, as the places handlers write it
			State.Place place = c.state.place(n.placeIds.get(0));
			if (place == null) {
				return false;
			}
			PlaceHandlers.writePlace(c, out, place);
			return true;
		default:
			return false;
		}
	}
}
