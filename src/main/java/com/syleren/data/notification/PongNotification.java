/*
 * Holds a friend's pong event (friend id, location and time) as an INotification and moves it
 * between three forms. readFromStream builds one from a binary DataInputStream layout.
 * convertNotificationToByte and getNotificationFromByte round-trip it through Java serialization,
 * and the reading side only resolves classes that collectTypes finds reachable from this class's
 * serializable fields. The INotification methods turn the stored fields into display text. equals
 * and hashCode both cover all three fields.
 */
package com.syleren.data.notification;

import android.content.Context;

import com.syleren.R;
import com.syleren.data.GPSCoordinate;
import com.syleren.data.Guid;
import com.syleren.data.friend.LptFriend;
import com.syleren.service.CoreServices;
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
 * The Class PongNotification.
 */
public class PongNotification implements Serializable, INotification {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 8302667517415053545L;

	/** The friend id. */
	protected Guid friendId;

	/** The friend location. */
	protected GPSCoordinate friendLocation;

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
	 * Gets the friend location.
	 *
	 * @return the friendLocation
	 */
	public GPSCoordinate getFriendLocation() {
		return friendLocation;
	}

	/**
	 * Sets the friend location.
	 *
	 * @param friendLocation the friendLocation to set
	 */
	public void setFriendLocation(GPSCoordinate friendLocation) {
		this.friendLocation = friendLocation;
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
	 * Read from stream.
	 *
	 * @param in the in
	 * @return the pong notification
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static PongNotification readFromStream(DataInputStream in)
			throws IOException {
		// Only the friend Guid and then the coordinate are read, in that order. The timestamp is
		// not part of this layout and stays 0 until setTimestamp is called.
		PongNotification notification = new PongNotification();
		notification.setFriendId(Guid.parseFromStream(in));
		notification.setFriendLocation(GPSCoordinate
				.readGPSCoordinateFromStream(in));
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
	public static PongNotification getNotificationFromByte(byte[] input)
			throws IOException, ClassNotFoundException {
		// Builds the set of class names the bytes may name: PongNotification plus the serializable
		// classes of its fields and their superclasses, as found by collectTypes. Any other class
		// descriptor makes resolveClass throw InvalidClassException before that class is loaded.
		final Set<String> allowed = new HashSet<String>();
		collectTypes(PongNotification.class, allowed);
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

			// Dynamic proxy descriptors are refused outright, since no proxy name can be in the
			// allowed set.
			@Override
			protected Class<?> resolveProxyClass(String[] interfaces)
					throws IOException, ClassNotFoundException {
				throw new InvalidClassException("proxy",
						"unexpected class in notification data");
			}
		};
		// If the top object in the stream is an allowed class other than PongNotification, such as
		// one of its field types, this cast throws ClassCastException.
		PongNotification notification = (PongNotification) oin.readObject();
		return notification;
	}

	/**
	 * Collects the names of the serializable classes reachable from the given type.
	 */
	private static void collectTypes(Class<?> type, Set<String> names) {
		// Walks the type and then its superclasses for as long as they are Serializable, so a
		// primitive or a non-serializable class ends the walk without being added. For each class,
		// array element types and the types of every serialized field are added by recursion.
		for (Class<?> c = type; c != null
				&& Serializable.class.isAssignableFrom(c); c = c.getSuperclass()) {
			// A name already in the set means that class was handled before. Returning here stops
			// endless recursion on self-referencing or cyclic field types.
			if (!names.add(c.getName()))
				return;
			// An array has no declared fields, so only its element type is followed. For example,
			// Guid[] adds "[Lcom.syleren.data.Guid;" and then Guid if Guid is Serializable.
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
			PongNotification notification) throws IOException {
		// Writes the object with default Java serialization into a memory buffer, producing the
		// bytes getNotificationFromByte reads back. serialVersionUID must stay unchanged for bytes
		// written earlier to still deserialize.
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
		// The notification object itself serves as its cookie.
		return this;
	}

	/* (non-Javadoc)
	 * @see com.syleren.data.notification.INotification#getNotificationMessage(android.content.Context)
	 */
	@Override
	public String getNotificationMessage(Context context) {
		// The message is whatever LptUtil.getTimeAgo builds from the current time and the stored
		// timestamp. A timestamp left at 0 is measured from the epoch.
		long currentTime = System.currentTimeMillis();
		String date = LptUtil.getTimeAgo(currentTime, timestamp, context);
		return date;
	}

	/* (non-Javadoc)
	 * @see com.syleren.data.notification.INotification#getNotificationTitle(android.content.Context)
	 */
	@Override
	public String getNotificationTitle(Context context) {
		// Looks the friend up by the raw Guid bytes. When no friend matches, the literal "A
		// friend" is put into the notification_pong string in place of a display name.
		LptFriend f = CoreServices.getFriendDataManager()
				.findMatchingFriend(friendId.getBytes());
		return context.getString(R.string.notification_pong,
				(f == null) ? "A friend" : f.getDisplayName());
	}

	/* (non-Javadoc)
	 * @see com.syleren.data.notification.INotification#getNotificationType()
	 */
	@Override
	public byte getNotificationType() {
		// Type code 2 is the value this class reports; ServiceMessageNotification reports 4.
		return 2;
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
		// Combines the fields with the 31-multiplier scheme, counting a null field as 0, so
		// objects that are equal under equals also hash alike.
		result = prime * result
				+ ((friendId == null) ? 0 : friendId.hashCode());
		result = prime * result
				+ ((friendLocation == null) ? 0 : friendLocation.hashCode());
		// Folds the 64-bit timestamp into an int by XORing its high and low halves. For example,
		// 0x100000001 XOR 1 gives 0x100000000, which casts to 0.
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
		PongNotification other = (PongNotification) obj;
		// Two null friend ids match, but a null and a non-null id never do; friendLocation below
		// follows the same rule.
		if (friendId == null) {
			if (other.friendId != null)
				return false;
		} else if (!friendId.equals(other.friendId))
			return false;
		if (friendLocation == null) {
			if (other.friendLocation != null)
				return false;
		} else if (!friendLocation.equals(other.friendLocation))
			return false;
		if (timestamp != other.timestamp)
			return false;
		return true;
	}
}
