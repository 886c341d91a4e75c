/*
 * Keeps the in-memory list of notifications shown to the user, merges each server response into
 * it, and saves it to and restores it from a SQLite table. getLatestLptNotification sends a
 * request built from the current location, and the reply comes back to networkEvent on this
 * object. networkEvent drops the old deal and hot-place entries, appends the new items of each
 * kind while skipping, for most kinds, those already held, and then calls notifyListener. Journal
 * items are never listed one by one; they are grouped into two wrapper entries, one for check-ins
 * and one for the rest. The constructor starts a background thread that opens the table and
 * reloads saved items, and archiveNotificationToDB replaces the table contents with the current
 * list.
 */
package com.syleren.data.notification;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.syleren.data.GPSCoordinate;
import com.syleren.data.Guid;
import com.syleren.data.QualifiedCoordinate;
import com.syleren.data.friend.LptFriend;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.log.ILogger;
import com.syleren.log.LoggerFactory;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.LptNotificationPacket;
import com.syleren.service.CoreServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The business logic layer for interacting with notification packets
 * 
 */
public class LptNotificationManager implements ILptNetworkListener {
	
	private static final String TAG = LptNotificationManager.class
			.getSimpleName();
	
	/**
	 * clearOldPlacesAndDealNearby replaces this reference with a new list, so a list obtained
	 * earlier from getNotifications stops reflecting later updates.
	 */
	protected ArrayList<INotification> mNotifications = new ArrayList<INotification>();
	/**
	 * Items removed through removeAndCacheDeletedNotification. networkEvent drops incoming
	 * service-list items and deals equal to any of these, so a deleted item is not re-added when
	 * the server sends it again; the cache lasts until clearDeletedDealNotificationCache or
	 * releaseResource.
	 */
	private ArrayList<INotification> mDeletedNotifications = new ArrayList<INotification>();
	
	/**
	 * Stays null until setNotificationListener is called, and notifyListener does nothing while it
	 * is null.
	 */
	private ILptServiceListener listener;
	
	public static final int MSG_NOTIFICATION_UPDATED = 0;

	/**
	 * A null argument is passed to remove, but it is not cached.
	 */
	public void removeAndCacheDeletedNotification(INotification note) {
		mNotifications.remove(note);
		if (note != null)
			mDeletedNotifications.add(note);
	}
	
	public synchronized void clearDeletedDealNotificationCache() {
		mDeletedNotifications.clear();
	}
	
	/**
	 * Each journal wrapper and the place wrapper count as one entry, however many items they hold.
	 */
	public int getTotalNotificationNumber() {
		return mNotifications.size();
	}

	/**
	 * Sorts in place and returns the live list, not a copy.
	 */
	public ArrayList<INotification> getNotifications() {
		sortNotifications();
		return mNotifications;
	}
	
	public void sortNotifications(){
		Collections.sort(mNotifications, new Comparator<INotification>() {
			public int compare(INotification o1, INotification o2) {
				// Newest first: with times 200 and 100, compare returns -1, so 200 is placed
				// first. Comparing with > and < avoids truncating a long difference to int.
				return o1.getNotificationTime() > o2.getNotificationTime() ? -1
						: (o1.getNotificationTime() < o2.getNotificationTime() ? 1
								: 0);
			}
		});
	}

	public void releaseResource() {
		clearDeletedDealNotificationCache();
	}
	
	/**
	 * Returns the first HOT_PLACE entry, or null. networkEvent clears old ones before adding at
	 * most one per response, so normally only one exists.
	 */
	public INotification getPlaceNearbyNotifiation() {
		INotification ret = null;
		
		Iterator<INotification> iterator = mNotifications.iterator();
		while (iterator.hasNext()) {
			INotification note = iterator.next();
            	
			if (note.getNotificationType() == NotificationType.HOT_PLACE) {
					ret = note;
					break;
			}
		}
		return ret;
	}

