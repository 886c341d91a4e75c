/*
 * Sends a single place-category byte and parses the reply into one LptDealCategory through its
 * readFromStream.
 */
package com.syleren.network.packets.deals;

import com.syleren.data.deal.LptDealCategory;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.NetworkPacketRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetDealCategoryPacket extends NetworkPacket {

	public GetDealCategoryPacket(byte placeCategory) {
		super(NetworkPacketRegistry.PACKET_TYPE_GET_DEAL_CATEGORY);
		this.placeCategory = placeCategory;
	}

	public LptDealCategory dealCategoryInfo;

	public byte placeCategory;

	@Override
	protected void deserializeContents(DataInputStream stream, int length) throws IOException {
		dealCategoryInfo = LptDealCategory.readFromStream(stream);
	}

	@Override
	protected void serializeContents(DataOutputStream stream) throws IOException {
		// writeByte sends the low 8 bits. The field is already a byte, so its value, negatives
		// included, goes out unchanged.
		stream.writeByte(placeCategory);
	}

}
