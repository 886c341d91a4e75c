/*
 * Fetches the account e-mail address and whether it has been verified. The request has no body,
 * and the reply is the address as a UTF string followed by a boolean flag.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetEmailAddressPacket extends NetworkPacket
{
	public String email;
	public boolean isVerified;
	
    public GetEmailAddressPacket()
    {
        super(NetworkPacketRegistry.PACKET_TYPE_GET_EMAIL_2);
    }
    
    @Override
    public void deserializeContents(DataInputStream din, int responseSize)
            throws IOException
    {
        // Read order matters: the string first, then the one-byte flag.
        email=din.readUTF();
        isVerified=din.readBoolean();    
    }
    
    @Override
    public void serializeContents(DataOutputStream dout) throws IOException
    {   
    }

}
