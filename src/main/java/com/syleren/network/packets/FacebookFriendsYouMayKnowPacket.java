/*
 * Requests friend suggestions. The request carries a result limit as a short, and the reply is a
 * count followed by that many recommendation records.
 */
package com.syleren.network.packets;

import com.syleren.data.FacebookFriendRecommendation;
import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FacebookFriendsYouMayKnowPacket extends NetworkPacket {

	private short maxResults;
	
	public FacebookFriendRecommendation[] friendRecommendations;
	
	public FacebookFriendsYouMayKnowPacket(short maxResults) {
		super(NetworkPacketRegistry.PACKET_TYPE_FACEBOOK_FYMK);
		this.maxResults = maxResults;
		
	}

	@Override
	public void serializeContents(DataOutputStream dout) throws IOException {
		dout.writeShort(this.maxResults);
	}

	@Override
	public void deserializeContents(DataInputStream din,
			int contentLengthInBytes) throws IOException {
		// The count is a signed short, so values up to 32767 fit, and zero gives an empty array.
		// Each record is read in turn from the shared stream.
		int recosize = din.readShort();
		friendRecommendations = new FacebookFriendRecommendation[recosize];
		for (int i=0;i<friendRecommendations.length;i++){
			friendRecommendations[i] = FacebookFriendRecommendation.readFromStream(din);
		}
	}

}
