/*
 * Holds one coupon a user owns: identifiers, a byte state, timestamps, offer text, voucher data
 * and the venue's address, all filled by readFromStream from a binary stream. Every field has a
 * getter, but only the ids, state, times, name, fine print and status have setters. Identity rests
 * on chomponCID alone, so equals and hashCode ignore every other field.
 */
package com.syleren.data.deal;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

public class CouponItem implements Serializable {
	/**
	 * Allowed values of couponState; readFromStream stores whatever byte the stream holds without
	 * checking it against these.
	 */
	public static final byte COUPON_UNUSED = 0;
	public static final byte COUPON_REDEEMED = 1;
	public static final byte COUPON_PENDING = 2;
	public static final byte COUPON_CANCELLED = 3;

	private static final long serialVersionUID = 2472694942637122878L;
	private String chomponDID;
	private String chomponCID;
	private byte couponState; // one of the COUPON_ constants above
	private long createTime;
	private long expireTime;
	private String name;
	private String finePrint;
	private String status;
	private String poiName;
	private String address;
	private String city;
	private String state;
	private String zip;
	private String instruction;
	private String imageUrl;
	private String voucherDesc;
	private String voucherCode;
	private boolean neverExpire;
	private long redeemTime;
	private boolean isRedeemed;

	/**
	 * Fields come in a fixed order that differs from declaration order (createTime follows
	 * imageUrl, and the redeem data precede the voucher strings). The stream carries no field
	 * tags, so the sender must write exactly this sequence. Each readUTF takes a two-byte length
	 * and then that many modified UTF-8 bytes, and a stream that ends early throws EOFException.
	 */
	public static CouponItem readFromStream(DataInputStream in)
			throws IOException {
		CouponItem c = new CouponItem();

		c.chomponDID = in.readUTF();
		c.chomponCID = in.readUTF();
		c.couponState = in.readByte();
		c.expireTime = in.readLong();
		c.name = in.readUTF();
		c.finePrint = in.readUTF();
		c.status = in.readUTF();
		c.neverExpire = in.readBoolean();
		c.poiName = in.readUTF();
		c.address = in.readUTF();
		c.city = in.readUTF();
		c.state = in.readUTF();
		c.zip = in.readUTF();
		c.instruction = in.readUTF();
		c.imageUrl = in.readUTF();
		c.createTime = in.readLong();
		c.redeemTime = in.readLong();
		c.isRedeemed = in.readBoolean();
		c.voucherDesc = in.readUTF();
		c.voucherCode = in.readUTF();
		return c;
	}

	public String getChomponDID() {
		return chomponDID;
	}

	public String getChomponCID() {
		return chomponCID;
	}

	public long getCreateTime() {
		return createTime;
	}

	public byte getCouponState() {
		return couponState;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public String getName() {
		return name;
	}

	public String getFinePrint() {
		return finePrint;
	}

	public String getStatus() {
		return status;
	}

	public void setChomponDID(String chomponDID) {
		this.chomponDID = chomponDID;
	}

	/**
	 * Changing the id changes hashCode, so an item must be taken out of any hash set or map before
	 * this call and put back after it.
	 */
	public void setChomponCID(String chomponCID) {
		this.chomponCID = chomponCID;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setCouponState(byte couponState) {
		this.couponState = couponState;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFinePrint(String finePrint) {
		this.finePrint = finePrint;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isNeverExpire() {
		return neverExpire;
	}

	public String getPoiName() {
		return poiName;
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZip() {
		return zip;
	}

	public String getInstruction() {
		return instruction;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public long getRedeemTime() {
		return redeemTime;
	}

	public boolean isRedeemed() {
		return isRedeemed;
	}
	
	public String getVoucherDesc(){
		return voucherDesc;
	}
	
	public String getVoucherCode(){
		return voucherCode;
	}

	/**
	 * Hashes only chomponCID, matching equals; a null id hashes to 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((this.chomponCID == null) ? 0 : this.chomponCID.hashCode());
		return result;
	}

	/**
	 * Two items with the same chomponCID are equal even if their state, times or voucher data
	 * differ, and two null ids also count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		CouponItem other = (CouponItem) obj;
		if (this.chomponCID == null) {
			if (other.chomponCID != null) {
				return false;
			}
		} else if (!this.chomponCID.equals(other.chomponCID)) {
			return false;
		}
		return true;
	}

}
