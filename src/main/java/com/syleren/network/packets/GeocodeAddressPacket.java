/*
 * Geocodes a typed address near a given position. The request is the address text plus the
 * position's integer latitude and longitude. The reply is a list of matches, each with its own
 * coordinates and a label.
 */
package com.syleren.network.packets;

import com.syleren.data.QualifiedCoordinate;
import com.syleren.data.SimpleAddress;
import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GeocodeAddressPacket extends NetworkPacket
{
    private String address;
    public SimpleAddress[] matchList;
    private int lat, lon;

    public GeocodeAddressPacket(String address, QualifiedCoordinate newLocation)
    {
        super(NetworkPacketRegistry.PACKET_TYPE_GEOCODING);
        // A null address becomes a single space because writeUTF throws on null. newLocation must
        // be non-null, since its coordinates are copied here.
        this.address=address==null?" ": address;
        this.lat=newLocation.latitude;
        this.lon=newLocation.longitude;
    }

    @Override
    public void deserializeContents(DataInputStream din, int responseSize)
            throws IOException
    {
        // Reply layout: a signed-short count, then for each match an int latitude, an int
        // longitude and a UTF label. A count of 0 gives an empty matchList.
        int arraySize=din.readShort();
        this.matchList=new SimpleAddress[arraySize];
        int iLat, iLon;
        String lble;
        for (int i=0; i<arraySize; i++)
        {
            iLat=din.readInt();
            iLon=din.readInt();
            lble=din.readUTF();
            this.matchList[i]=new SimpleAddress(iLat, iLon, lble);
        }
    }

    @Override
    public void serializeContents(DataOutputStream dout) throws IOException
    {
        dout.writeUTF(this.address);
        dout.writeInt(this.lat);
        dout.writeInt(this.lon);
    }

}
