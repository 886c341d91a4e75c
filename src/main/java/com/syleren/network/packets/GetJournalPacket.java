package com.syleren.network.packets;

import com.syleren.data.journal.JournalEntry;
import com.syleren.network.NetworkPacket;
import com.syleren.util.LooptArrayList;
import com.syleren.util.TimestampedRecordComparator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
 *  A network packet used to get the list of journal entries for a user.
 *  There are two ways to get journal entries:
 *  1. Get entries by time
 *  2. Get entries by ID
 *  GetJournalPacket is for option 1.
 */
public class GetJournalPacket extends NetworkPacket {

	// The maximum number of comments that can be attached to each entry:
	private static int MAX_COMMENTS_PER_ENTRY = 1000;

	public byte[] userID;
	public long anchorTime;
	public short numberOfEntriesRequested;
	public LooptArrayList entries;
	public boolean isLately;
	/**
	 * One class serves two packet IDs: 3022 for the lately feed and 3018 for a given user's
	 * journal.
	 */
	public GetJournalPacket(byte[] userID, long anchorTime, short numberOfEntries, boolean isLately) {
		super( isLately ? NetworkPacketRegistry.PACKET_TYPE_GET_LATELY : NetworkPacketRegistry.PACKET_TYPE_GET_USER_JOURNAL );

		this.userID = userID; // Null if Lately packet
		this.anchorTime = anchorTime;
		this.numberOfEntriesRequested = numberOfEntries;
		
		this.isLately = isLately;
	}

	/**
	 * Request the journal entries
	 */
     protected void serializeContents(DataOutputStream out) throws IOException {
		// Lately requests omit the user ID entirely, so userID may be null only when isLately is
		// true.
		if (!isLately)
			out.write(userID);

		out.writeLong(anchorTime);
		out.writeShort(numberOfEntriesRequested);
		// The per-entry comment cap is always sent as the fixed MAX_COMMENTS_PER_ENTRY, never
		// chosen by the caller.
		out.writeShort(MAX_COMMENTS_PER_ENTRY);
    }
	
	/**
	 * Extract the journal entries from a buffer 
	 */
    protected void deserializeContents(DataInputStream in, int size) throws IOException {
	    // Read Journal entries
	    int numberOfEntries = in.readShort();
        entries = new LooptArrayList(numberOfEntries);
        // The comparator is set before any elements are added, so the list can order entries by
        // timestamp as they arrive.
        entries.setOrderingComparator(new TimestampedRecordComparator());

	    // Parse out each entry
	    for ( int i = 0 ; i < numberOfEntries ; i++ ) {
			JournalEntry nextEntry = JournalEntry.readFromStream(in);
			entries.addElement(nextEntry);
		}
	}
	
}
