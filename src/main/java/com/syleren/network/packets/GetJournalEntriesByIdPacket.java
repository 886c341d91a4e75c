package com.syleren.network.packets;

import com.syleren.data.Guid;
import com.syleren.data.journal.JournalEntry;
import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 *  A network packet used to get the journal entries with the provided GUIDs.
 */
public class GetJournalEntriesByIdPacket extends NetworkPacket {

    public Guid[] entryGuids;
	public ArrayList<JournalEntry> entries;

	/**
	 * The array is stored as given. Every element must be non-null when serializing, or the write
	 * fails.
	 */
	public GetJournalEntriesByIdPacket(Guid[] entryGuids) {
        super(NetworkPacketRegistry.PACKET_TYPE_GET_JOURNAL_BY_ID);

        this.entryGuids = entryGuids;
    }

	/**
	 * Request the journal entries with the given GUIDs
	 */
     protected void serializeContents(DataOutputStream out) throws IOException {

		// A short count precedes the raw GUID bytes. Arrays longer than 32767 would not fit the
		// count field.
		out.writeShort(entryGuids.length);

		for( int i = 0 ; i < entryGuids.length ; i++ ) {
			out.write( entryGuids[i].getBytes() );
		}
	}

	/**
	 * Extract the journal entries from a buffer 
	 */
    protected void deserializeContents(DataInputStream in, int size) throws IOException {

		// Entries are read in the order sent. Their parsing is left entirely to
		// JournalEntry.readFromStream.
		int numberOfEntries = in.readShort();
		entries = new ArrayList<JournalEntry>();

		for (int i = 0; i < numberOfEntries; i++) {
			JournalEntry nextEntry = JournalEntry.readFromStream(in);
			entries.add(nextEntry);
		}
	}

}
