/*
 * Requests pending notifications for a given position and sorts the reply into one list per kind.
 * serializeContents writes the coordinate only when one was supplied; otherwise the request body
 * is empty. deserializeContents reads a count of entries. Each entry holds a timestamp followed by
 * seven flagged slots in a fixed order: friendship, ping, pong, journal, service message, place
 * and deal. Each present item is parsed by its own type's readFromStream and appended to the
 * matching list.
 */
package com.syleren.network.packets;

import com.syleren.data.GPSCoordinate;
import com.syleren.data.friend.LptFriend;
import com.syleren.data.notification.DealNotification;
import com.syleren.data.notification.FriendShipNotification;
import com.syleren.data.notification.JournalNotification;
import com.syleren.data.notification.PingNotification;
import com.syleren.data.notification.PongNotification;
import com.syleren.data.notification.ServiceMessageNotification;
import com.syleren.data.places.R2PlaceItem;
import com.syleren.network.NetworkPacket;
import com.syleren.service.CoreServices;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class LptNotificationPacket extends NetworkPacket
{

	/**
	 * The lists are created with the object and deserializeContents only appends, so reading a
	 * second reply into the same instance adds to whatever the first one left behind.
	 */
	public ArrayList<FriendShipNotification> fdNotifications = new ArrayList<FriendShipNotification>();
	public ArrayList<PingNotification> piNotifications = new ArrayList<PingNotification>();
	public ArrayList<PongNotification> poNotifications = new ArrayList<PongNotification>();
	public ArrayList<JournalNotification> jNotifications = new ArrayList<JournalNotification>();
	public ArrayList<ServiceMessageNotification> mNotifications = new ArrayList<ServiceMessageNotification>();
	public ArrayList<R2PlaceItem> placeNotificatins = new ArrayList<R2PlaceItem>();
	public ArrayList<DealNotification> dealNotifications = new ArrayList<DealNotification>();
	
	private GPSCoordinate location;
	

	public LptNotificationPacket(GPSCoordinate location)
	{
		super(NetworkPacketRegistry.PACKET_TYPE_R2_INTL_GET_NOTIFICATION);
		this.location = location;
	}

	@Override
	protected void deserializeContents(DataInputStream in, int responseSize)
			throws IOException
	{	
		
		// The entry count is a signed short; a value of zero or below skips the loop and leaves
		// every list as it was.
		int size = in.readShort();
		for(int i=0;i<size;i++){
			in.readByte(); // count per user, not used
			// This one timestamp is stamped onto every notification parsed from the same entry.
			long timestamp = in.readLong();
			// each notification type is preceded by a presence flag
			byte optional = in.readByte();
			// Only a flag equal to 1 means a payload follows. Any other byte means the slot is
			// empty and no further bytes are consumed for it, so the next read is the following
			// flag.
			if(optional == 1)
			{
				// The payload layout of each kind is defined by its readFromStream; any change
				// there shifts every later slot in the entry.
				FriendShipNotification notificatin = FriendShipNotification
						.readFromStream(in);
				notificatin.setTimestamp(timestamp);
				fdNotifications.add(notificatin);
			}
			
			optional = in.readByte();
			if(optional == 1)
			{
				PingNotification notificatin = PingNotification
						.readFromStream(in);
				notificatin.setTimestamp(timestamp);
				piNotifications.add(notificatin);
			}
			
			optional = in.readByte();
			if(optional == 1)
			{
				PongNotification notificatin = PongNotification
						.readFromStream(in);
				notificatin.setTimestamp(timestamp);
				poNotifications.add(notificatin);
			}
			
			optional = in.readByte();
			if(optional == 1)
			{
				JournalNotification notificatin = JournalNotification
						.readFromStream(in);
				notificatin.setTimestamp(timestamp);
				jNotifications.add(notificatin);
			}
			
			optional = in.readByte();
			if(optional == 1)
			{
				ServiceMessageNotification notificatin = ServiceMessageNotification
						.readFromStream(in);
				notificatin.setTimestamp(timestamp);
				mNotifications.add(notificatin);
			}
			
			// The place slot is read like the others, but the R2PlaceItem gets no timestamp from
			// the entry.
			optional = in.readByte();
			if(optional == 1)
			{
				R2PlaceItem notificatin = R2PlaceItem.readFromStream(in);
				placeNotificatins.add(notificatin);
			}
			
			// Deal is the last slot; after it the loop moves on to the next entry's count-per-user
			// byte.
			optional = in.readByte();
			if(optional == 1)
			{
				DealNotification notificatin = DealNotification
						.readFromStream(in);
				notificatin.setTimestamp(timestamp);
				dealNotifications.add(notificatin);
			}
		}
		
	}
	
	private void  fakeNotifications()
	{
		//Fake data
		LptFriend[] friends = CoreServices.getFriendDataManager().getAllFriends();
		//fake notification for debug
		if(friends != null && friends.length > 0)
		{
			
			Random rd = new Random();
			LptFriend f = friends[rd.nextInt(friends.length)];
			{
				//fake friendship notification
				FriendShipNotification note = new FriendShipNotification();
				note.setFriendId(f.getFriendId());
				note.setPictureId(f.getPictureId());
				note.setFirstName(f.getFirstName());
				note.setLastName(f.getLastName());
				note.setTimestamp(System.currentTimeMillis());
				
				fdNotifications.add(note);
			}
			
			{
				//fake PingNotification
				PingNotification pn = new PingNotification();
				pn.setPingerId(f.getFriendId());
				pn.setPingerFirstName(f.getFirstName());
				pn.setPingerLastName(f.getLastName());
				pn.setTimestamp(System.currentTimeMillis() - 800000);
				
				piNotifications.add(pn);
			}
			
			{
				//fake PongNotification
				PongNotification po = new PongNotification();
				po.setFriendId(f.getFriendId());
				po.setTimestamp(System.currentTimeMillis() - 900000);
				
				poNotifications.add(po);
			}
			
			{
				//fake JournalNotification
				JournalNotification jn = new JournalNotification();
				jn.setAuthorId(f.getFriendId());
				jn.setTimestamp(System.currentTimeMillis() - 973013590);
				
				jNotifications.add(jn);
			}
			
			{
				//fake ServiceMessageNotification
				ServiceMessageNotification mn = new ServiceMessageNotification();
				mn.setTitle("Loopt has one new message");
				mn.setTimestamp(System.currentTimeMillis());
				mn.setMessageUrl("http://www.google.com");
				
				mNotifications.add(mn);
			}
			
		}
		
		
	}

	@Override
	protected void serializeContents(DataOutputStream out) throws IOException
	{
		// Nothing is written for a null location, so the server then receives a request with an
		// empty body.
		if(location != null)
		{
			location.writeToStream(out);
		}
	}

}
