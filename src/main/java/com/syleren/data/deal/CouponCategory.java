/*
 * Holds a coupon category as an int id plus a text label, written to and read back from a binary
 * stream with the int first and the string second.
 */
package com.syleren.data.deal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class CouponCategory implements Serializable {
	private static final long serialVersionUID = 180077794719714549L;

	private int catId;
	private String catInfo;

	public static CouponCategory readFromStream(DataInputStream in)
			throws IOException {
		CouponCategory cat = new CouponCategory();
		cat.catId = in.readInt();
		cat.catInfo = in.readUTF();
		return cat;
	}

	/**
	 * writeUTF rejects a null catInfo, so a category needs a label before it can be written;
	 * labels over 65535 encoded bytes also fail.
	 */
	public void writeToStream(DataOutputStream out) throws IOException {
		out.writeInt(catId);
		out.writeUTF(catInfo);
	}

	public int getCatId() {
		return catId;
	}

	public String getCatInfo() {
		return catInfo;
	}
}
