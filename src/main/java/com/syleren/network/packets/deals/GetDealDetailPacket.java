/*
 * Asks for one deal's details by sending the long deal id followed by the chompon deal id string.
 * LptDeal.readFromStream parses the reply into theDeal.
 */
package com.syleren.network.packets.deals;

import com.syleren.data.deal.LptDeal;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.NetworkPacketRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetDealDetailPacket extends NetworkPacket {

	private long dealId;
	private String chomponDID;

	/**
	 * Null until deserializeContents has run.
	 */
	public LptDeal theDeal;

	public GetDealDetailPacket(long dealId, String chomponDID) {
		super(NetworkPacketRegistry.PACKET_TYPE_GET_DEAL_DETAIL);

		this.dealId = dealId;
		this.chomponDID = chomponDID;
	}

	@Override
	protected void deserializeContents(DataInputStream stream, int length) throws IOException {
		theDeal = LptDeal.readFromStream(stream);
	}

	@Override
	protected void serializeContents(DataOutputStream stream) throws IOException {
		stream.writeLong(dealId);
		// writeUTF throws NullPointerException when chomponDID is null.
		stream.writeUTF(chomponDID);
	}

}
