/*
 * Fetches the text for sharing a deal. It sends the chompon deal id string, then the long deal id,
 * and stores the single UTF string of the reply in textMessage.
 */
package com.syleren.network.packets.deals;

import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.NetworkPacketRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetShareTextPacket extends NetworkPacket {

	public String chomponDID;
	public long dealID;

	public String textMessage;

	public GetShareTextPacket(String chomponDID, long dealID) {
		super(NetworkPacketRegistry.PACKET_TYPE_GET_SHARE_TEXT);
		this.chomponDID = chomponDID;
		this.dealID = dealID;
	}

	@Override
	protected void deserializeContents(DataInputStream stream, int length) throws IOException {
		textMessage = stream.readUTF();
	}

	@Override
	protected void serializeContents(DataOutputStream stream) throws IOException {
		// The string comes before the long here, the reverse of GetDealDetailPacket's order for
		// the same two values.
		stream.writeUTF(chomponDID);
		stream.writeLong(dealID);
	}

}
