/*
 * Uploads an image for a journal entry: the body is the entry id bytes, the image length as an
 * int, then the image bytes; the reply body is not read.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SetJournalPicturePacket extends NetworkPacket
{
	byte[] pictureID;
	byte[] id;
	byte[] rawImgBytes;
	
	public SetJournalPicturePacket(byte[] entryID, byte[] imgBytes )
	{
		super( NetworkPacketRegistry.PACKET_TYPE_SET_JOURNAL_PICTURE );
		this.id = entryID;
		this.rawImgBytes = imgBytes;
	}
	
	protected void serializeContents( DataOutputStream output ) throws IOException
	{
			
		// The entry id has no length prefix, unlike the image, so its size must be known to the
		// receiver.
		output.write( this.id );
		// This length prefix tells the receiver where the image bytes end.
		output.writeInt( this.rawImgBytes.length );
		output.write( this.rawImgBytes );
	}

	protected void deserializeContents( DataInputStream input, int packetLength ) throws IOException
	{
	}
}