	/**
	 * Returns the existing check-in wrapper or appends a new empty one, so the result is never
	 * null and repeated calls share one wrapper. The cast requires every JOURNAL-typed entry to be
	 * a JournalNotificationWrapper.
	 */
	public JournalNotificationWrapper getCheckinJournalNotificationWrapper() {
		JournalNotificationWrapper ret = null;

		Iterator<INotification> iterator = mNotifications.iterator();
		while (iterator.hasNext()) {
			INotification note = iterator.next();

			if (note.getNotificationType() == NotificationType.JOURNAL
						&& ((JournalNotificationWrapper) note).isCheckin()) {
					ret = (JournalNotificationWrapper) note;
					break;
			}
		}

		if(ret == null){
			ret = new JournalNotificationWrapper(new ArrayList<JournalNotification>(), true);
			mNotifications.add(ret);
		}
		
		return ret;
	}

	/**
	 * Moves the items whose journal type is 2 out of the given list into the returned one; e.g.
	 * [1, 2, 2] returns the two type-2 items and leaves [1]. It returns null for a null or empty
	 * list, or when getMe returns null, and in that case the input is left whole, so check-ins
	 * fall through to the ordinary journal wrapper.
	 */
	private synchronized ArrayList<JournalNotification> extractCheckinJournalNotifications(
			ArrayList<JournalNotification> tmpNotificationList) {
		ArrayList<JournalNotification> ret = null;

		if (tmpNotificationList != null && tmpNotificationList.size() > 0) {
			LptFriend me = CoreServices.getFriendDataManager().getMe();

			if (me == null) {
				return ret;
			}

			ret = new ArrayList<JournalNotification>();

			// journal type 2 marks a check-in
			Iterator<JournalNotification> itr = tmpNotificationList.iterator();
			while (itr.hasNext()) {
				JournalNotification notification = itr.next();
				if (notification.getJournalType() == 2) {
					ret.add(notification);
				}
			}
			// Removing after the loop avoids changing the list while iterating it. removeAll
			// matches by equals, so any other item equal to an extracted one also leaves the
			// input.
			tmpNotificationList.removeAll(ret);
		}

		return ret;
	}

	/**
	 * Counterpart of getCheckinJournalNotificationWrapper for the journals that are not check-ins,
	 * with the same create-if-missing behaviour.
	 */
	public JournalNotificationWrapper getJournalNotificationWrapper() {
		JournalNotificationWrapper ret = null;

		Iterator<INotification> iterator = mNotifications.iterator();
		while (iterator.hasNext()) {
			INotification note = iterator.next();

			if (note.getNotificationType() == NotificationType.JOURNAL
						&& !((JournalNotificationWrapper) note).isCheckin()) {
					ret = (JournalNotificationWrapper) note;
					break;
			}
		}

		if(ret == null){
			ret = new JournalNotificationWrapper(new ArrayList<JournalNotification>(), false);
			mNotifications.add(ret);
		}

		return ret;
	}

	/**
	 * One entry per friend id; a newer pong for the same friend replaces the old entry.
	 */
	protected HashMap<Guid, PongLocation> pongCache = new HashMap<Guid, PongLocation>();

	/**
	 * equals and hashCode use only friendId, so two locations for the same friend at different
	 * times are equal. friendId must be non-null for either to work.
	 */
	public class PongLocation {
		public Guid friendId;

		public long timestamp;

		public GPSCoordinate cordinate;

		public PongLocation(Guid id, long timestamp, GPSCoordinate cord) {
			this.friendId = id;
			this.timestamp = timestamp;
			this.cordinate = cord;
		}

		@Override
		public boolean equals(Object object) {
			boolean ret = false;
			if (object == this) {
				return true;
			}

			if (object instanceof PongLocation) {
				PongLocation other = (PongLocation) object;
				ret = other.friendId.equals(friendId);
			}

			return ret;
		}

		/* (non-Javadoc)
		 * Overrides superclass method
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			return this.friendId.hashCode();
		}
		
	}
	
	/**
	 * Returns before loading ends, so saved items can appear in mNotifications later. db stays
	 * null until initDatabase runs, and any exception ends the thread silently.
	 */
	public LptNotificationManager() {
		// init db
		Thread t = new Thread(new Runnable() {			
			@Override
			public void run() {
				try{
					initDatabase();
					unarchiveNotificationFromDB();
				}catch(Exception ex){}
			}
		});
		
		t.start();
	}

