/*
 * Posts a check-in with optional text, photo and sharing flags, and reads back the journal entry
 * it created plus a life-stat title and description. serializeContents writes a fixed order: the
 * user's coordinate, the place label and location type, the text, the POI id and coordinate, the
 * event id and coordinate, an optional image block, then four flags. Every object field except
 * imageBytes is dereferenced there, so each must be non-null before sending.
 */
package com.syleren.network.packets;

import com.syleren.data.Guid;
import com.syleren.data.QualifiedCoordinate;
import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CheckInWithTipPacket extends NetworkPacket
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

    public String lifeStatTitle;

    public String lifeStatDescription;

    private boolean toFacebook;

    private boolean toTwitter;

    public boolean publishLocation;
    
    public boolean publishAsTip;

    public int rotation;

    /**
     * Byte codes for where the location came from, sent as the single locationType byte.
     */
    public final static byte LOCATION_TYPE_UNKNOWN = 0, LOCATION_TYPE_USERINPUT = 1,
            LOCATION_TYPE_MYPLACE = 2, LOCATION_TYPE_POI = 3,
            LOCATION_TYPE_INTERSECTION = 4, LOCATION_TYPE_NEIGHBORHOOD = 5,
            LOCATION_TYPE_CITY = 6, LOCATION_TYPE_ADDRESS = 7,
            LOCATION_TYPE_AOI = 9, LOCATION_TYPE_YELP = 10, LOCATION_TYPE_EVENT=11;

    /**
     * Photo angles in degrees; each fits in the short that carries rotation on the wire.
     */
    public final static int IMAGE_ROTATION_NONE=0,
            IMAGE_ROTATION_90=90,
            IMAGE_ROTATION_180=180,
            IMAGE_ROTATION_270=270;

    /**
     * photoRotation is stored as given, and nothing checks that it is one of the IMAGE_ROTATION_
     * values.
     */
    public CheckInWithTipPacket(QualifiedCoordinate locationCords,
            String locationDesc, byte locationType, String text, Guid poiId,
            QualifiedCoordinate poiCord,Guid eventId, QualifiedCoordinate eventCord,byte[] imageBytes,int photoRotation,boolean toFacebook,boolean toTwitter,boolean publishLocation,boolean publishAsTip)
    {
        super(NetworkPacketRegistry.PACKET_TYPE_CHECK_IN_WITH_TIP_2);
        this.locationCord = locationCords;
        this.locationDesc = locationDesc;
        this.locationType = locationType;
        this.text = text;
        this.poiId = poiId;
        this.poiCord = poiCord;
        this.eventCord = eventCord;
        this.eventId=eventId;
        this.imageBytes=imageBytes;
        this.rotation=photoRotation;
        this.toFacebook=toFacebook;
        this.toTwitter=toTwitter;
        this.publishLocation=publishLocation;
        this.publishAsTip=publishAsTip;
    }

    @Override
    public void deserializeContents(DataInputStream din, int responseSize)
            throws IOException
    {
        // The reply is read in this order: entry Guid, then title, then description.
        journalId=Guid.parseFromStream(din);
        lifeStatTitle=din.readUTF();
        lifeStatDescription=din.readUTF();
    }

    @Override
    public void serializeContents(DataOutputStream dout) throws IOException
    {
        locationCord.writeQualifiedCoordinateToStream(dout);
        dout.writeUTF(locationDesc);
        dout.writeByte(locationType);
        dout.writeUTF(text);
        // Guid bytes are written without a length prefix; getBytes is called once for the data and
        // once for its length.
        dout.write(poiId.getBytes(), 0, poiId.getBytes().length);
        poiCord.writeQualifiedCoordinateToStream(dout);
        dout.write(eventId.getBytes(), 0,eventId.getBytes().length);
        eventCord.writeQualifiedCoordinateToStream(dout);
        // image flag, then rotation, length and data if an image is attached
        if (imageBytes!=null) {
                // Example: a 2000-byte photo rotated 90 degrees is written as byte 1, short 90,
                // int 2000 and then the 2000 bytes. With no photo only the byte 0 is written, and
                // rotation is skipped.
                dout.writeByte(1);
                dout.writeShort(rotation);
                dout.writeInt(imageBytes.length);
                dout.write(imageBytes, 0, imageBytes.length);
            } else {
                dout.writeByte(0);
            }
        // The four flags follow the image block in exactly this order, one byte each.
        dout.writeBoolean(toFacebook);
        dout.writeBoolean(toTwitter);
        dout.writeBoolean(publishLocation);
        dout.writeBoolean(publishAsTip);
    }


}
