/*
 * Sends a list of blocked friend IDs as a short count followed by each ID's bytes; the reply body
 * is not read.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SetBlockFriendsPacket extends NetworkPacket
{
	private byte[][] blockFriendList;
	
	public SetBlockFriendsPacket( byte[][] blockFriendList )
	{
		super( NetworkPacketRegistry.PACKET_TYPE_SET_BLOCKED_LIST );
		this.blockFriendList = blockFriendList;
	}
	
	public void deserializeContents( DataInputStream input, int packetLength ) throws IOException
	{
	}

	public void serializeContents( DataOutputStream output ) throws IOException
	{

		
		int blockSize;
		// A null list is sent as count zero; a null entry would throw NullPointerException in the
		// loop.
		if ( blockFriendList == null )
			blockSize = 0;
		else
			blockSize = blockFriendList.length;
		
		output.writeShort( blockSize );
		// IDs are written back to back with no per-entry length, so every ID must have the size
		// the receiver expects.
		for ( int i = 0; i < blockSize; i++ )
			output.write( blockFriendList[i], 0, blockFriendList[i].length );
	}

}
