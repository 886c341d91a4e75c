/*
 * Requests one coupon voucher by sending the deal, user and coupon ids as three UTF strings in
 * that order. CouponItem.readFromStream parses the reply, and the result is stored in coupon.
 */
package com.syleren.network.packets.deals;

import com.syleren.data.deal.CouponItem;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.NetworkPacketRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetCouponVoucherPacket extends NetworkPacket {

	protected String chomponDealId;
	protected String chomponUserId;
	protected String chomponCouponId;

	/**
	 * Null until a reply has been deserialized.
	 */
	public CouponItem coupon;

	public GetCouponVoucherPacket(String chomponDealId, String chomponUserId, String chomponCouponId) {
		super(NetworkPacketRegistry.PACKET_TYPE_GET_COUPON_VOUCHER);

		this.chomponDealId = chomponDealId;
		this.chomponUserId = chomponUserId;
		this.chomponCouponId = chomponCouponId;
	}

	@Override
	protected void deserializeContents(DataInputStream stream, int length) throws IOException {
		coupon = CouponItem.readFromStream(stream);
	}

	@Override
	protected void serializeContents(DataOutputStream stream) throws IOException {
		// Any null id makes writeUTF throw NullPointerException before the rest is written.
		stream.writeUTF(chomponDealId);
		stream.writeUTF(chomponUserId);
		stream.writeUTF(chomponCouponId);
	}

}
