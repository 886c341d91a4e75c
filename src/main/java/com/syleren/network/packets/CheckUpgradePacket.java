/*
 * Asks whether a client upgrade is needed. The request sends the cached hash and timestamp. The
 * reply returns a fresh hash and timestamp, an UPGRADE_ status byte, and title, body and URL
 * strings.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CheckUpgradePacket extends NetworkPacket
{
    public final static byte UPGRADE_NONE=0,
                            UPGRADE_SUGGESTED=1,
                            UPGRADE_REQUIRED=2;

    public String messageTitle, messageBody, upgradeURL;
    public byte upgradeStatus;
    public byte[] hash;
    public long timeStamp;

    public CheckUpgradePacket(byte[] hash, long timeStamp)
    {
        super(NetworkPacketRegistry.PACKET_TYPE_CHECK_UPGRADE);
        this.hash=hash;
        this.timeStamp=timeStamp;
    }

    @Override
    public void deserializeContents(DataInputStream din, int responseSize)
            throws IOException
    {
        // The hash arrives as a signed-short count followed by that many bytes, and it replaces
        // the request's hash and timestamp. readFully throws EOFException if the stream ends
        // early.
        short arrayLength=din.readShort();
        this.hash=new byte[arrayLength];
        din.readFully(this.hash);
        this.timeStamp=din.readLong();
        upgradeStatus=din.readByte();
        messageTitle=din.readUTF();
        messageBody=din.readUTF();
        upgradeURL=din.readUTF();
    }

    @Override
    public void serializeContents(DataOutputStream dout) throws IOException
    {
        // Null and empty both go out as a count of 0 with no bytes, so the server cannot tell them
        // apart. A 20-byte hash, for example, goes out as short 20 and then the 20 bytes.
        if (hash ==null||hash.length==0){
            dout.writeShort(0);
        }else{
            dout.writeShort(hash.length);
            dout.write(hash, 0, hash.length);
        }
        dout.writeLong(timeStamp);
    }

}
