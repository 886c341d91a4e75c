/*
 * Requests public profiles for an array of user Guids, sent as a short count followed by the raw
 * bytes of each Guid. Each PublicProfile read from the reply is appended to profiles.
 */
package com.syleren.network.packets.deals;

import com.syleren.data.Guid;
import com.syleren.data.deal.PublicProfile;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.NetworkPacketRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GetPublicProfilePacket extends NetworkPacket {

	protected Guid[] mUserIds;

	public ArrayList<PublicProfile> profiles;

	public GetPublicProfilePacket(Guid[] userIds) {
		super(NetworkPacketRegistry.PACKET_TYPE_GET_PUBLIC_PROFILE);
		this.profiles = new ArrayList<PublicProfile>();
		this.mUserIds = userIds;
	}

	@Override
	protected void deserializeContents(DataInputStream stream, int length) throws IOException {
		short size = stream.readShort();
		// profiles is not cleared first, so deserializing twice into one object keeps the profiles
		// from both replies.
		for (int i = 0; i < size; i++) {
			profiles.add(PublicProfile.readFromStream(stream));
		}
	}

	@Override
	protected void serializeContents(DataOutputStream stream) throws IOException {
		// A null array produces an empty body, with no count at all rather than a zero count.
		if (mUserIds != null) {
			stream.writeShort(mUserIds.length);
			for (int i = 0; i < mUserIds.length; i++) {
				stream.write(mUserIds[i].getBytes(), 0, mUserIds[i].getBytes().length);
			}
		}
	}

}
