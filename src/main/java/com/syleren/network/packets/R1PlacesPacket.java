/*
 * Sends a places search with packet type 14046 and decodes the reply into three lists. The request
 * holds the coordinate, then where, then what. The reply holds popular places, nearby places and
 * suggested locations, in that order, each prefixed by a signed short count.
 */
package com.syleren.network.packets;

import com.syleren.data.QualifiedCoordinate;
import com.syleren.data.places.R1PlaceItem;
import com.syleren.data.places.R1SearchLocation;
import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class R1PlacesPacket extends NetworkPacket {

    public QualifiedCoordinate coordinate;
    public String where;
    public String what;
    public R1PlaceItem[] Popular;
    public R1PlaceItem[] Nearby;
    public R1SearchLocation[] SuggestedLocations;
    
    public R1PlacesPacket(QualifiedCoordinate coordinate, String what, String where) {
        super(14046);
        this.coordinate = coordinate;
        this.where = where;
        this.what = what;
    }

    @Override
    public void deserializeContents(DataInputStream is, int packetBufferSize) throws IOException {
        // A count of 0 leaves an empty array, while a negative count throws when the array is
        // allocated.
        short numPopular = is.readShort();
        Popular = new R1PlaceItem[numPopular];
        for (int i = 0; i < numPopular; i++) {
            Popular[i] = R1PlaceItem.readFromStream(is);
        }

        short numNearby = is.readShort();
        Nearby = new R1PlaceItem[numNearby];
        for (int i = 0; i < numNearby; i++) {
            Nearby[i] = R1PlaceItem.readFromStream(is);
        }

        short numSearchLocations = is.readShort();
        SuggestedLocations = new R1SearchLocation[numSearchLocations];
        for (int i = 0; i < numSearchLocations; i++) {
            SuggestedLocations[i] = R1SearchLocation.readFromStream(is);
        }
      }

      @Override
      public void serializeContents(DataOutputStream os) throws IOException {
          coordinate.writeToStream(os);
          // Written as where before what, the reverse of the constructor's parameter order; a null
          // string here makes writeUTF throw NullPointerException.
          os.writeUTF(where);
          os.writeUTF(what);
      }

}
