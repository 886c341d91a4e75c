/*
 * Builds an invite request from an array of friend Guids and reads back the outcome for each
 * friend. The constructor rejects a null or empty array. serializeContents writes a short count
 * followed by each Guid's raw bytes. deserializeContents replaces friendIds with the server's list
 * and fills responseCodes in step, so friendIds[i] and responseCodes[i] describe the same friend.
 */
package com.syleren.network.packets;

import com.syleren.data.Guid;
import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class InviteFriendByIDPacket extends NetworkPacket
{
	
	public static final byte RESPONSE_CODE_SENT_TO_PHONE_NUMBER = 1;
	public static final byte RESPONSE_CODE_SENT_TO_USER = 2;
	public static final byte RESPONSE_CODE_FRIENDSHIP_APPROVED = 3;
	public static final byte RESPONSE_CODE_ERROR = 4;
	public static final byte RESPONSE_CODE_TOO_MANY_FRIENDS = 5;
	public static final byte RESPONSE_CODE_FRIEND_HAS_TOO_MANY_FRIENDS = 6;
	public static final byte RESPONSE_CODE_UNSUPPORTED_CARRIER = 7;
	public static final byte RESPONSE_CODE_FRIEND_REQUEST_SENT_RECENTLY = 8;
	public byte[] responseCodes;
	public static final byte RESPONSE_CODE_ALREADY_FRIEND = 0;
	
	Guid[] friendIds;
	
	public InviteFriendByIDPacket(Guid[] friendIds)
	{
		super(NetworkPacketRegistry.PACKET_TYPE_INVITE_BY_IDS);
		
		if(friendIds == null || friendIds.length == 0)
		{
			throw new IllegalArgumentException("friends id can not be null");
		}
		
		this.friendIds = friendIds;
	}
	
	
	@Override
	public void deserializeContents(DataInputStream in, int responseSize)
			throws IOException {
		
		// readShort sign-extends, so a count above 32767 arrives negative and the array allocation
		// below throws NegativeArraySizeException.
		int size = in.readShort();
		
		// each entry is a friend id followed by its response code
		friendIds = new Guid[size];
		responseCodes = new byte[size];
		for(int i=0;i<size;i++)
		{
			friendIds[i] = Guid.parseFromStream(in);
			responseCodes[i] = in.readByte();
		}
		
	}

	@Override
	public void serializeContents(DataOutputStream out) throws IOException {

		int size = this.friendIds.length;
		// writeShort keeps only the low 16 bits of the length, so 70000 ids would be announced as
		// 4464.
		out.writeShort(size);
		for(int i=0;i<size;i++)
		{
			out.write(this.friendIds[i].getBytes(), 0,
					this.friendIds[i].getBytes().length);
		}
		
	}

	
}
