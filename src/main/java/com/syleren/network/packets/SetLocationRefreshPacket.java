/*
 * Sends a new location refresh state as a single byte, the whole request body; the reply body is
 * not read.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SetLocationRefreshPacket extends NetworkPacket
{
	private byte locationRefreshState;
	
	public SetLocationRefreshPacket( byte newState )
	{
		super( NetworkPacketRegistry.PACKET_TYPE_SET_LOCATION_REFRESH );
		locationRefreshState = newState;
	}
	
	public void deserializeContents( DataInputStream input, int packetLength ) throws IOException
	{
	}

	public void serializeContents( DataOutputStream output ) throws IOException
	{

		
		// The constructor accepts any byte value, and no range is checked before sending.
		output.writeByte( locationRefreshState );
	}
}
