/*
 * Asks to remove one friend; the body is the friend ID bytes alone, and the reply body is not
 * read.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RemoveFriendPacket extends NetworkPacket
{
	public byte[] friendToRemove = null;
	
	public RemoveFriendPacket( final byte[] friendID )
	{
		super( NetworkPacketRegistry.PACKET_TYPE_REMOVE_FRIEND );
		friendToRemove = friendID;
	}
	
	public void deserializeContents( final DataInputStream input, final int packetLength ) throws IOException
	{
	}

	public void serializeContents( final DataOutputStream output ) throws IOException
	{
		// The ID is written raw with no length prefix, and a null ID throws NullPointerException.
		output.write( friendToRemove );
	}


}
