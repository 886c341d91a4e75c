/*
 * Asks whether there are new friend recommendations compared with a cached hash. The request is
 * the hash with a short length prefix, followed by the result limit. The reply is one boolean.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HasNewFriendRecommendation extends NetworkPacket {

    short maxResults;

    byte[] lastCacheHash;

    public boolean hasNewRecommendations;

    public HasNewFriendRecommendation(byte[] friendRecommendationCacheHash, short maxResult) {
        super(NetworkPacketRegistry.PACKET_TYPE_HAS_NEW_FRIEND_RECOMMENDATION);
        this.lastCacheHash = friendRecommendationCacheHash;
        this.maxResults = maxResult;
    }

    public void deserializeContents(DataInputStream in, int size) throws IOException {
        hasNewRecommendations = in.readBoolean();
    }

    public void serializeContents(DataOutputStream out) throws IOException {
        // A null hash is sent as a zero length with no bytes, so with no cached hash the body is
        // four bytes: the zero length, then maxResults.
        if (lastCacheHash == null) {
            out.writeShort(0);
        } else {
            out.writeShort(lastCacheHash.length);
            out.write(lastCacheHash);
        }

        out.writeShort(maxResults);
    }

}
