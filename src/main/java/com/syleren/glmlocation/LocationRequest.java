/*
 * Holds one cell's radio type, MCC, MNC, area code and cell id. It serializes them into the
 * big-endian binary body that GoogleCellService posts. toString gives a readable form that is used
 * for logging, and hashCode is derived from that string.
 */
package com.syleren.glmlocation;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LocationRequest {
	public static final int RADIO_TYPE_CDMA = 4;
	public static final int RADIO_TYPE_GPRS = 3;
	public static final int RADIO_TYPE_WCDMA = 5;
	
	private int mRadioType;	
	private int mMcc;
	private int mMnc;
	private int mLac;
	private int mCid;
	
	public LocationRequest(int radioType, int mcc, int mnc, int lac, int cid) {
		mRadioType = radioType;
		mMcc = mcc;
		mMnc = mnc;
		mLac = lac;
		mCid = cid;
	}
	
	/**
	 * The layout is a short 14, 8 zero bytes, three empty strings, a byte 27, then MNC, MCC and
	 * radio type, an empty string, and finally cell id, area, MNC, MCC, -1 and 0 as 4-byte ints.
	 * Each empty writeUTF is just a 2-byte zero length, so the body is always 2+8+6+1+12+2+24 = 55
	 * bytes.
	 */
	public byte[] getBytes() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		dos.writeShort(14);
		dos.write(new byte[8]); // 8 bytes of padding
		dos.writeUTF("");
		dos.writeUTF("");
		dos.writeUTF("");

		dos.writeByte(27);
		dos.writeInt(mMnc); // mnc
		dos.writeInt(mMcc); // mcc
		dos.writeInt(mRadioType); // radio type GSM = 3
		dos.writeUTF("");

		dos.writeInt(mCid); // cell id
		dos.writeInt(mLac); // lac
		dos.writeInt(mMnc); // mnc
		dos.writeInt(mMcc); // mcc
		dos.writeInt(-1);
		dos.writeInt(0);

		// Closing the DataOutputStream flushes it into baos before toByteArray reads the buffer.
		dos.close();
		baos.close();

		return baos.toByteArray();
	}
	
	@Override
	public int hashCode() {
		// Because the hash comes from toString, any radio type outside the three constants prints
		// as UNKNOWN and hashes alike when the other fields match.
		return this.toString().hashCode();
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("LocationRequest [ ");
		sb.append("radioType = " + getRadioTypeAsString(mRadioType) + "; ");
		sb.append("mcc = " + mMcc + "; ");
		sb.append("mnc = " + mMnc + "; ");
		sb.append("lac = " + mLac + "; ");
		sb.append("cid = " + mCid);
		sb.append("]");
		
		return sb.toString();
	}
	
	/**
	 * Any value other than the three constants yields "UNKNOWN", including the 0 that
	 * GoogleCellService sends for phones that are neither GSM nor CDMA.
	 */
	private static String getRadioTypeAsString(int radioType) {
		String strType;
		
		switch (radioType) {
		case RADIO_TYPE_CDMA:
			strType = "CDMA";
			break;
		case RADIO_TYPE_GPRS:
			strType = "GPRS";
			break;
		case RADIO_TYPE_WCDMA:
			strType = "WCDMA";
			break;
		default:
			strType = "UNKNOWN";
		}
		
		return strType;
	}
}
