/*
 * Asks the server to start SMS verification for a phone number. The number is sent as an
 * eight-byte long and clientSecretKey as a writeUTF string; the reply carries a wait time in
 * seconds and a challenge code.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RegistrationAndroidRequestSMS extends NetworkPacket
{

	private long phoneNumber;
	private String clientSecretKey;
	
	public byte maxWaitSeconds;
	public String challengeCode;
	
	
	public RegistrationAndroidRequestSMS(long phoneNumber, String clientSecretKey)
	{
		super(NetworkPacketRegistry.PACKET_TYPE_REQUEST_ANDROID_SMS_VERIFICATION);
		
		this.phoneNumber = phoneNumber;
		this.clientSecretKey = clientSecretKey;
	}
	
	@Override
	public void deserializeContents(DataInputStream in, int responseSize)
			throws IOException {
		// readByte is signed, so maxWaitSeconds holds -128 to 127, and a server value above 127
		// would appear negative here.
		maxWaitSeconds = in.readByte();
		challengeCode = in.readUTF();
		
		
	}

	@Override
	public void serializeContents(DataOutputStream out) throws IOException {
		out.writeLong(phoneNumber);
		out.writeUTF(clientSecretKey);
	}

}
