/*
 * Holds a service message (id, title, link and time) as an INotification. readFromStream decodes
 * it from a binary stream. convertNotificationToByte and getNotificationFromByte round-trip it
 * through Java serialization, limited to classes reachable from this class's serializable fields.
 * The INotification methods supply its title and time text. Identity rests on the message id
 * alone: equals and hashCode ignore the title, link and timestamp.
 */
package com.syleren.data.notification;

import android.content.Context;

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
 * The Class ServiceMessageNotification.
 */
public class ServiceMessageNotification implements Serializable,
		INotification {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 8694735940400578800L;

	/** The title. */
	protected String title;

	/** The timestamp. */
	protected long timestamp;

	/** The message url. */
	protected String messageUrl;

	/** The message id. */
	protected Guid MessageId;

	/**
	 * Gets the message id.
	 *
	 * @return the messageId
	 */
	public Guid getMessageId() {
		return MessageId;
	}

	/**
	 * Sets the message id.
	 *
	 * @param messageId the messageId to set
	 */
	public void setMessageId(Guid messageId) {
		MessageId = messageId;
	}

	/**
	 * Gets the title.
	 *
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the title.
	 *
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Gets the message url.
	 *
	 * @return the messageUrl
	 */
	public String getMessageUrl() {
		return messageUrl;
	}

	/**
	 * Sets the message url.
	 *
	 * @param messageUrl the messageUrl to set
	 */
	public void setMessageUrl(String messageUrl) {
		this.messageUrl = messageUrl;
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
	 * @return the service message notification
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static ServiceMessageNotification readFromStream(DataInputStream in)
			throws IOException {
		// The layout is a Guid followed by two modified-UTF-8 strings, title then link. The
		// timestamp is not read here and stays 0 until setTimestamp is called.
		ServiceMessageNotification notification = new ServiceMessageNotification();
		notification.setMessageId(Guid.parseFromStream(in));
		notification.setTitle(in.readUTF());
		notification.setMessageUrl(in.readUTF());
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
	public static ServiceMessageNotification getNotificationFromByte(
			byte[] input) throws IOException, ClassNotFoundException {
		// Only ServiceMessageNotification and the serializable classes reachable from its fields
		// may appear in the bytes. resolveClass rejects any other name with InvalidClassException
		// before loading it.
		final Set<String> allowed = new HashSet<String>();
		collectTypes(ServiceMessageNotification.class, allowed);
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

			// Proxy descriptors are always refused, because no proxy name can be in the allowed
			// set.
			@Override
			protected Class<?> resolveProxyClass(String[] interfaces)
					throws IOException, ClassNotFoundException {
				throw new InvalidClassException("proxy",
						"unexpected class in notification data");
			}
		};
		// An allowed but different top-level class in the stream, such as Guid, fails here with
		// ClassCastException.
		ServiceMessageNotification notification = (ServiceMessageNotification) oin
				.readObject();
		return notification;
	}

	/**
	 * Collects the names of the serializable classes reachable from the given type.
	 */
	private static void collectTypes(Class<?> type, Set<String> names) {
		// Visits the type and its Serializable superclasses, adding each name. Non-serializable
		// classes and primitives end the walk unrecorded, and array element types and serialized
		// field types are followed recursively.
		for (Class<?> c = type; c != null
				&& Serializable.class.isAssignableFrom(c); c = c.getSuperclass()) {
			// Stops at a class already recorded, which ends recursion on cyclic or
			// self-referencing field types.
			if (!names.add(c.getName()))
				return;
			// Arrays carry no fields, so only the element type is added next.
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
			ServiceMessageNotification notification) throws IOException {
		// Default Java serialization into memory. The result is the input getNotificationFromByte
		// expects, and it depends on serialVersionUID staying the same.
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
		// Text comes from LptUtil.getTimeAgo given the current time and timestamp. A timestamp
		// never set is 0.
		long currentTime = System.currentTimeMillis();
		String date = LptUtil.getTimeAgo(currentTime, timestamp, context);
		return date;
	}

	/* (non-Javadoc)
	 * @see com.syleren.data.notification.INotification#getNotificationTitle(android.content.Context)
	 */
	@Override
	public String getNotificationTitle(Context context) {
		// Returns the stored title unchanged, which is null if it was never set.
		return title;
	}

	/* (non-Javadoc)
	 * @see com.syleren.data.notification.INotification#getNotificationType()
	 */
	@Override
	public byte getNotificationType() {
		// This class reports type code 4, while PongNotification reports 2.
		return 4;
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
		// Hashes MessageId only, to match equals. With a null id the result is 31 * 1 + 0 = 31.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((MessageId == null) ? 0 : MessageId.hashCode());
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
		ServiceMessageNotification other = (ServiceMessageNotification) obj;
		// Two messages with the same id are equal even when their titles, links or timestamps
		// differ.
		if (MessageId == null) {
			if (other.MessageId != null)
				return false;
		} else if (!MessageId.equals(other.MessageId))
			return false;
		return true;
	}

}
