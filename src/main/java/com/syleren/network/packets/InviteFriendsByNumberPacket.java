/*
 * Sends phone numbers as an invite request and reads back one result per number. The constructor
 * requires a non-null, non-empty array. serializeContents writes a short count and each number as
 * a UTF string. deserializeContents stores the echoed numbers in phoneNumbers beside responseCodes
 * and leaves the outgoing numbers array untouched.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class InviteFriendsByNumberPacket extends NetworkPacket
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
	public String[] phoneNumbers;
	
	String[] numbers;
	
	public InviteFriendsByNumberPacket(String[] numbers)
	{
		super(NetworkPacketRegistry.PACKET_TYPE_INVITE_BY_NUMBERS);
		
		if((numbers == null || numbers.length == 0))
		{
			throw new IllegalArgumentException("variables should be paired");
		}
		
		
		this.numbers = numbers;
	}
	
	@Override
	public void deserializeContents(DataInputStream in, int responseSize)
			throws IOException {
		
		
		// The reply count is independent of numbers.length, so loops over the results should be
		// sized by phoneNumbers or responseCodes, which always share this length.
		int size = in.readShort();
		phoneNumbers = new String[size];
		responseCodes = new byte[size];
		for(int i=0;i<size;i++){
			phoneNumbers[i] = in.readUTF();
			responseCodes[i] = in.readByte();
		}
		
	}

	@Override
	public void serializeContents(DataOutputStream out) throws IOException {
		
	
		int size = numbers.length;		
		out.writeShort(size);
		
		for(int i=0;i<size;i++){
		out.writeUTF(numbers[i]);
		}
		
		
	}

}
