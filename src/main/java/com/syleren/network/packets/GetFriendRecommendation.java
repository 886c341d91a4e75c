/*
 * Requests friend recommendations and decodes the reply. The request carries only the result limit
 * as a short. The reply is a small byte array hash followed by a short count of records. Each
 * record holds a friend GUID, a picture GUID, first and last names as modified UTF-8, and a
 * short-counted list of GUIDs of friends in common. The public fields stay null until
 * deserializeContents has read a reply.
 */
package com.syleren.network.packets;

import com.syleren.data.FriendRecommendation;
import com.syleren.data.Guid;
import com.syleren.network.NetworkPacket;
import com.syleren.network.NetworkUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetFriendRecommendation extends NetworkPacket {

    short maxResult;
    public byte[] friendRecommendationCacheHash;
    public FriendRecommendation[] friendRecommendations;
    
    public GetFriendRecommendation(short maxResult) {
        super(NetworkPacketRegistry.PACKET_TYPE_GET_FRIENDS_OF_ALL_FRIENDS);
        this.maxResult = maxResult;
    }

    public void deserializeContents(DataInputStream in, int size) throws IOException {
        this.friendRecommendationCacheHash = NetworkUtils.readSmallByteArray(in);
        
        // The count is read as a signed short, so a negative value from the stream makes the array
        // allocation throw NegativeArraySizeException.
        int ffriendSize = in.readShort();
        friendRecommendations = new FriendRecommendation[ffriendSize];
        for (int i = 0; i < ffriendSize; i++) {
            Guid friendId = Guid.parseFromStream(in);
            Guid pictureId = Guid.parseFromStream(in);
            String firstName = in.readUTF();
            String lastName = in.readUTF();
            friendRecommendations[i] = new FriendRecommendation(friendId,firstName,lastName);
            // The picture ID is set after construction because the constructor used here takes
            // only the ID and the two names.
            friendRecommendations[i].pictureID = pictureId;
            
            int ffriendCommonSize = in.readShort();
            friendRecommendations[i].friendsInCommon = new Guid[ffriendCommonSize];
            for (int j = 0; j < ffriendCommonSize; j++) {
                Guid commonFriendID = Guid.parseFromStream(in);
                friendRecommendations[i].friendsInCommon[j] = commonFriendID;
            }
        }
    }

    public void serializeContents(DataOutputStream out) throws IOException {
        out.writeShort(this.maxResult);
    }

}
