/*
 * Holds one ping, made of the sender's id and names, the message text, a location and a time, and
 * presents it as an INotification of type PING. readFromStream builds one from a binary field
 * stream that carries no timestamp, so the time is set separately. getNotificationFromByte and
 * convertNotificationToByte turn it to and from Java serialization bytes, which the manager stores
 * as database blobs. equals and hashCode cover all six fields.
 */
package com.syleren.data.notification;

import android.content.Context;

import com.syleren.R;
import com.syleren.data.GPSCoordinate;
import com.syleren.data.Guid;
import com.syleren.util.LptUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Represents a Ping notification
 * 
 */
public class PingNotification implements Serializable, INotification
{
	/**
	 * Stored blobs are checked against this value. Changing it makes getNotificationFromByte fail
	 * on existing rows with InvalidClassException.
	 */
	private static final long serialVersionUID = -5401467930213828492L;
	
	protected Guid pingerId;
	protected String pingerFirstName;
	protected String pingerLastName;
	protected String pingText;
	protected GPSCoordinate pingLocation;
	/**
	 * Serves both as the sort key through getNotificationTime and as part of equality.
	 */
	protected long timestamp;
	
	/**
	 * @return the pingerId
	 */
	public Guid getPingerId()
	{
		return pingerId;
	}
	/**
	 * @param pingerId the pingerId to set
	 */
	public void setPingerId(Guid pingerId)
	{
		this.pingerId = pingerId;
	}
	/**
	 * @return the pingerFirstName
	 */
	public String getPingerFirstName()
	{
		return pingerFirstName;
	}
	/**
	 * @param pingerFirstName the pingerFirstName to set
	 */
	public void setPingerFirstName(String pingerFirstName)
	{
		this.pingerFirstName = pingerFirstName;
	}
	/**
	 * @return the pingerLastName
	 */
	public String getPingerLastName()
	{
		return pingerLastName;
	}
	/**
	 * @param pingerLastName the pingerLastName to set
	 */
	public void setPingerLastName(String pingerLastName)
	{
		this.pingerLastName = pingerLastName;
	}
	/**
	 * @return the pingText
	 */
	public String getPingText()
	{
		return pingText;
	}
	/**
	 * @param pingText the pingText to set
	 */
	public void setPingText(String pingText)
	{
		this.pingText = pingText;
	}
	/**
	 * @return the timestamp
	 */
	public long getTimestamp()
	{
		return timestamp;
	}
	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}
	/**
	 * @return the pingLocation
	 */
	public GPSCoordinate getPingLocation()
	{
		return pingLocation;
	}
	/**
	 * @param pingLocation the pingLocation to set
	 */
	public void setPingLocation(GPSCoordinate pingLocation)
	{
		this.pingLocation = pingLocation;
	}
	
	/**
	 * Fields are read in a fixed order: id, first name, last name, text, then coordinate. The
	 * writer must use the same order, and a short stream throws EOFException. The timestamp stays
	 * 0.
	 */
	public static PingNotification readFromStream(DataInputStream dataIn) throws IOException
	{
		PingNotification ret = new PingNotification();
		
		ret.setPingerId(Guid.parseFromStream(dataIn));
		
		String firstName = dataIn.readUTF();
		ret.setPingerFirstName(firstName);
		
		String lastName = dataIn.readUTF();
		ret.setPingerLastName(lastName);
		
		String pingText = dataIn.readUTF();
		ret.setPingText(pingText);
		
		GPSCoordinate cord = GPSCoordinate.readGPSCoordinateFromStream(dataIn);
		ret.setPingLocation(cord);
		
		return ret;
	}

	
	/**
	 * Throws ClassCastException if the blob holds a different class.
	 */
	public static PingNotification getNotificationFromByte(byte[] bytes) throws IOException, ClassNotFoundException
	{
		ObjectInputStream oin = new ObjectInputStream(new ByteArrayInputStream(bytes));
		PingNotification notification = (PingNotification)oin.readObject();
		return notification;
	}
	
	/**
	 * writeObject writes the whole object graph, so non-null id and coordinate must be
	 * Serializable or NotSerializableException is thrown.
	 */
	public static byte[] convertNotificationToByte(PingNotification notification) throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bout);
		out.writeObject(notification);
		
		return bout.toByteArray();
	}
	
	/**
	 * The manager casts this cookie back to PingNotification when archiving.
	 */
	public Object getNotificationCookie()
	{
		return this;
	}
	
	public String getNotificationMessage(Context context)
	{
		// The text is relative to the current time, so it changes from call to call.
		String strDate = LptUtil.getTimeAgo(System.currentTimeMillis(), this.timestamp, context);
		
		return strDate;
	}
	
	public String getNotificationTitle(Context context)
	{
		return context.getString(R.string.notification_ping, this.pingerFirstName);
	}
	
	public byte getNotificationType()
	{
		return NotificationType.PING;
	}


	public long getNotificationTime() {
		return timestamp;
	}
	/* (non-Javadoc)
	 * Overrides superclass method
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((pingLocation == null) ? 0 : pingLocation.hashCode());
		result = prime * result + ((pingText == null) ? 0 : pingText.hashCode());
		result = prime * result + ((pingerFirstName == null) ? 0 : pingerFirstName.hashCode());
		result = prime * result + ((pingerId == null) ? 0 : pingerId.hashCode());
		result = prime * result + ((pingerLastName == null) ? 0 : pingerLastName.hashCode());
		// Folds the long into an int by XORing its high and low halves; it uses the same fields as
		// equals, so equal objects hash alike.
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		return result;
	}
	
	/* (non-Javadoc)
	 * Overrides superclass method
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Using getClass rather than instanceof means an instance of a subclass is never equal to
		// a plain PingNotification.
		if (getClass() != obj.getClass())
			return false;
		final PingNotification other = (PingNotification) obj;
		if (pingLocation == null)
		{
			if (other.pingLocation != null)
				return false;
		}
		else if (!pingLocation.equals(other.pingLocation))
			return false;
		if (pingText == null)
		{
			if (other.pingText != null)
				return false;
		}
		else if (!pingText.equals(other.pingText))
			return false;
		if (pingerFirstName == null)
		{
			if (other.pingerFirstName != null)
				return false;
		}
		else if (!pingerFirstName.equals(other.pingerFirstName))
			return false;
		if (pingerId == null)
		{
			if (other.pingerId != null)
				return false;
		}
		else if (!pingerId.equals(other.pingerId))
			return false;
		if (pingerLastName == null)
		{
			if (other.pingerLastName != null)
				return false;
		}
		else if (!pingerLastName.equals(other.pingerLastName))
			return false;
		// Two pings that differ only in time are distinct.
		if (timestamp != other.timestamp)
			return false;
		return true;
	}


}
