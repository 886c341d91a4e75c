package com.syleren.network.packets.places;

import com.syleren.data.QualifiedCoordinate;
import com.syleren.data.places.R1SearchLocation;
import com.syleren.data.places.R2PlaceItem;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.NetworkPacketRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Places around a coordinate; an empty what asks for nearby places, anything else is a search for
 * what near where. The reply holds popular, nearby and private places and suggested locations.
 */
public class R2PlacesPacket extends NetworkPacket {

    public QualifiedCoordinate coordinate;
    public String where;
    public String what;
    public R2PlaceItem[] Popular;
    public R2PlaceItem[] Nearby;
    public R2PlaceItem[] Private;
    public R1SearchLocation[] SuggestedLocations;

    public R2PlacesPacket(QualifiedCoordinate coordinate, String what, String where) {
        super(NetworkPacketRegistry.PACKET_TYPE_R2_INTL_PLACES);
        this.coordinate = coordinate;
        this.where = where;
        this.what = what;
    }

    /**
     * Reply: short n + n R2PlaceItem (Popular), short n + n R2PlaceItem (Nearby), short n + n
     * R1SearchLocation (SuggestedLocations), short n + n R2PlaceItem (Private).
     */
    @Override
    public void deserializeContents(DataInputStream is, int packetBufferSize) throws IOException {
        Popular = readPlaceItems(is);
        Nearby = readPlaceItems(is);

        short numSearchLocations = is.readShort();
        SuggestedLocations = new R1SearchLocation[numSearchLocations];
        for (int i = 0; i < numSearchLocations; i++) {
            SuggestedLocations[i] = R1SearchLocation.readFromStream(is);
        }

        Private = readPlaceItems(is);
    }

    /**
     * Request: int latitude, int longitude (degrees x 100000), UTF where, UTF what.
     */
    @Override
    public void serializeContents(DataOutputStream os) throws IOException {
        coordinate.writeToStream(os);
        os.writeUTF(where);
        os.writeUTF(what);
    }

    private static R2PlaceItem[] readPlaceItems(DataInputStream is) throws IOException {
        short numItems = is.readShort();
        R2PlaceItem[] items = new R2PlaceItem[numItems];
        for (int i = 0; i < numItems; i++) {
            items[i] = R2PlaceItem.readFromStream(is);
        }
        return items;
    }

}
