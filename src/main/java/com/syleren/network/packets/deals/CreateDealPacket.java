/*
 * Submits a new deal and reads back whether the email was already used. The body is, in order:
 * name, description, the place Guid's raw bytes, the coupon category int, the owner flag, comment,
 * thumbnail URL and email. The reply is read as a single boolean.
 */
package com.syleren.network.packets.deals;

import com.syleren.data.Guid;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.NetworkPacketRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CreateDealPacket extends NetworkPacket {
	private String dealName;
	private String dealDesc;
	private Guid poiId;
	private int couponCatId;
	private boolean isOwner;
	private String dealComment;
	private String thumbnailUrl;
	private String email;

	public boolean emailUsed;

	public CreateDealPacket(String dealName, String dealDesc, Guid poiId, int couponCatId, boolean isOwner, String dealComment, String thumbnailUrl, String email) {
		super(NetworkPacketRegistry.PACKET_TYPE_CREATE_DEAL);

		this.dealName = dealName;
		this.dealDesc = dealDesc;
		this.poiId = poiId;
		this.couponCatId = couponCatId;
		this.isOwner = isOwner;
		this.dealComment = dealComment;
		this.thumbnailUrl = thumbnailUrl;
		this.email = email;
	}

	@Override
	protected void deserializeContents(DataInputStream stream, int length) throws IOException {
		emailUsed = stream.readBoolean();
	}

	@Override
	protected void serializeContents(DataOutputStream stream) throws IOException {
		// Every string goes through writeUTF, which throws NullPointerException on null, so all
		// string arguments must be non-null.
		stream.writeUTF(dealName);
		stream.writeUTF(dealDesc);
		// The Guid bytes are written with no length prefix, unlike the UTF strings around them.
		stream.write(poiId.getBytes(), 0, poiId.getBytes().length);
		stream.writeInt(couponCatId);
		stream.writeBoolean(isOwner);
		stream.writeUTF(dealComment);
		stream.writeUTF(thumbnailUrl);
		stream.writeUTF(email);
	}
}
