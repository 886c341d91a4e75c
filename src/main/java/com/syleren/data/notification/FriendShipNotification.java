/*
 * Holds a friendship event (a friend request received, or a request of the user's accepted) as an
 * INotification and moves it between three forms. readFromStream builds one from the binary
 * layout inside LptNotificationPacket. convertNotificationToByte and getNotificationFromByte
 * round-trip it through Java serialization, and the reading side only resolves classes that
 * collectTypes finds reachable from this class's serializable fields. The INotification methods
 * turn the stored fields into display text. equals and hashCode cover every field.
 */
package com.syleren.data.notification;

import android.content.Context;

import com.syleren.R;
import com.syleren.data.Guid;
import com.syleren.util.LptUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The Class FriendShipNotification.
 */
public class FriendShipNotification implements Serializable, INotification {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -2716405528314496035L;

	/** The friend id. */
	protected Guid friendId;

	/** The picture id. */
	protected Guid pictureId;

	/** The first name. */
	protected String firstName;

	/** The last name. */
	protected String lastName;

	/** The type: 0 = friend request received, 1 = friend request accepted. */
	protected byte type;

	/** The timestamp. */
	protected long timestamp;

	/**
	 * Gets the friend id.
	 *
	 * @return the friendId
	 */
	public Guid getFriendId() {
		return friendId;
	}

	/**
	 * Sets the friend id.
	 *
	 * @param friendId the friendId to set
	 */
	public void setFriendId(Guid friendId) {
		this.friendId = friendId;
	}

	/**
	 * Gets the picture id.
	 *
	 * @return the pictureId
	 */
	public Guid getPictureId() {
		return pictureId;
	}

	/**
	 * Sets the picture id.
	 *
	 * @param pictureId the pictureId to set
	 */
	public void setPictureId(Guid pictureId) {
		this.pictureId = pictureId;
	}

	/**
	 * Sets the first name.
	 *
	 * @param firstName the firstName to set
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	/**
	 * Sets the last name.
	 *
	 * @param lastName the lastName to set
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * Gets the type.
	 *
	 * @return 0 for a received friend request, 1 for an accepted one
	 */
	public byte getType() {
		return type;
	}

	/**
	 * Gets the timestamp.
	 *
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Sets the timestamp.
	 *
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Read from stream. Wire layout: Guid friendId (16 bytes), Guid pictureId (16 bytes), UTF
	 * firstName, UTF lastName, byte type (0 = friend request received, 1 = friend request
	 * accepted).
	 *
	 * @param in the in
	 * @return the friendship notification
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static FriendShipNotification readFromStream(DataInputStream in)
			throws IOException {
		// The timestamp is not part of this layout and stays 0 until setTimestamp is called.
		FriendShipNotification notification = new FriendShipNotification();
		notification.setFriendId(Guid.parseFromStream(in));
		notification.setPictureId(Guid.parseFromStream(in));
		notification.setFirstName(in.readUTF());
		notification.setLastName(in.readUTF());
		notification.type = in.readByte();
		return notification;
	}

	/**
	 * Gets the notification from byte.
	 *
	 * @param input the input
	 * @return the notification from byte
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws ClassNotFoundException the class not found exception
	 */
	public static FriendShipNotification getNotificationFromByte(byte[] input)
			throws IOException, ClassNotFoundException {
		// Only FriendShipNotification and the serializable classes reachable from its fields may
		// appear in the bytes; resolveClass rejects any other name before loading it.
		final Set<String> allowed = new HashSet<String>();
		collectTypes(FriendShipNotification.class, allowed);
		ObjectInputStream oin = new ObjectInputStream(
				new ByteArrayInputStream(input)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				if (!allowed.contains(desc.getName())) {
					throw new InvalidClassException(desc.getName(),
							"unexpected class in notification data");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces)
					throws IOException, ClassNotFoundException {
				throw new InvalidClassException("proxy",
						"unexpected class in notification data");
			}
		};
		FriendShipNotification notification = (FriendShipNotification) oin
				.readObject();
		return notification;
	}

	/**
	 * Collects the names of the serializable classes reachable from the given type.
	 */
	private static void collectTypes(Class<?> type, Set<String> names) {
		for (Class<?> c = type; c != null
				&& Serializable.class.isAssignableFrom(c); c = c.getSuperclass()) {
			if (!names.add(c.getName()))
				return;
			if (c.isArray()) {
				collectTypes(c.getComponentType(), names);
				return;
			}
			ObjectStreamClass osc = ObjectStreamClass.lookup(c);
			if (osc == null)
				return;
			for (ObjectStreamField field : osc.getFields())
				collectTypes(field.getType(), names);
		}
	}

	/**
	 * Convert notification to byte.
	 *
	 * @param notification the notification
	 * @return the byte[]
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static byte[] convertNotificationToByte(
			FriendShipNotification notification) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bout);
		out.writeObject(notification);
		return bout.toByteArray();
	}

	/* (non-Javadoc)
	 * @see com.syleren.data.notification.INotification#getNotificationCookie()
	 */
	@Override
	public Object getNotificationCookie() {
		return this;
	}

	/* (non-Javadoc)
	 * @see com.syleren.data.notification.INotification#getNotificationMessage(android.content.Context)
	 */
	@Override
	public String getNotificationMessage(Context context) {
		long currentTime = System.currentTimeMillis();
		String date = LptUtil.getTimeAgo(currentTime, timestamp, context);
		return date;
	}

	/* (non-Javadoc)
	 * @see com.syleren.data.notification.INotification#getNotificationTitle(android.content.Context)
	 */
	@Override
	public String getNotificationTitle(Context context) {
		// A received request and an accepted one use different strings; both take the name.
		String name = firstName + " " + lastName;
		if (type == 0) {
			return context.getString(R.string.notification_friendship_request, name);
		}
		return context.getString(R.string.notification_friendship_accept, name);
	}

	/* (non-Javadoc)
	 * @see com.syleren.data.notification.INotification#getNotificationType()
	 */
	@Override
	public byte getNotificationType() {
		return NotificationType.FRIENDSHIP;
	}

	/* (non-Javadoc)
	 * @see com.syleren.data.notification.INotification#getNotificationTime()
	 */
	@Override
	public long getNotificationTime() {
		return timestamp;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((friendId == null) ? 0 : friendId.hashCode());
		result = prime * result
				+ ((pictureId == null) ? 0 : pictureId.hashCode());
		result = prime * result
				+ ((firstName == null) ? 0 : firstName.hashCode());
		result = prime * result
				+ ((lastName == null) ? 0 : lastName.hashCode());
		result = prime * result + type;
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FriendShipNotification other = (FriendShipNotification) obj;
		if (friendId == null) {
			if (other.friendId != null)
				return false;
		} else if (!friendId.equals(other.friendId))
			return false;
		if (pictureId == null) {
			if (other.pictureId != null)
				return false;
		} else if (!pictureId.equals(other.pictureId))
			return false;
		if (firstName == null) {
			if (other.firstName != null)
				return false;
		} else if (!firstName.equals(other.firstName))
			return false;
		if (lastName == null) {
			if (other.lastName != null)
				return false;
		} else if (!lastName.equals(other.lastName))
			return false;
		if (type != other.type)
			return false;
		if (timestamp != other.timestamp)
			return false;
		return true;
	}
}
