package com.syleren.managers;

import com.syleren.data.Guid;
import com.syleren.data.friend.LptFriend;
import com.syleren.data.journal.ITimestampedRecord;
import com.syleren.data.journal.JournalComment;
import com.syleren.data.journal.JournalEntry;
import com.syleren.data.journal.JournalRecordSet;
import com.syleren.framework.inf.IComparator;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.network.NetworkPacket;
import com.syleren.network.NetworkProvider;
import com.syleren.network.packets.AddJournalShoutOutPacket;
import com.syleren.network.packets.AddThreadedJournalCommentPacket;
import com.syleren.network.packets.DeleteThreadedJournalCommentPacket;
import com.syleren.network.packets.DeleteThreadedJournalEntryPacket;
import com.syleren.network.packets.GetJournalPacket;
import com.syleren.service.CoreServices;
import com.syleren.util.LooptArrayList;
import com.syleren.util.LptUtil;
import com.syleren.util.QuickSort;
import com.syleren.util.TimestampedRecordComparator;

public class JournalCollection implements ILptNetworkListener{
	
	public static final int MSG_JOURNAL_ENTRIES_LOADED = 0x0000;
	public static final int MSG_JOURNAL_COMMENTS_LOADED = 0x0001;
	public static final int MSG_LATELY_LOADED = 0x0002;
	public static final int MSG_JOURNAL_ENTRY_ADDED_SUCCESS = 0x0003; 
	public static final int MSG_JOURNAL_ENTRY_ADDED_FAIL = 0x0004;
	public static final int MSG_JOURNAL_ENTRY_REMOVED_SUCCESS = 0x0005;
	public static final int MSG_JOURNAL_ENTRY_REMOVED_FAIL = 0x0006;
	public static final int MSG_JOURNAL_COMMENT_ADDED_SUCCESS = 0x0007;
	public static final int MSG_JOURNAL_COMMENT_ADDED_FAIL = 0x0008;
	public static final int MSG_JOURNAL_COMMENT_REMOVED_SUCCESS = 0x0009;
	public static final int MSG_JOURNAL_COMMENT_REMOVED_FAIL = 0x000A;

	
	/** this is an error code provided as a status when a network request fails for any reason */
	public static final int MSG_NETWORK_ERROR = -1;

	
	
	/** this flag indicates that the object is a setup for journal record queries */
	public static final int TYPE_JOURNAL = 0;
	/** this flag indicates that the object is a setup for a lately record queries */
	public static final int TYPE_LATELY = 1;
	
	LooptArrayList proxies = new LooptArrayList();
	LooptArrayList modifiedCallbacks = new LooptArrayList();
	
	LooptArrayList journalRecords = new LooptArrayList();
	
	public byte[] collectionID;
	public int collectionType;
	
	NetworkProvider netHandler;
	
