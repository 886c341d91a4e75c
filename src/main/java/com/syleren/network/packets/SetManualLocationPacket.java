/*
 * Sends a manually chosen latitude and longitude as two four-byte ints, an eight-byte body; the
 * reply body is not read.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SetManualLocationPacket extends NetworkPacket
{
	int latitude;
	int longitude;
	
	public SetManualLocationPacket( int latitude, int longitude )
	{
		super( NetworkPacketRegistry.PACKET_TYPE_SET_MANUAL_LOCATION );

		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public void deserializeContents( DataInputStream input, int packetLength ) throws IOException
	{
	}

	public void serializeContents( DataOutputStream output ) throws IOException
	{

		
		// Latitude goes first, then longitude; the ints are sent as given, with no scaling or
		// range check here.
		output.writeInt( latitude );
		output.writeInt( longitude );
	}

	
	
}
