/*
 * Sends a first and last name; the body is the two strings in that order, each as a two-byte
 * length plus modified UTF-8, and the reply body is not read.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SetBasicProfilePacket extends NetworkPacket
{
	public String firstName;
	public String lastName;
	
	public SetBasicProfilePacket( String firstName, String lastName )
	{
		super( NetworkPacketRegistry.PACKET_TYPE_SET_BASIC_PROFILE );
		this.firstName = firstName;
		this.lastName = lastName;
	}
	
	public void deserializeContents( DataInputStream input, int packetLength ) throws IOException
	{
	}

	public void serializeContents( DataOutputStream output ) throws IOException
	{
		
		
		// A null name throws NullPointerException from writeUTF.
		output.writeUTF( firstName );
		output.writeUTF( lastName );
	}

}