	public JournalCollection(byte[] newCollectionID, int newCollectionType){
		
		this.journalRecords.setOrderingComparator(new TimestampedRecordComparator());
		this.collectionID = newCollectionID;
		this.collectionType = newCollectionType;
		netHandler = CoreServices.getNetworkProvider();
	}
	/**
	 * This function is used to get records from either a specific place in time or from the newest entry in the journal stream.
	 * @param callback this will be the callback to notify when the journal records load from the network
	 * @param anchorTime this is the relative time at which to query
	 * @param numberOfRecords if < 0, the number of records BEFORE the relative time specified in anchorTime.  If > 0, the number of records AFTER the anchorTime, most recent->oldest
	 * @return a dataproxy holding any locally stored records; a network request is always queued to refresh it
	 */
	public DataProxy getRecords(ILptServiceListener callback, long anchorTime, int numberOfRecords){
		LooptArrayList journalRecordsToReturn = new LooptArrayList();
		journalRecordsToReturn.setOrderingComparator(new TimestampedRecordComparator());
		//find the position of the anchor time in the cache
		int index;
		if (this.journalRecords.size() > 0){
			//Create a filler to search with
			ITimestampedRecord key = createKey(anchorTime);
			
			// The cache is kept ordered by TimestampedRecordComparator, so binarySearch only finds
			// the anchor if that ordering holds; the key carries a zeroed 16-byte id so it sorts
			// before the records of its own time.
			index = journalRecords.binarySearch(key);
			if (index < 0){
				// A miss returns -(insertionPoint)-1; reversing it gives the slot where the anchor
				// would go, e.g. -4 becomes 3.
				index = (-index-1);
				// When walking toward index 0, an insertion point past the end is stepped back
				// onto the last real record so the loop can start.
				if (numberOfRecords > 0)
					if (index == journalRecords.size())
						index--;
			}
			// Negative counts walk forward through the list and positive counts walk backward,
			// collecting at most |numberOfRecords| records.
			int incrementValue = (numberOfRecords < 0)? 1 : -1;
			while (index >= 0 && index < journalRecords.size() && journalRecordsToReturn.size() < Math.abs(numberOfRecords)){
				journalRecordsToReturn.addElement(journalRecords.elementAt(index));
				index+=incrementValue;
			}
		}
		JournalRecordSet setToReturn;
		if (journalRecordsToReturn.size() > 0){
			setToReturn = new JournalRecordSet(collectionType);
			// The last collected record bounds the range from below and the first bounds it from
			// above, matching the walk order.
			setToReturn.startingTime = ((ITimestampedRecord)journalRecordsToReturn.lastElement()).getTimestamp();
			setToReturn.endingTime = ((ITimestampedRecord)journalRecordsToReturn.elementAt(0)).getTimestamp();
			setToReturn.records = journalRecordsToReturn;
		}
		else
		{
			setToReturn = new JournalRecordSet(collectionType);
		}
		
		//request one extra record beyond the requested count
		int numberOfRecordsToFetch;
		
		if (numberOfRecords < 0) {
			
			// One extra record is asked for in the same direction, e.g. -10 becomes -11 and 10
			// becomes 11; networkEvent trims that extra record to fix the cached range edge.
			numberOfRecordsToFetch = numberOfRecords - 1;
			
		} else {

			numberOfRecordsToFetch = numberOfRecords + 1;			
		}
		
		
		//Send a packet to get the journal
		GetJournalPacket packetToQueue = new GetJournalPacket(collectionID, anchorTime, (short)numberOfRecordsToFetch, collectionType == TYPE_LATELY);
		DataProxy proxy = new DataProxy(DataProxy.DATA_TYPE_JOURNAL_DATA, setToReturn, packetToQueue);
		
		// Status 1 means cached records were returned right away, 0 means nothing was cached yet.
		proxy.setStatus(((journalRecordsToReturn.size() == 0)? DataProxy.STATUS_LOADING : DataProxy.STATUS_CACHE_DATA_READY));
		
		proxy.callback = callback;
		// The packet itself is the proxy key; networkEvent matches responses by reference, so the
		// same packet object must come back.
		proxy.key = packetToQueue;
		
		proxies.addElement(proxy);
		// The caller is also kept for later add/remove notices until removeModifiedCallback is
		// called.
		modifiedCallbacks.addUniqueElement(callback); 
		
		netHandler.executeRequestAsync(packetToQueue, this);
		
		return proxy;
		
	}
	
	public void removeModifiedCallback(ILptServiceListener callback) {
		
		modifiedCallbacks.removeElement(callback);
	}
	
	public void addModifiedCallback(ILptServiceListener callback){
		modifiedCallbacks.addUniqueElement(callback);
	}
	
	public ITimestampedRecord getRecordAt(int index){
		return (ITimestampedRecord)journalRecords.elementAt(index);
	}
	
	public void addEntry(ILptServiceListener callback, byte[] friendID, String newEntry, JournalRecordSet toModifyOnSuccess){
		if (callback != null)
			this.modifiedCallbacks.addUniqueElement(callback);
		AddJournalShoutOutPacket addJournalPacket = new AddJournalShoutOutPacket(friendID, newEntry, toModifyOnSuccess);
		netHandler.executeRequestAsync(addJournalPacket, this);
	}
	
	public void removeRecord(ILptServiceListener callback, JournalEntry record, JournalRecordSet toModifyOnSuccess){
		if (callback != null)
			this.modifiedCallbacks.addUniqueElement(callback);
		DeleteThreadedJournalEntryPacket removeJournalPacket = new DeleteThreadedJournalEntryPacket(new Guid(record.getID()), toModifyOnSuccess);
		netHandler.executeRequestAsync(removeJournalPacket, this);		
	}
	
	public void addComment(ILptServiceListener callback, JournalEntry entry, String newComment){
		if (callback != null)
			this.modifiedCallbacks.addUniqueElement(callback);
		AddThreadedJournalCommentPacket addJournalPacket = new AddThreadedJournalCommentPacket(new Guid(entry.getID()), newComment);
		netHandler.executeRequestAsync(addJournalPacket, this);		
	}
	
