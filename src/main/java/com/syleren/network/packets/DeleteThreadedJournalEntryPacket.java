/*
 * Removes a journal entry by sending its Guid bytes, and registers under the
 * REMOVE_JOURNAL_SHOUT_OUT packet type. The record set passed in stays on the packet for the
 * caller, and the reply body is not read.
 */
package com.syleren.network.packets;

import com.syleren.data.Guid;
import com.syleren.data.journal.JournalRecordSet;
import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DeleteThreadedJournalEntryPacket extends NetworkPacket
{
    public Guid entryID;
    public JournalRecordSet toModifyOnSuccess;

    public DeleteThreadedJournalEntryPacket(Guid oneEntryID , JournalRecordSet lastClientSideData)
    {
        super(NetworkPacketRegistry.PACKET_TYPE_REMOVE_JOURNAL_SHOUT_OUT);
        this.entryID=oneEntryID;
        this.toModifyOnSuccess=lastClientSideData;
    }

    @Override
    public void serializeContents(DataOutputStream dout) throws IOException
    {
        // Only the id goes out, with no length prefix ahead of the Guid bytes.
        dout.write(entryID.getBytes());
    }

    @Override
    public void deserializeContents(DataInputStream din,
            int contentLengthInBytes) throws IOException
    {
    }

}
