/*
 * Asks the server for friends' alert settings, sending an empty request body. The reply is a short
 * count followed by that many pairs, each a friend GUID and an int distance.
 */
package com.syleren.network.packets;

import com.syleren.data.Guid;
import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *  A network packet used to get the current alert locations for friends.
 */
public class GetFriendsAlertPacket extends NetworkPacket {

    public static final int ALERT_OFF = 0;
    public static final int ALERT_BLOCK = 500;
    public static final int ALERT_NEIGHBORHOOD = 2000;
    public static final int ALERT_CITY = 10000;

    /**
     * Parallel to alertDistance: index i of both arrays describes the same friend.
     */
    public Guid[] alertFriendIds;
    public int[] alertDistance;

    public GetFriendsAlertPacket() {
        super(NetworkPacketRegistry.PACKET_TYPE_GET_FRIENDS_ALERT);
    }

    public void deserializeContents(DataInputStream in, int size) throws IOException {
        short numOfFriends = in.readShort();

        alertFriendIds = new Guid[numOfFriends];
        alertDistance = new int[numOfFriends];

        for (int i = 0; i < numOfFriends; i++) {
            alertFriendIds[i] = Guid.parseFromStream(in);
            // The distance is stored as read and is not mapped to one of the ALERT constants.
            alertDistance[i] = in.readInt();
        }
    }

    public void serializeContents(DataOutputStream out) throws IOException {
    }
}