	public void removeComment(ILptServiceListener callback, JournalComment comment, JournalEntry entry){
		if (callback != null)
			this.modifiedCallbacks.addUniqueElement(callback);
		DeleteThreadedJournalCommentPacket deleteJournalPacket = new DeleteThreadedJournalCommentPacket(comment.id, entry.getID());
		netHandler.executeRequestAsync(deleteJournalPacket, this);		
	}
	
	/**
	 * Every registered callback gets each add/remove result, not only the one that started the
	 * request.
	 */
	private void notifyModifiedCallbacks(int message, NetworkPacket toNotify){
		for (int i = 0; i < this.modifiedCallbacks.size(); i++){
			((ILptServiceListener)this.modifiedCallbacks.elementAt(i)).handleMessage(ServiceRegistry.SERVICE_JOURNAL_NOTIFICATIONS, message, toNotify);
		}
	}
	
	public void releaseCache(){
		journalRecords.removeAllElements();
	}
	
	/** 
	 * This method will return an array of all the records in an express time range
	 */
	public ITimestampedRecord[] getRecordsInRange(long startTime, long endTime){
		//we want to search for all elements less than the starting time, and include 
		//all of the records, including the starting record that is after the ending time.
		LooptArrayList recordsToReturn = new LooptArrayList();
		ITimestampedRecord key = createKey(endTime);
		int startIndex = this.journalRecords.binarySearch(key);
		
		if (startIndex < 0){
			startIndex = -startIndex - 1;
			// An insertion point past the end means no cached record is at or below endTime, so
			// the range is empty.
			if (startIndex == this.journalRecords.size()){
				return new ITimestampedRecord[0];
			}			
		}
		
		//include any results at the starting time
		while (startIndex < this.journalRecords.size() && this.getRecordAt(startIndex).getTimestamp() >= startTime){
			recordsToReturn.addElement(journalRecords.elementAt(startIndex));
			startIndex++;
		}
		
		ITimestampedRecord[] reta = new ITimestampedRecord[recordsToReturn.size()];
		recordsToReturn.copyInto(reta);
		return reta;
	}

	
	
