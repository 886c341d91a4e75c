package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A network packet used to request the mobile number backup for a user.
 */
public class GetMobileNumberPacket extends NetworkPacket {
	public String mobileNo;
    public GetMobileNumberPacket() {
	// The request has no body; the reply is one modified-UTF string holding the number.
	super(NetworkPacketRegistry.PACKET_TYPE_GET_MOBILE_NO);
    }

    public void deserializeContents(DataInputStream in, int size) throws IOException {
	mobileNo = in.readUTF();
    }

    public void serializeContents(DataOutputStream out) throws IOException {
    }
}
