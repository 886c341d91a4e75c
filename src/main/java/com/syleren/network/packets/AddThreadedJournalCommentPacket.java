/*
 * Sends a new comment for a journal entry and reads back the id the server gave it. The request is
 * the journal Guid's bytes followed by the comment text.
 */
package com.syleren.network.packets;

import com.syleren.data.Guid;
import com.syleren.network.NetworkPacket;
import com.syleren.network.NetworkUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AddThreadedJournalCommentPacket extends NetworkPacket
{
    public byte[] newCommentID;
    public String commentText;
    public Guid journalID;

    public AddThreadedJournalCommentPacket(Guid journalID,String memoComment)
    {
        super(NetworkPacketRegistry.PACKET_TYPE_ADD_THREADED_JOURNAL_COMMENT);
        this.commentText=memoComment;
        this.journalID = journalID;
    }

    @Override
    public void serializeContents(DataOutputStream dout) throws IOException
    {
        // The Guid bytes go out without a length prefix, directly ahead of the length-prefixed
        // comment text that writeUTF writes.
        dout.write(journalID.getBytes());
        dout.writeUTF(commentText);
    }

    @Override
    public void deserializeContents(DataInputStream din,
            int contentLengthInBytes) throws IOException
    {
        // newCommentID stays null until a reply has been deserialized.
        newCommentID=NetworkUtils.readGUID(din);
    }
    
}
