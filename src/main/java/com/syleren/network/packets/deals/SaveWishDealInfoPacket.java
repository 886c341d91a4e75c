/*
 * Sends a city and an email as two UTF strings. The reply body is never read, so nothing is stored
 * back.
 */
package com.syleren.network.packets.deals;

import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.NetworkPacketRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SaveWishDealInfoPacket extends NetworkPacket {

	public SaveWishDealInfoPacket(String city, String email) {
		super(NetworkPacketRegistry.PACKET_TYPE_SAVE_WISH_DEAL_INFO);
		this.city = city;
		this.email = email;
	}

	public String city;
	public String email;

	@Override
	protected void deserializeContents(DataInputStream stream, int length) throws IOException {
	}

	@Override
	protected void serializeContents(DataOutputStream stream) throws IOException {
		// Both strings must be non-null, since writeUTF throws NullPointerException otherwise.
		stream.writeUTF(city);
		stream.writeUTF(email);
	}

}
