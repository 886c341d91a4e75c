package com.syleren.network.packets.friends;

import com.syleren.data.Guid;
import com.syleren.data.QualifiedCoordinate;
import com.syleren.data.friend.PingResponseInfo;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.NetworkPacketRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Pings friends with a message and the sender's location. Request: short n, n x Guid friend id,
 * QualifiedCoordinate (int lat, int lon, int uncertainty; 0, 0, 0 when no location), UTF message.
 * Reply: short n, n x PingResponseInfo (Guid friend id, byte status 0 = ok, UTF error).
 */
public class PingsPacket extends NetworkPacket
{
	public PingResponseInfo[] PingResponses;

	private Guid[] friendIds;
	private QualifiedCoordinate myLocation;
	private String message;

	public PingsPacket(Guid[] friendIds, QualifiedCoordinate myLocation, String message)
	{
		super(NetworkPacketRegistry.PACKET_TYPE_PING_ALL_PACKET);
		this.friendIds = friendIds;
		this.myLocation = myLocation;
		this.message = message;
	}

	@Override
	public void serializeContents(DataOutputStream out) throws IOException
	{
		out.writeShort(friendIds.length);
		for (int i = 0; i < friendIds.length; i++)
		{
			out.write(friendIds[i].getBytes(), 0, friendIds[i].getBytes().length);
		}
		// Without a location the coordinate is sent as 0, 0, 0, as a check-in does.
		QualifiedCoordinate location = myLocation;
		if (location == null)
		{
			location = new QualifiedCoordinate(0, 0, 0);
		}
		location.writeQualifiedCoordinateToStream(out);
		out.writeUTF(message);
	}

	@Override
	public void deserializeContents(DataInputStream in, int responseSize) throws IOException
	{
		int size = in.readShort();
		PingResponses = new PingResponseInfo[size];
		for (int i = 0; i < size; i++)
		{
			PingResponses[i] = PingResponseInfo.readFromStream(in);
		}
	}
}
