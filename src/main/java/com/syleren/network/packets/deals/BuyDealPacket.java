/*
 * Sends a purchase of a deal and reads back a single issued flag. The body is the long deal id,
 * then the two chompon ids with the deal id before the user id, the reverse of the constructor's
 * argument order. Quantity, total cost and state follow as ints, then the card token. The type
 * code is the literal 15005.
 */
package com.syleren.network.packets.deals;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BuyDealPacket extends NetworkPacket {
	protected long lptDealId;
	protected String chomponUID;
	protected String chomponDID;
	protected int quantity;
	protected int totalCost;
	protected int dealState;
	protected String creditCardToken;

	public boolean issued;

	public BuyDealPacket(long lptDealId, String chomponDealId, String chomponUserId, int quantity, int totalCost, int dealState, String creditCardToken) {
		super(15005);
		this.lptDealId = lptDealId;
		this.chomponUID = chomponUserId;
		this.chomponDID = chomponDealId;
		this.quantity = quantity;
		this.totalCost = totalCost;
		this.dealState = dealState;
		this.creditCardToken = creditCardToken;
	}

	@Override
	protected void deserializeContents(DataInputStream stream, int length) throws IOException {
		// issued stays false until a reply has been deserialized.
		issued = stream.readBoolean();
	}

	@Override
	protected void serializeContents(DataOutputStream stream) throws IOException {
		stream.writeLong(lptDealId);
		stream.writeUTF(chomponDID);
		stream.writeUTF(chomponUID);
		stream.writeInt(quantity);
		stream.writeInt(totalCost);
		stream.writeInt(dealState);
		stream.writeUTF(creditCardToken);
	}
}