	/**
	 * Copies content fields onto the cached object so references already held to it stay valid;
	 * the id and timestamp are left as they were.
	 */
	private void updateRecord(JournalEntry oldRecord, JournalEntry newRecord){
		oldRecord.pictureId = newRecord.pictureId;
		oldRecord.authorFirstName = newRecord.authorFirstName;
		oldRecord.authorLastName = newRecord.authorLastName;
		oldRecord.authorWebId = newRecord.authorWebId;
		oldRecord.text = newRecord.text;
		oldRecord.comments = newRecord.comments;
	}
	/**
	 * A method that will merge incoming records into the cache.  Over-eager for now, this does not do any sort of density checking. 
	 * @param recordsToAdd -- the set of records to add to the cache
	 */
	public void mergeRecordsIntoCache(JournalRecordSet recordsToAdd){
		//Eager merge.
		//find all the objects that are present in the local store in the range of the incoming records
		ITimestampedRecord[] overlappingRecords = getRecordsInRange(recordsToAdd.startingTime, recordsToAdd.endingTime);
		for (int i = 0; i < overlappingRecords.length; i++){
			//find the place in the incoming records where this object belongs, if it happens to be there. 
			int index = recordsToAdd.records.indexOfElement(overlappingRecords[i]);
			if (index < 0){
				journalRecords.removeElement(overlappingRecords[i]);
			}
			else{
				//if the objects are equal, but the other object has now become "thicker"
				//then the relative record needs to be merged.
				updateRecord((JournalEntry)overlappingRecords[i], (JournalEntry)recordsToAdd.records.elementAt(index));
				//What is happening here is we are replacing the thin objects with the
				//thick objects in the slots in the incoming records.
				recordsToAdd.records.setElementAt(index, overlappingRecords[i]);
			}
		}
		
		// Every incoming record, matched or new, is added after the overlap pass.
		journalRecords.addElements(recordsToAdd.records);
	}
	
	
	/**
	 * This method will add a record to the cache 
	 * 
	 * @param newRecord -- the record to add to the cache
	 */
	public void addRecordToCache(ITimestampedRecord newRecord){
		this.journalRecords.addUniqueElement(newRecord);
	}
	
	
	@Override
	public void networkEvent(int message, NetworkPacket packet){
		if (packet instanceof GetJournalPacket){	
			GetJournalPacket userJournalPacket = (GetJournalPacket)packet;
			for (int i = 0; i < proxies.size(); i++){
				DataProxy currentProxy = (DataProxy)proxies.elementAt(i);
				// Reference comparison against the key set in getRecords; a packet from another
				// collection matches no proxy.
				if (currentProxy.getKey() == userJournalPacket){
					JournalRecordSet recordSet = ((JournalRecordSet)currentProxy.data);
					// A null entry list is treated as a network failure: the proxy gets status 3
					// and an empty record list.
					if (userJournalPacket.entries == null){
						recordSet.records = new LooptArrayList();
						proxies.removeElement(currentProxy);
						currentProxy.setStatus(DataProxy.STATUS_UNAVAILABLE);
						currentProxy.callback.handleMessage(ServiceRegistry.SERVICE_JOURNAL_NOTIFICATIONS, MSG_NETWORK_ERROR, currentProxy);
						break;
					}
					else if (userJournalPacket.entries.size() < Math.abs(userJournalPacket.numberOfEntriesRequested)){
						//get a date range for pass or failure
						if (userJournalPacket.numberOfEntriesRequested < 0){
							recordSet.endingTime = userJournalPacket.anchorTime;
							recordSet.startingTime = 0;
							
						}
						else{
							recordSet.startingTime = userJournalPacket.anchorTime;
							// The upper bound is put 360000000 ms, 100 hours, past the current
							// time so the open-ended range covers later timestamps.
							recordSet.endingTime = System.currentTimeMillis() + 360000000;
						}
						
					}
					else{
						//handle some nifty date constriction.
						if (userJournalPacket.numberOfEntriesRequested < 0){
							//if in decreasing order, the last record is the oldest record.
							//cut the last record off of the response, and set the expected locally cached date range to it.
							userJournalPacket.entries.removeElement(userJournalPacket.entries.lastElement());
							recordSet.startingTime = ((JournalEntry)userJournalPacket.entries.lastElement()).timestamp;
							recordSet.endingTime = userJournalPacket.anchorTime;
						}
						else{
							//if in increasing order, the first record is the oldest record.
							//cut the first record off of the response, and set the expected locally cached date range to it.
							userJournalPacket.entries.removeElement(userJournalPacket.entries.elementAt(0));
							recordSet.startingTime = userJournalPacket.anchorTime;
							recordSet.endingTime =  ((JournalEntry)userJournalPacket.entries.elementAt(0)).timestamp;
						}
					}
					
					recordSet.records = userJournalPacket.entries;
					this.mergeRecordsIntoCache(recordSet);	
					proxies.removeElement(currentProxy);
					// Status 2 marks the proxy as loaded from the network.
					currentProxy.setStatus(DataProxy.STATUS_READY);
					currentProxy.callback.handleMessage(ServiceRegistry.SERVICE_JOURNAL_NOTIFICATIONS, MSG_JOURNAL_ENTRIES_LOADED, currentProxy);
					break;
				}
			}
		}
		else if (packet instanceof AddJournalShoutOutPacket){
			// Only message 0 counts as success; -1 and -3 are reported as failures and other codes
			// are ignored.
			if (message == 0){

				//create a journal record out of it and add it
				LptFriend me = CoreServices.getFriendDataManager().getMe();
				if (me != null){
					AddJournalShoutOutPacket journalPacket = ((AddJournalShoutOutPacket)packet);
					// The local entry is stamped 259200000 ms, 72 hours, past the offset-adjusted
					// current time, so it sorts as newer than server entries.
					JournalEntry toAdd = new JournalEntry(journalPacket.newJournalEntryID, null, journalPacket.friendID, me.getFriendId().getBytes(), me.getFirstName(), me.getLastName(), LptUtil.getCurrentTimeWithLocalOffset() + 259200000L, journalPacket.shoutOutText);
					this.journalRecords.addUniqueElement(toAdd);
					if (journalPacket.toModifyOnSuccess != null)
						journalPacket.toModifyOnSuccess.records.addElement(toAdd);
					this.notifyModifiedCallbacks(MSG_JOURNAL_ENTRY_ADDED_SUCCESS, packet);
				}
			}
			else if (message == -1 || message == -3){
				this.notifyModifiedCallbacks(MSG_JOURNAL_ENTRY_ADDED_FAIL, packet);
			}
		}
		else if (packet instanceof DeleteThreadedJournalEntryPacket){
			if (message == 0){
				//remove the entry from the cached list.
				DeleteThreadedJournalEntryPacket journalPacket = ((DeleteThreadedJournalEntryPacket)packet);
				// Lookup by id can return null when the entry is not cached; removing null then
				// leaves the lists as they were.
				JournalEntry toRemove = this.getJournalEntryById(journalPacket.entryID.getBytes());
				this.journalRecords.removeElement(toRemove);
				if (journalPacket.toModifyOnSuccess != null)
					journalPacket.toModifyOnSuccess.records.removeElement(toRemove);
				this.notifyModifiedCallbacks(MSG_JOURNAL_ENTRY_REMOVED_SUCCESS, packet);
			}
			else if (message == -1 || message == -3){
				this.notifyModifiedCallbacks(MSG_JOURNAL_ENTRY_REMOVED_FAIL, packet);
			}
		}
		else if (packet instanceof DeleteThreadedJournalCommentPacket){
			if (message == 0){
				//remove the comment from the cached entry.
				DeleteThreadedJournalCommentPacket journalPacket = ((DeleteThreadedJournalCommentPacket)packet);
				deleteCommentLocally(journalPacket);
				this.notifyModifiedCallbacks(MSG_JOURNAL_COMMENT_REMOVED_SUCCESS, packet);
			}
			else if (message == -1 || message == -3){
				this.notifyModifiedCallbacks(MSG_JOURNAL_COMMENT_REMOVED_FAIL, packet);
			}
		}
		else if (packet instanceof AddThreadedJournalCommentPacket){
			if (message == 0){
				addCommentLocally((AddThreadedJournalCommentPacket)packet);
				this.notifyModifiedCallbacks(MSG_JOURNAL_COMMENT_ADDED_SUCCESS, packet);
			}
			else if (message == -1 || message == -3){
				this.notifyModifiedCallbacks(MSG_JOURNAL_COMMENT_ADDED_FAIL, packet);
			}
		}
	}

