package com.syleren.network.packets.places;

import com.syleren.data.Guid;
import com.syleren.data.places.R2PlaceItem;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.NetworkPacketRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Places by id; the reply holds the places found.
 */
public class R2PlacesByIdPacket extends NetworkPacket {

    private Guid[] ids;
    public R2PlaceItem[] items;

    public R2PlacesByIdPacket(Guid[] ids) {
        super(NetworkPacketRegistry.PACKET_TYPE_R2_INTL_PLACES_BY_ID);
        this.ids = ids;
    }

    /**
     * Reply: short n + n R2PlaceItem.
     */
    @Override
    public void deserializeContents(DataInputStream is, int packetBufferSize) throws IOException {
        short numItems = is.readShort();
        items = new R2PlaceItem[numItems];
        for (int i = 0; i < numItems; i++) {
            items[i] = R2PlaceItem.readFromStream(is);
        }
    }

    /**
     * Request: short n + n Guid (16 bytes each), short 0 (count of Facebook place ids, always none).
     */
    @Override
    public void serializeContents(DataOutputStream os) throws IOException {
        os.writeShort(ids.length);
        for (int i = 0; i < ids.length; i++) {
            os.write(ids[i].getBytes());
        }
        os.writeShort(0);
    }

}
