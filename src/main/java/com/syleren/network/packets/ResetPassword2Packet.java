/*
 * Requests a password reset by email and birthdate with an optional phone number;
 * serializeContents writes the email, a presence flag, the number if present, then the birthdate.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ResetPassword2Packet extends NetworkPacket
{
	private long phoneNumber;
	private long birthdate;
	private String email;
	
	public ResetPassword2Packet( long phoneNumber, String email, long birthDate )
	{
		super( NetworkPacketRegistry.PACKET_TYPE_RESET_PASSWORD_2 );
		this.phoneNumber = phoneNumber;
		this.birthdate = birthDate;
		this.email = email;
	}
	
	protected void deserializeContents( DataInputStream input, int packetLength ) throws IOException
	{
	}
	
	protected void serializeContents( DataOutputStream output ) throws IOException
	{

		output.writeUTF( email );
		// A value of -1 marks a missing number: only flag 0 is sent and the body is eight bytes
		// shorter; otherwise flag 1 and the long follow.
		if(phoneNumber != -1){
			output.writeByte( 1 );
			output.writeLong( phoneNumber );
		}else{
			output.writeByte( 0 );
		}
		output.writeLong( birthdate );
	}
}