	/**
	 * Removes by equals and ignores absent items; the deleted cache is not touched, so these items
	 * can return with the next response.
	 */
	public synchronized void removeNotification(ArrayList<INotification> removeList) {
		Iterator<INotification> iterator = removeList.iterator();
		while (iterator.hasNext()) {
			mNotifications.remove(iterator.next());
		}
	}

	/**
	 * Returns the first DEAL whose title matches case-insensitively, or null. It requires each
	 * DEAL entry's cookie to be a DealNotification.
	 */
	public INotification getDealNotification(String dealName) {
		INotification ret = null;

		Iterator<INotification> iterator = mNotifications.iterator();
		while (iterator.hasNext()) {
			INotification note = iterator.next();
            if (note.getNotificationType() != NotificationType.DEAL)
            	continue;
            
            DealNotification dn = (DealNotification) note.getNotificationCookie();
            if (dn.getTitle().equalsIgnoreCase(dealName)) {
            	ret = note;
            	break;
            }
		}

		return ret;
	}
	
	/**
	 * Same search as the title lookup, matching on the deal id instead.
	 */
	public INotification getDealNotification(long dealId) {
		INotification ret = null;

		Iterator<INotification> iterator = mNotifications.iterator();
		while (iterator.hasNext()) {
			INotification note = iterator.next();
            if (note.getNotificationType() != NotificationType.DEAL)
            	continue;
            DealNotification dn = (DealNotification) note.getNotificationCookie();
            if (dn.getId() == dealId) {
            	ret = note;
            	break;
            }
		}

		return ret;
	}