	private void deleteCommentLocally(DeleteThreadedJournalCommentPacket packet) {
		JournalEntry toModify = getJournalEntryById(packet.journalID);
		if (toModify != null){
			JournalComment[] oldComments = toModify.comments;
			if (oldComments.length == 0){
				return;
			}
			// The new array is one slot shorter than the old one; when no comment matches
			// commentID the entry keeps its comments.
			JournalComment[] newComments = new JournalComment[oldComments.length - 1];
			int newCommentIndex = 0;
			for (int i = 0; i < oldComments.length; i++){
				if (!LptUtil.areByteArraysEqual(oldComments[i].id, packet.commentID)){
					if (newCommentIndex == newComments.length){
						return;
					}
					newComments[newCommentIndex] = oldComments[i];
					newCommentIndex++;
				}
			}
			toModify.comments = newComments;
		}
	}

	private void addCommentLocally(AddThreadedJournalCommentPacket packet) {
		JournalEntry toModify = getJournalEntryById(packet.journalID.getBytes());
		// getJournalEntryById returns null when the entry is not cached: nothing to update.
		if (toModify == null){
			return;
		}
		synchronized(toModify){
			LptFriend me = CoreServices.getFriendDataManager().getMe();
			JournalComment newComment = new JournalComment(packet.newCommentID,
															me.getFriendId().getBytes(),
															me.getFirstName(),
															me.getLastName(), 
															packet.commentText, System.currentTimeMillis());
			JournalComment[] oldComments = toModify.comments;
			JournalComment[] newComments = new JournalComment[oldComments.length+1];
			System.arraycopy(oldComments, 0, newComments, 0, oldComments.length);
			newComments[oldComments.length] = newComment;
			toModify.comments = newComments;
		}
	}
	
	/**
	 * Linear scan comparing id bytes; returns the first match or null.
	 */
	private JournalEntry getJournalEntryById(byte[] id){
		for (int i = 0; i < this.journalRecords.size(); i++){
			JournalEntry currRecord = (JournalEntry)journalRecords.elementAt(i);
			if (LptUtil.areByteArraysEqual(currRecord.getID(), id)){
				return currRecord;
			}
		}
		return null;
	}
	
	private ITimestampedRecord createKey(long time) {
		JournalEntry key = new JournalEntry();
		key.timestamp = time;
		key.journalId = new byte[16];
		
		return key;
	}
	
	
	public static void sortEntriesByTime(JournalEntry[] entries){
		IComparator cmp = new IComparator(){

			@Override
			public int compare(Object o1, Object o2) {
				JournalEntry f1 = (JournalEntry)o1;
				JournalEntry f2 = (JournalEntry)o2;	
	
				// Sorts newest first: a larger timestamp compares as smaller.
				return (f2.timestamp > f1.timestamp)?1:(f1.timestamp == f2.timestamp)?0:-1;							
			}
		};
		QuickSort.newQuickSort(entries, cmp);
	}

}
