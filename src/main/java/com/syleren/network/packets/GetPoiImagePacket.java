/*
 * Requests images for one point of interest. The request is the max width, max height and max
 * result count, each written as a short, followed by the raw POI GUID bytes. The reply is a short
 * count of image byte arrays.
 */
package com.syleren.network.packets;

import com.syleren.data.Guid;
import com.syleren.network.NetworkPacket;
import com.syleren.network.NetworkUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetPoiImagePacket extends NetworkPacket {

    public byte[][] pictures;
    protected byte mode;

    public int maxWidth;
    public int maxHeight;
    public int maxResult;
    public Guid poiId;

    public GetPoiImagePacket(int newMaxWidth, int newMaxHeight, int newMaxResult, Guid newPoiID) {
        super(NetworkPacketRegistry.PACKET_TYPE_GET_POI_IMAGES);
        maxWidth = newMaxWidth;
        maxHeight = newMaxHeight;
        maxResult = newMaxResult;
        poiId = newPoiID;
    }

    public void deserializeContents(DataInputStream in, int size) throws IOException {
        short picSize = in.readShort();
        pictures = new byte[picSize][];

        for (int i = 0; i < picSize; i++) {
            pictures[i] = NetworkUtils.readImageData(in);
        }
    }

    public void serializeContents(DataOutputStream out) throws IOException {
        // writeShort keeps only the low 16 bits of each int, so a width of 70000 is sent as 4464.
        out.writeShort(maxWidth);
        out.writeShort(maxHeight);
        out.writeShort(maxResult);
        out.write(poiId.getBytes(), 0, poiId.getBytes().length);
    }
}
