/*
 * Asks the server for the device's C2DM registration id. The request body is empty and the reply
 * is a single UTF string.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetC2DMRegistrationIdPacket extends NetworkPacket
{
    public String registrationId;
    public GetC2DMRegistrationIdPacket()
    {
        super(NetworkPacketRegistry.PACKET_TYPE_GET_C2DM_REGISTRATION_ID);
    }
    @Override
    protected void deserializeContents(DataInputStream din,
            int contentLengthInBytes) throws IOException
    {
        // readUTF reads a two-byte length and then that many bytes of modified UTF-8.
        registrationId = din.readUTF();
    }

    @Override
    protected void serializeContents(DataOutputStream dout) throws IOException
    {
                
    }

}
