package com.syleren.network.packets.friends;

import com.syleren.data.Guid;
import com.syleren.data.QualifiedCoordinate;
import com.syleren.data.friend.R1FriendPlacesContainer;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.NetworkPacketRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks for the places the given friends visit most. Request: short n, n x Guid friend id,
 * QualifiedCoordinate (int lat, int lon, int uncertainty) of the user. Reply: short n, n x
 * R1FriendPlacesContainer (Guid friend id, short k, k x R1FriendPlace).
 */
public class GetFriendsFrequentlyVisitedPlacesPacket extends NetworkPacket
{
	public Guid[] friendIds;
	public R1FriendPlacesContainer[] friendContainers;

	private QualifiedCoordinate myCoordinates;

	public GetFriendsFrequentlyVisitedPlacesPacket(Guid[] friendIds, QualifiedCoordinate myCoordinates)
	{
		super(NetworkPacketRegistry.PACKET_TYPE_FRIENDS_FREQUENTLY_VISITED_PLACES);
		this.friendIds = friendIds;
		this.myCoordinates = myCoordinates;
	}

	@Override
	public void serializeContents(DataOutputStream out) throws IOException
	{
		out.writeShort(friendIds.length);
		for (int i = 0; i < friendIds.length; i++)
		{
			out.write(friendIds[i].getBytes(), 0, friendIds[i].getBytes().length);
		}
		myCoordinates.writeQualifiedCoordinateToStream(out);
	}

	@Override
	public void deserializeContents(DataInputStream in, int responseSize) throws IOException
	{
		// friendIds keeps the request's ids, so listeners can match the reply to their friend.
		int size = in.readShort();
		friendContainers = new R1FriendPlacesContainer[size];
		for (int i = 0; i < size; i++)
		{
			friendContainers[i] = R1FriendPlacesContainer.readFromStream(in);
		}
	}
}
