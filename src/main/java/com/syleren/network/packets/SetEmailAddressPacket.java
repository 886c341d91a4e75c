/*
 * Sends an email address plus a flag telling whether it is set during sign-up; the body is the
 * string followed by one boolean byte, and the reply body is not read.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SetEmailAddressPacket extends NetworkPacket
{
	public String email;
	public boolean duringSignUp;
	
	public SetEmailAddressPacket( String email, boolean duringSignUp )
	{
		super( NetworkPacketRegistry.PACKET_TYPE_SET_EMAIL );
		this.email = email;
		this.duringSignUp=duringSignUp;
	}
	
	public void deserializeContents( DataInputStream input, int packetLength ) throws IOException
	{
	}

	public void serializeContents( DataOutputStream output ) throws IOException
	{
		output.writeUTF( email );
		// The flag goes out after the string as 1 for true and 0 for false.
		output.writeBoolean(duringSignUp);
	}

}