	/**
	 * True only when the cached entry is not older than serverTimestamp. An older entry is evicted
	 * as a side effect: with a cached time of 1000 and a server time of 1500 it is removed and
	 * false is returned; with 2000 the result is true.
	 */
	public boolean hasPongLocation(Guid friendId, long serverTimestamp) {
		boolean ret = false;

		if (pongCache.containsKey(friendId)) {
			PongLocation pLoc = pongCache.get(friendId);
			if (pLoc.timestamp < serverTimestamp) {
				pongCache.remove(friendId);

			} else {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Does no freshness check; call hasPongLocation first to evict stale entries. Returns null for
	 * an unknown friend.
	 */
	public PongLocation getPongLocation(Guid friendId) {
		return pongCache.get(friendId);
	}
	
		
	public void setNotificationListener(ILptServiceListener listener) {
		this.listener = listener;
	}

	public void notifyListener() {
		if(listener != null){
			// Always sends message 4 with argument MSG_NOTIFICATION_UPDATED and no payload; no
			// other argument is sent.
			listener.handleMessage(ServiceRegistry.SERVICE_NOTIFICATION, MSG_NOTIFICATION_UPDATED, null);
		}
	}

	/**
	 * support for notification packets
	 */
	public void getLatestLptNotification() {
		QualifiedCoordinate curr = CoreServices.getLocationManager()
				.getMyLocation(true);

		// Without a valid location no request is sent and the held list is unchanged.
		if (curr != null && curr.isValid()) {
			LptNotificationPacket packet = new LptNotificationPacket(curr);
			
			//register network callback
			CoreServices.getNetworkProvider().executeRequestAsync(packet, this);
			
		} else {
			LoggerFactory.getLogger().print(ILogger.NOTIFICATION_MANAGER, TAG,
					"skip fetch notification -- no location",
					ILogger.INFORMATION);
		}
	}
	
	
	/**
	 * Only message 0 carrying an LptNotificationPacket is handled; anything else is ignored.
	 */
	@Override
	public synchronized void networkEvent(int message, NetworkPacket host) {
		if(message == 0){
		    if (host instanceof LptNotificationPacket) {
			LptNotificationPacket packet = (LptNotificationPacket) host;

			// remove exists place and deal notifications
			clearOldPlacesAndDealNearby();

			boolean needUpdateFriendlist = false;

			// removeAll uses equals, so friend notifications already held are not added twice.
			packet.fdNotifications
					.removeAll(mNotifications);
			int size = packet.fdNotifications.size();
			for (int i = 0; i < size; i++) {
				mNotifications.add(packet.fdNotifications.get(i));
				if (packet.fdNotifications.get(i).getType() == 0) {
					needUpdateFriendlist = true;
				}
			}

			// The friend details are refreshed once after the loop, however many type-0 items
			// arrived.
			if (needUpdateFriendlist) {
				CoreServices.getFriendDataManager().refreshFriendDetail();
			}

			packet.piNotifications.removeAll(mNotifications);
			size = packet.piNotifications.size();
			for (int i = 0; i < size; i++) {
				mNotifications.add(packet.piNotifications.get(i));
			}

			packet.poNotifications.removeAll(mNotifications);
			size = packet.poNotifications.size();
			for (int i = 0; i < size; i++) {
				PongNotification poNote = packet.poNotifications.get(i);
				
				mNotifications.add(poNote);
				LptFriend f = CoreServices.getFriendDataManager().findMatchingFriend(poNote.friendId.getBytes());
				// The cache and the friend's location are updated only when the sender matches a
				// known friend and the location is valid. The cache key comes from the friend
				// record, not from the packet.
				if(f != null && poNote.friendLocation != null && poNote.friendLocation.isValid()){
					pongCache.put(f.getFriendId(), new PongLocation(f.getFriendId(), poNote.timestamp, poNote.friendLocation));

					// update friend location info
					CoreServices.getFriendDataManager().updateFriendLocationInfo(f, poNote.friendLocation, poNote.timestamp);
				}
			}

			// Check-ins must be pulled out first: extraction shrinks packet.jNotifications, so the
			// loop below sees only the other journals.
			ArrayList<JournalNotification> tmpNotificationList = extractCheckinJournalNotifications(packet.jNotifications);
			if(tmpNotificationList != null && tmpNotificationList.size() > 0){
				JournalNotificationWrapper wrapper = getCheckinJournalNotificationWrapper();
				wrapper.getJournalList().addAll(tmpNotificationList);
			}

			// Size is read after extraction; if getMe returned null, all journals land in the
			// general wrapper.
			size = packet.jNotifications.size();
			if (size > 0) {
				JournalNotificationWrapper wrapper = getJournalNotificationWrapper();
				for(int i = 0; i<size; i++){
					wrapper.addJournalNotification(packet.jNotifications.get(i));
				}
			}

			// Filtered against both the held and the deleted items, so neither duplicates nor
			// user-deleted items come back.
			packet.mNotifications.removeAll(mNotifications);
			packet.mNotifications.removeAll(mDeletedNotifications);
			size = packet.mNotifications.size();
			for (int i = 0; i < size; i++) {
				mNotifications.add(packet.mNotifications.get(i));
			}

			// The wrapper holds the packet's own list. The previous wrapper was cleared at the
			// start, so at most one remains.
			if (packet.placeNotificatins.size() > 0) {
				PlaceNotificationWrapper wrapper = new PlaceNotificationWrapper(packet.placeNotificatins);
				mNotifications.add(wrapper);
			}

			// Deals are filtered only against the deleted cache because every held deal was
			// already removed by clearOldPlacesAndDealNearby.
			packet.dealNotifications.removeAll(mDeletedNotifications);

			size = packet.dealNotifications.size();
			for (int i = 0; i < size; i++) {
				DealNotification note = packet.dealNotifications.get(i);
				mNotifications.add(note);
			}

			LoggerFactory.getLogger().print(ILogger.NOTIFICATION_MANAGER, TAG,
					"notification updated", ILogger.DEBUG_INFO);
			
			// Sent once per handled response, after all merging is done.
			notifyListener();
			
		    }
		}
	}
		
	/**
	 * Builds a new list that keeps order and omits DEAL and HOT_PLACE entries, then swaps the
	 * reference instead of removing entries during iteration.
	 */
	private synchronized void clearOldPlacesAndDealNearby() {

		// remove all places and deals
		ArrayList<INotification> temp = new ArrayList<INotification>();
		Iterator<INotification> iterator = mNotifications.iterator();
		while (iterator.hasNext()) {
			INotification fnote = iterator.next();

            if ((fnote.getNotificationType() == NotificationType.DEAL) || 
            		(fnote.getNotificationType() == NotificationType.HOT_PLACE)) {
            	 
            } else {
            	temp.add(fnote);
            }
		}
		
		this.mNotifications = temp;
	}
	
	
	
	  //notification db operations
	private final static String tblNotification = "notification";
	private final static String indexNotification = "_id";
	
	private final static String colNotificationType = "type";
	private final static String colNotificationTimestamp = "time_stamp";
	private final static String colNotificationContent = "content";
	
	/**
	 * Null until the background thread runs initDatabase; archiveNotificationToDB checks for this.
	 */
	SQLiteDatabase db;
	 
	SQLiteStatement insertNotificationStmt;
	SQLiteStatement deleteNotificationStmt;

	
	private void initDatabase()
	{
		db = CoreServices.getLooptDatabase();
		       
        // Compiled once and reused by saveOneNotification; bind index 1 is type, 2 is time and 3
        // is content, matching the column order here.
        insertNotificationStmt = db.compileStatement(String.format("INSERT INTO %s (%s, %s, %s) VALUES (?, ?, ?)", 
        		tblNotification, colNotificationType, colNotificationTimestamp, colNotificationContent));
        
    
        deleteNotificationStmt = db.compileStatement(String.format("DELETE FROM %s WHERE %s = ?", tblNotification, indexNotification));
	}

	
	/**
	 * Wipes the table, then writes one row per item. Journal wrappers expand to one row per
	 * journal, all typed JOURNAL, check-ins included, and HOT_PLACE and DEAL entries are not
	 * saved, so they do not survive a reload. An exception stops the loop; rows already written
	 * stay, since each row is its own transaction.
	 */
	public void archiveNotificationToDB()
	{
		try{
			if(db == null)
			{	
				return;
			}
			else
			{
				clearDataFromDatabase();
				
				byte type;
				int size = mNotifications.size();
				for(int i = 0; i<size; i++)
				{
					INotification note = mNotifications.get(i);
					type = note.getNotificationType();
					if(type == NotificationType.FRIENDSHIP)
					{
						FriendShipNotification castNote = (FriendShipNotification) note.getNotificationCookie();
						// The timestamp goes in its own column; addNotification puts it back with
						// setTimestamp on reload.
						saveOneNotification((int)type, castNote.getTimestamp(), FriendShipNotification.convertNotificationToByte(castNote));
					}
					else if(type == NotificationType.PING)
					{
						PingNotification castNote = (PingNotification) note.getNotificationCookie();
						saveOneNotification((int)type, castNote.getTimestamp(), PingNotification.convertNotificationToByte(castNote));
					}
					else if(type == NotificationType.PONG)
					{
						PongNotification castNote = (PongNotification) note.getNotificationCookie();
						saveOneNotification((int)type, castNote.getTimestamp(), PongNotification.convertNotificationToByte(castNote));
					}					
					else if(type == NotificationType.JOURNAL)
					{
						JournalNotificationWrapper castWrapperNote = (JournalNotificationWrapper) note.getNotificationCookie();
						
						int len = castWrapperNote.getSize();
						for(int j = 0; j<len; j++ )
						{
							JournalNotification castNote = castWrapperNote.getJournalList().get(j);
							saveOneNotification((int)type, castNote.getTimestamp(), JournalNotification.convertNotificationToByte(castNote));
						}
					}
					else if(type == NotificationType.SERVICE_MESSAGE)
					{
						ServiceMessageNotification castNote = (ServiceMessageNotification) note.getNotificationCookie();
						saveOneNotification((int)type, castNote.getTimestamp(), ServiceMessageNotification.convertNotificationToByte(castNote));
					}
				}
			}
		}catch(Exception ex){ 
			ex.printStackTrace();
		}
	}
	
	/**
	 * The loop index only counts rows. The cursor moves forward from the first row, so rows are
	 * handled in query order, and the query sets no order. A failing row is logged and skipped so
	 * the rest still load.
	 */
	private void unarchiveNotificationFromDB() throws Exception
	{
		int type;
		long timestamp;
		byte[] content = null;
		
		Cursor c = null;
		try {
			c = db.query(tblNotification, new String[] {colNotificationType, colNotificationTimestamp, colNotificationContent}, null, null, null, null, null);
			c.moveToFirst();

			if(c.getCount() > 0)
			{
					for(int i = c.getCount() - 1; i >= 0; i--)
					{
						type = c.getInt(0);
						timestamp = c.getLong(1);
						content = c.getBlob(2);
						
						try
						{
							addNotification(type, timestamp, content);
						}
						catch(Exception ex)
						{
							LoggerFactory.getLogger().logException(ILogger.IMAGE_MANAGER, TAG, ex, ex.getMessage());
						}
						
						c.moveToNext();
					}
			}
			
			// Closed here on success; the finally block closes the cursor if an exception came
			// first.
			c.close();
			
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(c != null && !c.isClosed())
			{
				c.close();				
			}
		}
	}
	
	/**
	 * Deletes every row in one transaction; on error it prints the exception and ends the
	 * transaction without marking it successful, which rolls the delete back. Does nothing while
	 * db is null.
	 */
	public void clearDataFromDatabase() throws Exception
	{
		if(db != null)
		{
			try
	        {
	            db.beginTransaction();
	
	            db.execSQL(String.format("DELETE FROM %s", 
	            		tblNotification));
		        
	            db.setTransactionSuccessful();
	        }
	        catch(Exception ex)
	        {
	        	ex.printStackTrace();
	        }
	        finally
	        {
	            db.endTransaction();
	        }
		}
	}
	
	/**
	 * Each row gets its own transaction. A SQLException is printed and rolled back; other
	 * exceptions propagate after finally ends the transaction.
	 */
	private void saveOneNotification(int type, long timestamp, byte[] content) throws Exception
	{
		try
        {
            db.beginTransaction();

            insertNotificationStmt.bindLong(1, type);
            insertNotificationStmt.bindLong(2, timestamp);
            insertNotificationStmt.bindBlob(3, content);

            insertNotificationStmt.execute();
            
	        db.setTransactionSuccessful();
        }
		catch(SQLException ex)
		{
			ex.printStackTrace();
		}
        finally
        {
        	db.endTransaction();
        }
	}
	
	/**
	 * Rebuilds one item from a saved blob. Unknown types are ignored. The timestamp is set before
	 * the contains check because PingNotification.equals compares timestamps.
	 */
	private synchronized void addNotification(int type, long timestamp, byte[] content) throws Exception
	{		
		
		switch(type)
		{
		case NotificationType.FRIENDSHIP:
			FriendShipNotification frn = FriendShipNotification.getNotificationFromByte(content);
			if (frn != null) {
				frn.setTimestamp(timestamp);
				if (!mNotifications.contains(frn))
					mNotifications.add(frn);
			}
			break;
		case NotificationType.PING:
			PingNotification prn = PingNotification.getNotificationFromByte(content);
			if (prn != null) {
				prn.setTimestamp(timestamp);
				if (!mNotifications.contains(prn))
					mNotifications.add(prn);
			}
			break;
		case NotificationType.PONG:
			PongNotification pon = PongNotification.getNotificationFromByte(content);
			if (pon != null) {
				pon.setTimestamp(timestamp);
				if (!mNotifications.contains(pon))
					mNotifications.add(pon);
			}
			break;			
		case NotificationType.JOURNAL:
			JournalNotification jN = JournalNotification.getNotificationFromByte(content);
			if(jN != null) {
				jN.setTimestamp(timestamp);
				
				// Wrapping the single journal lets extractCheckinJournalNotifications decide: a
				// check-in, with getMe non-null, empties this list and goes only to the check-in
				// wrapper; anything else reaches the general wrapper.
				ArrayList<JournalNotification> jNotificationList = new ArrayList<JournalNotification>();
				jNotificationList.add(jN);
				
				ArrayList<JournalNotification> tmpNotificationList = extractCheckinJournalNotifications(jNotificationList);
				if(tmpNotificationList != null && tmpNotificationList.size() > 0){
					JournalNotificationWrapper wrapper = getCheckinJournalNotificationWrapper();
					wrapper.getJournalList().addAll(tmpNotificationList);
				}
				if (jNotificationList.size() > 0) {
					JournalNotificationWrapper wrapper = getJournalNotificationWrapper();
					wrapper.addJournalNotification(jN);	
				}
			}
			break;
		case NotificationType.SERVICE_MESSAGE:
			ServiceMessageNotification smn = ServiceMessageNotification.getNotificationFromByte(content);
			if (smn != null) {
				smn.setTimestamp(timestamp);
				if (!mNotifications.contains(smn))
					mNotifications.add(smn);
			}
			break;
		}
	}
}
