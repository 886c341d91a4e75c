/*
 * Carries the full registration form plus encrypted SMS data, a client key and a server challenge
 * code; the constructor stores every value and serializeContents writes them in a fixed order,
 * while nothing is read from the reply body.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RegistrationAndroidSubmitInfoPacket extends NetworkPacket
{
	private String firstName;
	private String lastName;
	private long phoneNumber;
	private long birthdate;
	private String password;
	private String emailAddress;
	public String encryptedSMSData;
	private String clientKey;
	private String serverChallengeCode;
	
	public RegistrationAndroidSubmitInfoPacket( String firstName, String lastName, long phoneNumber, long birthDate, String password, String emailAddress, 
			String encryptedSMSData, String clientKey, String serverChallengeCode )
	{
		super( NetworkPacketRegistry.PACKET_TYPE_SUBMIT_REGISTRATION_INFO );
		this.firstName = firstName;
		this.lastName = lastName;
		this.phoneNumber = phoneNumber;
		this.birthdate = birthDate;
		this.password = password;
		this.emailAddress = emailAddress;
		this.encryptedSMSData = encryptedSMSData;
		this.clientKey = clientKey;
		this.serverChallengeCode = serverChallengeCode;
	}
	
	public void deserializeContents( DataInputStream input, int packetLength ) throws IOException
	{

	}

	public void serializeContents( DataOutputStream output ) throws IOException
	{

		
		// Each writeUTF string goes out as a two-byte length plus modified UTF-8, so a null string
		// throws NullPointerException and one over 65535 encoded bytes throws
		// UTFDataFormatException.
		output.writeUTF( firstName );
		output.writeUTF( lastName );
		output.writeLong( phoneNumber );
		output.writeLong( birthdate );
		output.writeUTF( password );
		// On the wire encryptedSMSData comes before emailAddress, the reverse of the constructor,
		// so the reader must follow this order.
		output.writeUTF( encryptedSMSData );
		output.writeUTF( emailAddress );
		output.writeUTF( clientKey );
		output.writeUTF( serverChallengeCode );
	}
	
}
