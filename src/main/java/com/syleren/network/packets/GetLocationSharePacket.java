/*
 * Fetches location sharing settings while sending the client's cached blocked-list hash. The
 * request is that hash with a short length prefix. The reply is a state byte, the server's hash of
 * the blocked list as a small byte array, and a short count of blocked friend GUIDs read as raw
 * byte arrays.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;
import com.syleren.network.NetworkUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A network packet used to request a user's location sharing settings.
 */
public class GetLocationSharePacket extends NetworkPacket {

    public byte locationSharingState;
    public byte[] hashOfBlockedFriendList;
    public byte[][] blockedFriendList;
    public byte[] blockedListHash;

    public GetLocationSharePacket(byte[] blockedListHash) {
        super(NetworkPacketRegistry.PACKET_TYPE_GET_LOCATION_SHARING);

        this.blockedListHash = blockedListHash;
    }

    public void deserializeContents(DataInputStream in, int size) throws IOException {
        locationSharingState = in.readByte();

        hashOfBlockedFriendList = NetworkUtils.readSmallByteArray(in);

        short blockListSize = in.readShort();
        // A negative count makes this allocation throw NegativeArraySizeException.
        blockedFriendList = new byte[blockListSize][];

        for (int i = 0; i < blockedFriendList.length; i++) {
            blockedFriendList[i] = NetworkUtils.readGUID(in);
        }
    }

    public void serializeContents(DataOutputStream out) throws IOException {
        // A null hash is sent the same as an empty one, as a zero length with no bytes. A 20-byte
        // hash gives a request of 2 + 20 = 22 bytes.
        int length = (blockedListHash == null) ? 0 : blockedListHash.length;

        out.writeShort(length);
        if (length > 0) {
            out.write(blockedListHash, 0, blockedListHash.length);
        }
    }
}
