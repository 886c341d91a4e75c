/*
 * Requests a password reset identified by phone number and birthdate, sent as two eight-byte longs
 * for a 16-byte body; the reply body is not read.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RequestPasswordResetPacket extends NetworkPacket
{
	private long phoneNumber;
	private long birthdate;
	
	public RequestPasswordResetPacket( long phoneNumber, long birthDate )
	{
		super( NetworkPacketRegistry.PACKET_TYPE_RESET_PASSWORD_BDAY );
		this.phoneNumber = phoneNumber;
		this.birthdate = birthDate;
	}

	protected void deserializeContents( DataInputStream input, int packetLength ) throws IOException
	{
	}
	
	protected void serializeContents( DataOutputStream output ) throws IOException
	{

		
		// Phone number precedes birthdate on the wire, matching the constructor's parameter order.
		output.writeLong( phoneNumber );
		output.writeLong( birthdate );
	}
}
