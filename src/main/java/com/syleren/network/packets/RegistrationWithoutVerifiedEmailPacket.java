/*
 * Registers an account in one request without a verified email: serializeContents writes the
 * email, password, names, phone number and birthdate, and deserializeContents reads back a single
 * int result code.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RegistrationWithoutVerifiedEmailPacket extends NetworkPacket
{
	public static int SUCCESS = 0;
	
	/**
	 * The failure codes are distinct bits, so a result can be tested with &; for example 5 matches
	 * both EMAIL_ALREADY_IN_USE and MOBILE_ALREADY_IN_USE, while SUCCESS is 0 with no bit set.
	 */
	public static int EMAIL_ALREADY_IN_USE = 1;
	public static int EMAIL_INVALID = 1 << 1;
	public static int MOBILE_ALREADY_IN_USE = 1 << 2;
	public static int MOBILE_INVALID = 1 << 3;
	public static int TOO_YOUNG = 1 << 4;
	
	public static int UH_OH = 1 << 5;
	
	public int registrationResponseCode;
	private String email;
	private String password;
	private String firstName;
	private String lastName;
	private String phoneNumber;
	private long birthdate;
	
	public RegistrationWithoutVerifiedEmailPacket( String email, String password, String firstName, String lastName, String phoneNumber, long birthDate )
	{
		super( NetworkPacketRegistry.PACKET_TYPE_REGISTRATION_WITHOUT_VERIFIED_EMAIL );
		this.email = email;
		this.password = password;
		this.firstName = firstName;
		this.lastName = lastName;
		this.phoneNumber = phoneNumber;
		this.birthdate = birthDate;
	}
	
	public void deserializeContents( DataInputStream input, int packetLength ) throws IOException
	{
		registrationResponseCode = input.readInt();
	}

	public void serializeContents( DataOutputStream output ) throws IOException
	{
		output.writeUTF( email );
		output.writeUTF( password );
		output.writeUTF( firstName );
		output.writeUTF( lastName );
		// Unlike the other registration packets here, the phone number is a string sent with
		// writeUTF, not an eight-byte long.
		output.writeUTF( phoneNumber );
		output.writeLong( birthdate );
	}
	
}
