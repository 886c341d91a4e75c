/*
 * Fetches the location refresh mode. The request body is empty, and the reply is a single byte
 * stored in locationRefreshState for comparison with the three MODE constants.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A network packet used to request a user's location refresh settings.
 */
public class GetLocationRefreshPacket extends NetworkPacket {

    public static final byte MODE_MANUAL = 1;
    public static final byte MODE_FOREGROUND = 2;
    public static final byte MODE_AUTOMATIC = 3;

    public byte locationRefreshState;

    public GetLocationRefreshPacket() {
        super(NetworkPacketRegistry.PACKET_TYPE_GET_LOCATION_REFRESH);
    }

    public void deserializeContents(DataInputStream in, int size) throws IOException {
        // The byte is kept as read, and a value outside the MODE constants is not rejected.
        locationRefreshState = in.readByte();
    }

    public void serializeContents(DataOutputStream out) throws IOException {
    }
}
