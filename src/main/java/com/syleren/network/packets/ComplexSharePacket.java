/*
 * Shares a location with optional text, an image and cross-posting flags, and reads back the id of
 * the journal entry it created. The request layout matches the check-in-with-tip request up to the
 * publishLocation flag, with no tip flag, and an attached image always carries rotation 0. All
 * object fields except imageBytes must be set, because each is dereferenced when written.
 */
package com.syleren.network.packets;

import com.syleren.data.Guid;
import com.syleren.data.QualifiedCoordinate;
import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ComplexSharePacket extends NetworkPacket
{
    private QualifiedCoordinate locationCord;

    private String locationDesc;

    private byte locationType;

    private Guid poiId;

    private QualifiedCoordinate poiCord;

    private Guid eventId;

    private QualifiedCoordinate eventCord;

    private byte[] imageBytes;

    public String text;

    public Guid journalId;

    private boolean toFacebook;

    private boolean toTwitter;

    public boolean publishLocation;

    /**
     * Location source codes sent as one byte. Some values differ from the check-in packet's codes;
     * LOCATION_TYPE_AOI is 8 here.
     */
    public final static byte LOCATION_TYPE_UNKNOWN = 0, LOCATION_TYPE_USERINPUT = 1,
            LOCATION_TYPE_MYPLACE = 2, LOCATION_TYPE_POI = 3,
            LOCATION_TYPE_INTERSECTION = 4, LOCATION_TYPE_NEIGHBOUR = 5,
            LOCATION_TYPE_CITY = 6, LOCATION_TYPE_ADDRESS = 7,
            LOCATION_TYPE_AOI = 8, LOCATION_TYPE_YELP = 10;

    /**
     * Matches the zero rotation that serializeContents writes.
     */
    public final static byte IMAGE_ROTATION_NONE=0;

    public ComplexSharePacket(QualifiedCoordinate locationCords,
            String locationDesc, byte locationType, String text, Guid poiId,
            QualifiedCoordinate poiCord,Guid eventId, QualifiedCoordinate eventCord,byte[] imageBytes,boolean toFacebook,boolean toTwitter,boolean publishLocation)
    {
        super(NetworkPacketRegistry.PACKET_TYPE_COMPLEX_SHARE);
        this.locationCord = locationCords;
        this.locationDesc = locationDesc;
        this.locationType = locationType;
        this.text = text;
        this.poiId = poiId;
        this.poiCord = poiCord;
        this.eventCord = eventCord;
        this.eventId=eventId;
        this.imageBytes=imageBytes;
        this.toFacebook=toFacebook;
        this.toTwitter=toTwitter;
        this.publishLocation=publishLocation;
    }

    @Override
    public void deserializeContents(DataInputStream din, int responseSize)
            throws IOException
    {
        // The reply holds only the journal Guid, and responseSize is not used.
        journalId=Guid.parseFromStream(din);
    }

    @Override
    public void serializeContents(DataOutputStream dout) throws IOException
    {
        // The receiver reads these fields by position, so reordering these writes changes the wire
        // format.
        locationCord.writeQualifiedCoordinateToStream(dout);
        dout.writeUTF(locationDesc);
        dout.writeByte(locationType);
        dout.writeUTF(text);
        // The POI and event ids go out as raw Guid bytes with no length prefix, each followed by
        // its coordinate.
        dout.write(poiId.getBytes(), 0, poiId.getBytes().length);
        poiCord.writeQualifiedCoordinateToStream(dout);
        dout.write(eventId.getBytes(), 0,eventId.getBytes().length);
        eventCord.writeQualifiedCoordinateToStream(dout);
        if (imageBytes!=null) {
                // Example: a 500-byte image is written as byte 1, short 0, int 500 and then the
                // 500 bytes. A null image is written as the single byte 0.
                dout.writeByte(1);
                // no rotation
                dout.writeShort(0);
                dout.writeInt(imageBytes.length);
                dout.write(imageBytes, 0, imageBytes.length);
            } else {
                dout.writeByte(0);
            }
        dout.writeBoolean(toFacebook);
        dout.writeBoolean(toTwitter);
        dout.writeBoolean(publishLocation);
    }

}
