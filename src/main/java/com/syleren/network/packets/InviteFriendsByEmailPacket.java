/*
 * Sends a list of e-mail addresses as an invite request and collects one reply per address. The
 * outgoing addresses stay in emails. deserializeContents fills emailAddressResponses and
 * responseCodes as parallel arrays, so the address the server echoes at index i goes with the code
 * at i, which is matched against the RESPONSE_CODE constants.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class InviteFriendsByEmailPacket extends NetworkPacket
{

	public static final byte RESPONSE_CODE_INVITE_SENT = 1;
	public static final byte RESPONSE_CODE_FRIEND_REQUEST_SENT = 2;
	public static final byte RESPONSE_CODE_FRIENDSHIP_APPROVED = 3;
	public static final byte RESPONSE_CODE_ERROR = 4;
	public static final byte RESPONSE_CODE_TOO_MANY_FRIENDS = 5;
	public static final byte RESPONSE_CODE_FRIENDS_HAVE_TOO_MANY_FRIENDS = 6;
	public static final byte RESPONSE_CODE_UNSUPPORTED_CARRIER = 7;
	public static final byte RESPONSE_CODE_ALREADY_FRIEND = 0;

	public byte[] responseCodes;
	public String[] emailAddressResponses;
	
	String[] emails;
	
	public InviteFriendsByEmailPacket(String[] emails)
	{
		super(NetworkPacketRegistry.PACKET_TYPE_INVITE_BY_EMAIL);
		
		if(emails == null || emails.length == 0)
		{
			throw new IllegalArgumentException("emails must have length > 0");
		}
		
		this.emails = emails;
	}
	
	@Override
	public void deserializeContents(DataInputStream in, int responseSize)
			throws IOException
	{
		int size = in.readShort();
		
		emailAddressResponses = new String[size];
		responseCodes = new byte[size];
		for(int i=0;i<size;i++){
			// Each reply entry is a writeUTF string (a two-byte length, then modified UTF-8)
			// followed immediately by one code byte; reading them in any other order would
			// misalign every later entry.
			emailAddressResponses[i] = in.readUTF();
			responseCodes[i] = in.readByte();
		}
		
		
	}

	@Override
	public void serializeContents(DataOutputStream out) throws IOException
	{
		int size = emails.length;
		out.writeShort(size);
		for(int i=0;i<size;i++){
			out.writeUTF(emails[i]);
		}
		
		
	}

}
