/*
 * Posts a shout-out to a friend's journal. serializeContents sends the friend id bytes followed by
 * the text, and deserializeContents stores the id of the entry the server created. The record set
 * passed to the constructor is kept on the packet next to the reply, and no method here reads it.
 */
package com.syleren.network.packets;

import com.syleren.data.journal.JournalRecordSet;
import com.syleren.network.NetworkPacket;
import com.syleren.network.NetworkUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AddJournalShoutOutPacket extends NetworkPacket
{
    public String shoutOutText;
    public byte[] friendID;
    public byte[] newJournalEntryID;
    public JournalRecordSet toModifyOnSuccess;

    public AddJournalShoutOutPacket(byte[] friendID,String shoutOutText, JournalRecordSet lastClientSideData)
    {
        super(NetworkPacketRegistry.PACKET_TYPE_ADD_JOURNAL_SHOUT_OUT);
        this.shoutOutText=shoutOutText;
        this.friendID = friendID;
        this.toModifyOnSuccess=lastClientSideData;
    }

    @Override
    public void serializeContents(DataOutputStream dout) throws IOException
    {
        // The friend id has no length prefix, so the reader must know its size from the format.
        // writeUTF then puts its own two-byte length ahead of the text.
        dout.write(friendID);
        dout.writeUTF(shoutOutText);
    }

    @Override
    public void deserializeContents(DataInputStream din,
            int contentLengthInBytes) throws IOException
    {
        // The reply carries only the new entry's id, and contentLengthInBytes is not consulted.
        newJournalEntryID=NetworkUtils.readGUID(din);
    }

}
