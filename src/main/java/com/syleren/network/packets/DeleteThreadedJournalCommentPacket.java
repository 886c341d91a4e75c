/*
 * Deletes one comment from a journal thread. The request body is just the comment id bytes, and
 * nothing is read from the reply.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DeleteThreadedJournalCommentPacket extends NetworkPacket
{
    public byte[] commentID;
    public byte[] journalID;

    public DeleteThreadedJournalCommentPacket(byte[] oneCommentID,byte[] oneJournalID)
    {
        super(NetworkPacketRegistry.PACKET_TYPE_DELETE_THREADED_JOURNAL_COMMENT);
        this.commentID=oneCommentID;
        this.journalID = oneJournalID;
    }

    @Override
    public void serializeContents(DataOutputStream dout) throws IOException
    {
        // The id is written raw with no length prefix, and a null commentID throws
        // NullPointerException here.
        dout.write(commentID);
    }

    @Override
    public void deserializeContents(DataInputStream din,
            int contentLengthInBytes) throws IOException
    {
    }

}
