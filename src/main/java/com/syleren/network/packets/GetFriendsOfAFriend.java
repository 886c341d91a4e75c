/*
 * Requests the friend list of one given friend. The request is that friend's GUID bytes with no
 * length prefix. The reply is a short count of entries, each holding a friend GUID, a picture
 * GUID, a first name and a last name. Each entry is copied into a new LptFriend through its
 * setters.
 */
package com.syleren.network.packets;

import com.syleren.data.Guid;
import com.syleren.data.friend.LptFriend;
import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetFriendsOfAFriend extends NetworkPacket {
	
	Guid friendId;
	public LptFriend[] ffriends;
	public GetFriendsOfAFriend(Guid friendId) {

		super(NetworkPacketRegistry.PACKET_TYPE_GET_FRIENDS_OF_A_FRIEND);
		// A null ID fails when the packet is built rather than when it is sent.
		if (friendId == null) {
			throw new IllegalArgumentException("Friend ID is required");
		}
		this.friendId = friendId;
	}

	public void deserializeContents(DataInputStream in, int size) throws IOException {
        int ffriendSize = in.readShort();
        
        ffriends = new LptFriend[ffriendSize];
        for (int i = 0; i < ffriendSize; i++) {
        	Guid friendId= Guid.parseFromStream(in);
        	Guid pictureId = Guid.parseFromStream(in);
        	String firstName = in.readUTF();
        	String lastName = in.readUTF();
        	ffriends[i] = new LptFriend();
        	ffriends[i].setFriendId(friendId);
        	ffriends[i].setPictureId(pictureId);
            ffriends[i].setFirstName(firstName);
        	ffriends[i].setLastName(lastName);
        }
	}

    public void serializeContents(DataOutputStream out) throws IOException {
    	if(this.friendId == null){
    		this.friendId = Guid.EMPTY;
    	}
    	// Writes the whole array from getBytes, with no length prefix before it.
    	out.write(this.friendId.getBytes(), 0, this.friendId.getBytes().length);

    }


}
