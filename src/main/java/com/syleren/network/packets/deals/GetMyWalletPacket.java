/*
 * Fetches a user's wallet. The body is the user id string. The reply holds a short-counted list of
 * CouponItem records, then a short-counted list of LptDeal records, then a long currency value.
 * Both lists are created in the constructor and cleared before refilling, so each reply replaces
 * the previous contents.
 */
package com.syleren.network.packets.deals;

import com.syleren.data.deal.CouponItem;
import com.syleren.data.deal.LptDeal;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.NetworkPacketRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GetMyWalletPacket extends NetworkPacket {

	protected String chomponUID;

	public ArrayList<LptDeal> mDeals;
	public ArrayList<CouponItem> mCoupons;
	public long currency;

	public GetMyWalletPacket(String chomponUserId) {
		super(NetworkPacketRegistry.PACKET_TYPE_GET_MY_WALLET);

		this.mDeals = new ArrayList<LptDeal>();
		this.mCoupons = new ArrayList<CouponItem>();
		this.chomponUID = chomponUserId;
	}

	@Override
	protected void deserializeContents(DataInputStream stream, int length) throws IOException {
		short size = stream.readShort();
		mCoupons.clear();
		int i;
		for (i = 0; i < size; i++) {
			mCoupons.add(CouponItem.readFromStream(stream));
		}
		// The same short variable is reused for the second count. The coupons must be read
		// completely first, because the deal count follows the last coupon.
		size = stream.readShort();
		mDeals.clear();
		for (i = 0; i < size; i++) {
			mDeals.add(LptDeal.readFromStream(stream));
		}
		currency = stream.readLong();
	}

	@Override
	protected void serializeContents(DataOutputStream stream) throws IOException {
		stream.writeUTF(chomponUID);
	}
}
