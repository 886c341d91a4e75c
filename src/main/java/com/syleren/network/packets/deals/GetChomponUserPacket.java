/*
 * Looks up a user record by email. The body is one UTF email string, and the reply fills
 * chomponId, emailUsed, chomponKey, timeUsed and publisherId in that wire order. The type code is
 * the literal 15007.
 */
package com.syleren.network.packets.deals;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetChomponUserPacket extends NetworkPacket {

	public GetChomponUserPacket(String email) {
		super(15007);
		this.email = email;
	}

	protected String email;

	public String chomponId;
	public boolean emailUsed;
	public String chomponKey;
	public long timeUsed;
	public String publisherId;

	@Override
	protected void deserializeContents(DataInputStream stream, int length) throws IOException {
		chomponId = stream.readUTF();
		emailUsed = stream.readBoolean();
		chomponKey = stream.readUTF();
		timeUsed = stream.readLong();
		publisherId = stream.readUTF();
	}

	@Override
	protected void serializeContents(DataOutputStream stream) throws IOException {
		// A null email is replaced by the empty string, which also changes what getEmail returns
		// afterwards.
		if (this.email == null) {
			email = "";
		}
		stream.writeUTF(email);
	}

	public String getEmail() {
		return email;
	}
}
