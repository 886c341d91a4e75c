/*
 * Reads a liked or disliked item from a binary stream, identified by its Guid and typed as a point
 * of interest, event or journal by the constants.
 */
package com.syleren.data;

import java.io.DataInputStream;
import java.io.IOException;

public class LikeDislikeWrapper {

    /**
     * Read order: 16-byte id, name, one type byte, picture URL, then eight bytes of coordinates.
     */
    public static LikeDislikeWrapper readFromStream(DataInputStream in) throws IOException {
      LikeDislikeWrapper toReturn = new LikeDislikeWrapper();
      toReturn.id = Guid.parseFromStream(in);
      toReturn.name = in.readUTF();
      toReturn.type = in.readByte();
      toReturn.pictureUrl = in.readUTF();
      toReturn.location = GPSCoordinate.readGPSCoordinateFromStream(in);
      return toReturn;
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (!(other instanceof LikeDislikeWrapper)) {
        return false;
      }
      LikeDislikeWrapper otherObj = (LikeDislikeWrapper)other;
      return id.equals(otherObj.id);
    }

    /**
     * Matches equals by using id alone, so items with the same id collapse in hash-based
     * collections.
     */
    @Override
    public int hashCode() {
      return id.hashCode();
    }
    
    public static final byte TYPE_POI = 0x01;
    public static final byte TYPE_EVENT = 0x02;
    public static final byte TYPE_JOURNAL = 0x03;
    
    public Guid id;
    public String name;    
    public byte type;
    public String pictureUrl;
    public GPSCoordinate location;
  }
