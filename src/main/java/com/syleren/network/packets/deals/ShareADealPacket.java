/*
 * Shares a deal by sending, in order, the chompon deal id, the long deal id, the status text, one
 * share byte and a recipients string. Nothing is read from the reply.
 */
package com.syleren.network.packets.deals;

import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.NetworkPacketRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ShareADealPacket extends NetworkPacket {

	public String chomponDID;
	public long dealID;
	public String statusText;
	public Byte share;
	public String receipientsEmailOrPhone;

	public ShareADealPacket(String chomponDID, long dealID, String statusText, Byte share, String receipients) {
		super(NetworkPacketRegistry.PACKET_TYPE_SHARE_A_DEAL);
		this.chomponDID = chomponDID;
		this.dealID = dealID;
		this.statusText = statusText;
		this.share = share;
		this.receipientsEmailOrPhone = receipients;
	}

	@Override
	protected void deserializeContents(DataInputStream stream, int length) throws IOException {
	}

	@Override
	protected void serializeContents(DataOutputStream stream) throws IOException {
		stream.writeUTF(chomponDID);
		stream.writeLong(dealID);
		stream.writeUTF(statusText);
		// share is a boxed Byte, so byteValue throws NullPointerException when it is null.
		// Otherwise its 8 bits are written as they are.
		stream.writeByte(share.byteValue());
		stream.writeUTF(receipientsEmailOrPhone);
	}

}
