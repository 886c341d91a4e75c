package com.syleren.data.places;

import com.syleren.data.GPSCoordinate;
import com.syleren.data.Guid;
import com.syleren.data.QualifiedCoordinate;

import java.io.DataInputStream;
import java.io.IOException;

public class R1FriendPlace {

  public String name;
  public String address;
  public Guid poiId;
  public byte category;
  public long checkinCount;
  public long lastCheckinTime;
  public Guid userID;
  public GPSCoordinate coordinates;

  public R1FriendPlace() {
  }

  /**
   * Reads a friend place from the provided data input stream.
   * 
   * @param dis the data input stream
   * @return the friend place
   * @throws IOException if something goes wrong
   */
  public static R1FriendPlace readFromStream(DataInputStream dis) throws IOException {
    R1FriendPlace fp = new R1FriendPlace();
    fp.name = dis.readUTF();
    fp.address = dis.readUTF();
    fp.poiId = Guid.parseFromStream(dis);
    fp.category = dis.readByte();
    fp.lastCheckinTime = dis.readLong();
    fp.userID = Guid.parseFromStream(dis);
    fp.coordinates = QualifiedCoordinate.readGPSCoordinateFromStream(dis);
    fp.checkinCount = dis.readLong();
    return fp;
  }
}
