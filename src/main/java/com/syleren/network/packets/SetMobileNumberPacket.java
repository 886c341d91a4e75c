/*
 * Sends a mobile number as a string and reads a four-byte int result from the reply into
 * setMobileResponseCode, which stays 0 until a reply is read.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SetMobileNumberPacket extends NetworkPacket
{
	public int setMobileResponseCode;
	public String mobile;
	
	public SetMobileNumberPacket( String mobile )
	{
		super( NetworkPacketRegistry.PACKET_TYPE_SET_MOBILE );
		this.mobile = mobile;
	}
	
	public void deserializeContents( DataInputStream input, int packetLength ) throws IOException
	{
		setMobileResponseCode = input.readInt();
	}

	public void serializeContents( DataOutputStream output ) throws IOException
	{
		// A null mobile throws NullPointerException from writeUTF.
		output.writeUTF( mobile );
	}

}
