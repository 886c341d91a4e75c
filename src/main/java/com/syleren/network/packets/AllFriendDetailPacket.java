/*
 * Fetches the full friend detail set in one round trip. The request sends the client's known hash
 * and two timestamps. The reply has three sections that must be read strictly in order: a new hash
 * and the friend list, then a new share time and the check-in list, then a new location time and
 * the location list. Each list comes after its count, and the new hash and times are exposed next
 * to the lists.
 */
package com.syleren.network.packets;

import com.syleren.data.friend.LptCheckinInfo;
import com.syleren.data.friend.LptFriend;
import com.syleren.data.friend.LptLocationInfo;
import com.syleren.network.NetworkPacket;
import com.syleren.network.NetworkUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AllFriendDetailPacket extends NetworkPacket
{
    /**
     * These three fields hold the values the client already has; they are only sent and are never
     * overwritten by the reply.
     */
    protected byte[] oldHash;

    protected long lastShareTime;

    protected long latestLocTime;

    public byte[] newHash;

    public LptFriend[] friends;

    public long newShareTime;

    public LptCheckinInfo[] checkinInfos;

    public long newLocTime;

    public LptLocationInfo[] locationInfos;

    public AllFriendDetailPacket(byte[] hash, long lastShareTime,
            long latestLocTime)
    {
        super(NetworkPacketRegistry.PACKET_TYPE_ALL_FRIEND_DETAIL_2);
        this.oldHash = hash;
        this.lastShareTime = lastShareTime;
        this.latestLocTime = latestLocTime;
    }

    @Override
    protected void deserializeContents(DataInputStream din,
            int contentLengthInBytes) throws IOException
    {
        newHash = NetworkUtils.readSmallByteArray(din);
        // Counts are signed shorts, so a list holds at most 32767 entries. A count of 0 gives an
        // empty array rather than null.
        int arraySize = din.readShort();
        int i = 0;
        this.friends = new LptFriend[arraySize];
        // All three sections share one stream, so each readFromStream call must use up its whole
        // record before the next field is read.
        for (i = 0; i < arraySize; i++)
        {
            this.friends[i] = LptFriend.readFromStream(din);
        }

        this.newShareTime = din.readLong();
        arraySize = din.readShort();
        checkinInfos = new LptCheckinInfo[arraySize];
        for (i = 0; i < arraySize; i++)
        {
            this.checkinInfos[i] = LptCheckinInfo.readFromStream(din);
        }

        this.newLocTime = din.readLong();
        arraySize = din.readShort();
        locationInfos = new LptLocationInfo[arraySize];
        for (i = 0; i < arraySize; i++)
        {
            this.locationInfos[i] = LptLocationInfo.readFromStream(din);
        }
    }

    @Override
    protected void serializeContents(DataOutputStream dout) throws IOException
    {
        // The hash goes out with a size prefix written by NetworkUtils, followed by lastShareTime
        // and latestLocTime as 8-byte longs.
        NetworkUtils.writeByteArrayAndSize(oldHash, dout);
        dout.writeLong(this.lastShareTime);
        dout.writeLong(this.latestLocTime);
    }

}
