/*
 * Sends a C2DM registration id string as the whole request body; the reply body is not read.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SetC2DMRegistrationIdPacket extends NetworkPacket
{

	public String registrationId;
	
	public SetC2DMRegistrationIdPacket(String registrationId)
	{
		super( NetworkPacketRegistry.PACKET_TYPE_SET_C2DM_REGISTRATION_ID );
		
		this.registrationId = registrationId;
	}
	
	protected void deserializeContents( DataInputStream input, int packetLength ) throws IOException
	{
	}

	protected void serializeContents( DataOutputStream output ) throws IOException
	{
		// writeUTF throws NullPointerException for a null id and UTFDataFormatException above
		// 65535 encoded bytes.
		output.writeUTF( registrationId );
	}
}
