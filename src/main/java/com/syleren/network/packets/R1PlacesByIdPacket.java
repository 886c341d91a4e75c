/*
 * Requests places by id with packet type 14044 and decodes the reply. The request writes a short
 * count and each Guid's raw bytes, then a short count and each Facebook id as a long. The reply is
 * a short count followed by that many place records.
 */
package com.syleren.network.packets;

import com.syleren.data.Guid;
import com.syleren.data.places.R1PlaceItem;
import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class R1PlacesByIdPacket extends NetworkPacket {

    private Guid[] ids;
    /**
     * Empty by default, so the one-argument constructor sends a Facebook id count of 0.
     */
    public long[] facebookIds = new long[0];
    public R1PlaceItem[] items;
    
    public R1PlacesByIdPacket(Guid[] ids) {
        super(14044);
        this.ids = ids;
    }

    public R1PlacesByIdPacket(Guid[] ids, long[] facebookIds) {
        super(14044);
        this.ids = ids;
        this.facebookIds = facebookIds;
    }

    @Override
    public void deserializeContents(DataInputStream is, int packetBufferSize) throws IOException {
        short numItems = is.readShort();
        items = new R1PlaceItem[numItems];
        for (int i = 0; i < numItems; i++) {
            items[i] = R1PlaceItem.readFromStream(is);
        }
      }

      @Override
      public void serializeContents(DataOutputStream os) throws IOException {
        os.writeShort(ids.length);
        for (int i = 0; i < ids.length; i++) {
            os.write(ids[i].getBytes());
        }
        os.writeShort(facebookIds.length);
        for (int i = 0; i < facebookIds.length; i++) {
          os.writeLong(facebookIds[i]);
        }
      }

}
