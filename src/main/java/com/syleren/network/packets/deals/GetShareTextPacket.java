package com.syleren.network.packets.deals;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Reply carries the share text for the deal as one string.
 */
public class GetShareTextPacket extends NetworkPacket {

	public String chomponDID;
	public long dealID;

	public String textMessage;

	public GetShareTextPacket(String chomponDID, long dealID) {
		super(15016);
		this.chomponDID = chomponDID;
		this.dealID = dealID;
	}

	@Override
	protected void deserializeContents(DataInputStream stream, int length) throws IOException {
		textMessage = stream.readUTF();
	}

	@Override
	protected void serializeContents(DataOutputStream stream) throws IOException {
		stream.writeUTF(chomponDID);
		stream.writeLong(dealID);
	}

}
