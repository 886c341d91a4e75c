/*
 * Reports the device's current location. The request is a foreground flag followed by the
 * coordinate, and the reply is a single status byte.
 */
package com.syleren.network.packets;

import com.syleren.data.QualifiedCoordinate;
import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AndroidLocationUpdatePacket extends NetworkPacket
{
    public byte source;
    public byte status;
    public boolean isForeground;
    public QualifiedCoordinate location;

    public AndroidLocationUpdatePacket(QualifiedCoordinate location,
            boolean isForeground, byte source)
    {
        super(NetworkPacketRegistry.PACKET_TYPE_LOCATION_UPDATE);
        this.location = location;
        this.isForeground = isForeground;
        this.source = source;
    }

    @Override
    public void serializeContents(DataOutputStream dout) throws IOException
    {
        // The flag comes first and the coordinate writes itself after it, so location must be
        // non-null here.
        dout.writeBoolean(isForeground);
        location.writeQualifiedCoordinateToStream(dout);
    }

    @Override
    public void deserializeContents(DataInputStream din,
            int contentLengthInBytes) throws IOException
    {
        // status holds the server's one-byte answer, and this class does not interpret its values.
        status = din.readByte();
    }

}
