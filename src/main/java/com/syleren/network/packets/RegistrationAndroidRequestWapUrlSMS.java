/*
 * Sends a user GUID as the body of a request; serializeContents writes the stored bytes as they
 * are, and deserializeContents reads nothing back.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RegistrationAndroidRequestWapUrlSMS extends NetworkPacket
{
	private byte[] unverifiedUserGUID;
	
	public RegistrationAndroidRequestWapUrlSMS( byte[] unverifiedUserGUID )
	{
		super( NetworkPacketRegistry.PACKET_TYPE_REQUEST_ANDROID_SMS_WAP_URL );
		this.unverifiedUserGUID = unverifiedUserGUID;
	}
	
	public void deserializeContents( DataInputStream input, int packetLength ) throws IOException
	{
	}

	public void serializeContents( DataOutputStream output ) throws IOException
	{
	
		// No length prefix goes before the GUID, so the receiver must know its size; a null array
		// throws NullPointerException here.
		output.write( unverifiedUserGUID );
	}
	
}
