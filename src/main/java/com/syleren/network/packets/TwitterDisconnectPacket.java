/*
 * A packet whose body is empty in both directions: it carries only the disconnect type code passed
 * to the base constructor, and both content hooks neither write nor read anything.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TwitterDisconnectPacket extends NetworkPacket {

	public TwitterDisconnectPacket() {
		super(NetworkPacketRegistry.PACKET_TYPE_TWITTER_DISCONNECT);
	}

	@Override
	public void serializeContents(DataOutputStream stream) throws IOException {
	}

	@Override
	public void deserializeContents(DataInputStream stream, int length) throws IOException {
	}

}
