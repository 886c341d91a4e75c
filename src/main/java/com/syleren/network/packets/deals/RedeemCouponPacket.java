/*
 * Redeems a coupon by sending its id as one UTF string. The boolean reply is kept private and read
 * through isRedeemed.
 */
package com.syleren.network.packets.deals;

import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.NetworkPacketRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RedeemCouponPacket extends NetworkPacket {

	private String couponId;
	private boolean redeemed;

	public RedeemCouponPacket(String couponId) {
		super(NetworkPacketRegistry.PACKET_TYPE_REDEEM_COUPON);

		this.couponId = couponId;
	}

	@Override
	protected void deserializeContents(DataInputStream stream, int length) throws IOException {
		redeemed = stream.readBoolean();
	}

	@Override
	protected void serializeContents(DataOutputStream stream) throws IOException {
		stream.writeUTF(couponId);
	}

	/**
	 * Returns false until a reply has been deserialized.
	 */
	public boolean isRedeemed() {
		return redeemed;
	}

}
