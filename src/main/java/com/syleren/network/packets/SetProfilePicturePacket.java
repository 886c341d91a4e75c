/*
 * Uploads a profile picture with its rotation: the body is the rotation as a short, the image
 * length as an int, then the image bytes, and a GUID read from the reply goes into pictureID.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;
import com.syleren.network.NetworkUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SetProfilePicturePacket extends NetworkPacket
{
	public byte[] pictureID;
	public byte[] imageBytes;
	public short rotation;
	
	public SetProfilePicturePacket( byte[] image, short rot)
	{
		super( NetworkPacketRegistry.PACKET_TYPE_SET_PROFILE_PICTURE );
		this.imageBytes = image;
		this.rotation= rot;
	}

	public void deserializeContents( DataInputStream input, int packetLength ) throws IOException
	{		
		// NetworkUtils.readGUID decides how many reply bytes are read; pictureID stays null until
		// then.
		pictureID = NetworkUtils.readGUID( input );
	}

	public void serializeContents( DataOutputStream output ) throws IOException
	{
		output.writeShort(rotation);
		// A null imageBytes throws NullPointerException here, after the rotation has already been
		// written.
		output.writeInt( imageBytes.length );
		output.write( imageBytes );
	}
}
