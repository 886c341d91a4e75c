package com.syleren.network.packets.friends;

import com.syleren.data.Guid;
import com.syleren.data.QualifiedCoordinate;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.NetworkPacketRegistry;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Answers a friend's ping by sharing the user's location. Request: Guid friend id,
 * QualifiedCoordinate (int lat, int lon, int uncertainty). Reply: empty payload.
 */
public class PongPacket extends NetworkPacket
{
	private Guid friendId;
	private QualifiedCoordinate myLocation;

	public PongPacket(Guid friendId, QualifiedCoordinate myLocation)
	{
		super(NetworkPacketRegistry.PACKET_TYPE_PONG_PACKET);
		this.friendId = friendId;
		this.myLocation = myLocation;
	}

	@Override
	public void serializeContents(DataOutputStream out) throws IOException
	{
		out.write(friendId.getBytes(), 0, friendId.getBytes().length);
		myLocation.writeQualifiedCoordinateToStream(out);
	}
}
