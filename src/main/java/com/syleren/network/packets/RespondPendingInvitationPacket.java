/*
 * Accepts or declines a pending friend invitation: the constructor requires a friend Guid,
 * serializeContents sends its bytes plus the accept flag, and deserializeContents stores the
 * one-byte outcome in responseStatus for comparison with the RESPONSE_ constants.
 */
package com.syleren.network.packets;

import com.syleren.data.Guid;
import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RespondPendingInvitationPacket extends NetworkPacket
{
	public static final byte RESPONSE_SUCCESS=0;
	public static final byte RESPONSE_GENERAL_ERROR=2;
	public static final byte RESPONSE_FAILED_YOU_HAVE_TOO_MANY_FRIENDS=3;
	public static final byte RESPONSE_FAILED_FRIENDS_HAVE_TOO_MANY_FRIENDS=4;
	
	private Guid friendId;
	private boolean acceptInvitation;
	public byte responseStatus; 
	
	public RespondPendingInvitationPacket(Guid friendId,boolean acceptInvitation)
	{
		super(NetworkPacketRegistry.PACKET_TYPE_RESPOND_PENDING_INVITATION);
		// The check runs after super(), so a null friendId throws IllegalArgumentException and no
		// packet is returned.
		if(friendId==null)
			throw new IllegalArgumentException("Friend ID is required!");
		
		this.friendId=friendId;
		this.acceptInvitation=acceptInvitation;
	}
	
	public void deserializeContents(DataInputStream input,int packetLength) throws IOException
	{
	 this.responseStatus=input.readByte();
	}
	
	public void serializeContents(DataOutputStream output) throws IOException
	{

		// The Guid bytes are written without a length, followed by one boolean byte, 1 to accept
		// and 0 to decline.
		output.write( friendId.getBytes(), 0, friendId.getBytes().length );
		output.writeBoolean(acceptInvitation);
	}
	
	public Guid getInvitationFriendId()
	{
		return friendId;
	}
	
	public Boolean getShareStatus()
	{
		// Returns one of the two cached Boolean instances rather than allocating a new one.
		return acceptInvitation?Boolean.TRUE:Boolean.FALSE;
	}
}
