/*
 * Sends a location sharing level as a single byte, with the SHARE_ constants naming levels 0, 1
 * and 2; the reply body is not read.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SetLocationSharePacket extends NetworkPacket
{
	public static final byte SHARE_HIDDEN = 0;
	public static final byte SHARE_VISIBLE_SOME = 1;
	public static final byte SHARE_VISIBLE_ALL = 2;
	private byte locationSharingState;
	
	public SetLocationSharePacket( byte newState )
	{
		super( NetworkPacketRegistry.PACKET_TYPE_SET_LOCATION_SHARING );
		// The value is stored unchecked, so a byte outside 0 to 2 is sent as given.
		locationSharingState = newState;
	}
	
	public void deserializeContents( DataInputStream input, int packetLength ) throws IOException
	{
	}

	public void serializeContents( DataOutputStream output ) throws IOException
	{
	
		
		output.writeByte( locationSharingState );
	}
}
