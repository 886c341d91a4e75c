/*
 * Requests the mutual friends shared with one friend. The request is that friend's GUID bytes with
 * no length prefix. The reply is a short count followed by that many GUIDs, each wrapped in a
 * Guid.
 */
package com.syleren.network.packets;

import com.syleren.data.Guid;
import com.syleren.network.NetworkPacket;
import com.syleren.network.NetworkUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetMutalFriends extends NetworkPacket {
	
	Guid friendId;
	public Guid[] mutalFriends;
	public GetMutalFriends(Guid friendId) {

		super(NetworkPacketRegistry.PACKET_TYPE_GET_MUTAL_FRIENDS);
		// Refuses both a null and an empty GUID when the packet is built, before anything is sent.
		if (friendId == null || friendId.isEmpty()) {
			throw new IllegalArgumentException("Friend ID is required");
		}
		this.friendId = friendId;
	}

	public void deserializeContents(DataInputStream in, int size) throws IOException {
        int ffriendSize = in.readShort();
        mutalFriends = new Guid[ffriendSize];
        for (int i = 0; i < ffriendSize; i++) {
    		byte[] friendID = NetworkUtils.readGUID(in);
    		mutalFriends[i] = new Guid(friendID);
        }
	}

    public void serializeContents(DataOutputStream out) throws IOException {
    	out.write(this.friendId.getBytes(), 0, this.friendId.getBytes().length);

    }


}
