/*
 * Submits name, phone number, birthdate, password and email for a registration that is not yet
 * verified; serializeContents writes them, and deserializeContents reads a GUID from the reply
 * into unverifedUserGUID, which stays null until a reply has been read.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;
import com.syleren.network.NetworkUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RegistrationSubmitUnverifiedInfoPacket extends NetworkPacket
{
	private String firstName;
	private String lastName;
	private long phoneNumber;
	private long birthdate;
	private String password;
	private String emailAddress;
	
	public byte[] unverifedUserGUID;
	
	public RegistrationSubmitUnverifiedInfoPacket( String firstName, String lastName, long phoneNumber, long birthDate, String password, String emailAddress )
	{
		super( NetworkPacketRegistry.PACKET_TYPE_SUBMIT_UNVERIFIED_REGISTRATION_INFO );
		this.firstName = firstName;
		this.lastName = lastName;
		this.phoneNumber = phoneNumber;
		this.birthdate = birthDate;
		this.password = password;
		this.emailAddress = emailAddress;
	}
	
	public void deserializeContents( DataInputStream input, int packetLength ) throws IOException
	{
		// NetworkUtils.readGUID decides how many reply bytes are consumed, and nothing else is
		// read from the reply here.
		unverifedUserGUID = NetworkUtils.readGUID( input );
	}

	public void serializeContents( DataOutputStream output ) throws IOException
	{
		output.writeUTF( firstName );
		output.writeUTF( lastName );
		// Phone number and birthdate go out as eight-byte longs between the name strings and the
		// password.
		output.writeLong( phoneNumber );
		output.writeLong( birthdate );
		output.writeUTF( password );
		output.writeUTF( emailAddress );
	}
	
}
