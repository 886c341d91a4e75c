/*
 * Reactivates an existing deal by sending its long id, the owner flag, then the comment,
 * description and email strings. It reads back a single emailUsed flag.
 */
package com.syleren.network.packets.deals;

import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.NetworkPacketRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ReactivateDealPacket extends NetworkPacket {

	public ReactivateDealPacket(long lptDealId, boolean isOwner, String comment, String description, String email) {
		super(NetworkPacketRegistry.PACKET_TYPE_REACTIVATE_DEAL);
		this.mDealId = lptDealId;
		this.mIsOwner = isOwner;
		this.mComment = comment;
		this.description = description;
		this.email = email;
	}

	protected long mDealId;
	protected boolean mIsOwner;
	protected String mComment;
	protected String description;
	protected String email;
	public boolean emailUsed;

	@Override
	protected void deserializeContents(DataInputStream stream, int length) throws IOException {
		emailUsed = stream.readBoolean();
	}

	@Override
	protected void serializeContents(DataOutputStream stream) throws IOException {
		stream.writeLong(mDealId);
		stream.writeBoolean(mIsOwner);
		// Only the comment is defaulted: a null comment is stored back as the empty string before
		// writing. A null description or email still makes writeUTF throw NullPointerException.
		mComment = mComment == null ? "" : mComment;
		stream.writeUTF(mComment);
		stream.writeUTF(description);
		stream.writeUTF(email);
	}

}
