/*
 * Decodes one visited place into public fields, read in a fixed stream order.
 */
package com.syleren.data.friend;

import com.syleren.data.GPSCoordinate;
import com.syleren.data.Guid;
import com.syleren.data.QualifiedCoordinate;

import java.io.DataInputStream;
import java.io.IOException;

public class R1FriendPlace {

	public R1FriendPlace() {
	}

	public String name;
    public String address;
    public Guid poiId;
    public byte category;
    public long lastCheckinTime;
    public long checkinCount;
    public Guid userID;
    public GPSCoordinate coordinates;
    
    public static R1FriendPlace readFromStream(DataInputStream ds) throws IOException
    {
    	R1FriendPlace item = new R1FriendPlace();
        item.name = ds.readUTF();
        item.address = ds.readUTF();
        item.poiId = Guid.parseFromStream(ds);
        item.category = ds.readByte();
        item.lastCheckinTime = ds.readLong();
        item.userID = Guid.parseFromStream(ds);
		// The coordinate is decoded with QualifiedCoordinate.readFromStream but stored through the
		// GPSCoordinate field type. It comes before checkinCount on the wire, even though
		// checkinCount is declared earlier.
		item.coordinates= QualifiedCoordinate.readFromStream(ds);
        item.checkinCount = ds.readLong();
        return item;
    }
}
