/*
 * Sets per-friend alert distances from two parallel arrays: serializeContents sends a short count,
 * then for each friend its Guid bytes followed by its distance as an int.
 */
package com.syleren.network.packets;

import com.syleren.data.Guid;
import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SetFriendsAlertPacket extends NetworkPacket
{
	Guid[] friends;
	int[] alertDistances;
	
	
	public SetFriendsAlertPacket( Guid[] friendList, int[] distances )
	{
		super( NetworkPacketRegistry.PACKET_TYPE_SET_FRIENDS_ALERT );
		friends = friendList;
		alertDistances = distances;
	}
	
	public void deserializeContents( DataInputStream input, int packetLength ) throws IOException
	{
	}

	public void serializeContents( DataOutputStream output ) throws IOException
	{
		int friendNum;
		// A null friends array sends count zero; otherwise alertDistances must be at least as long
		// as friends, or the loop throws ArrayIndexOutOfBoundsException.
		if ( friends != null )
			friendNum = friends.length;
		else
			friendNum = 0;
		
		output.writeShort( friendNum );
		for ( int i = 0; i < friendNum; i++ )
		{
			output.write( friends[i].getBytes(), 0, friends[i].getBytes().length );
			// Distance i pairs with friend i, so both arrays must share the same order.
			output.writeInt( alertDistances[i] );
		}
	}
}
