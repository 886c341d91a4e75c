/*
 * Holds the position decoded from the server's binary reply: latitude, longitude and accuracy in
 * metres. parseFromStream fills these fields directly, and the protected constructor keeps outside
 * callers from building empty instances.
 */
package com.syleren.glmlocation;

import java.io.DataInputStream;
import java.io.IOException;

public class LocationResponse {
	private double mLatitude;
	private double mLongitude;
	private int mAccuracyInMeters;
	
	protected LocationResponse() {
	}
	
	public double getLatitude() {
		return mLatitude;
	}
	
	public double getLongitude() {
		return mLongitude;
	}
	
	public int getAccuracyInMeters() {
		return mAccuracyInMeters;
	}
	
	public static LocationResponse parseFromStream( DataInputStream in) throws IOException {
		LocationResponse lr = null;
		
		// A short and a byte of header are skipped before the result code; any code other than 0
		// returns null without reading further.
		in.readShort();
		in.readByte();
		int code = in.readInt();
		if (code == 0) {
			lr = new LocationResponse();
			// Coordinates arrive as integer millionths of a degree, so 37422000 becomes 37.422.
			lr.mLatitude = ((double) in.readInt())/ 1000000.0D;
			lr.mLongitude = ((double) in.readInt()) / 1000000.0D;
			lr.mAccuracyInMeters = in.readInt();
			in.readInt();
			in.readUTF();
		}
		
		return lr;
	}
	
	@Override
	public int hashCode() {
		return this.toString().hashCode();
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("LocationResponse [ ");
		sb.append("lat = " + mLatitude + "; ");
		sb.append("lon = " + mLongitude + "; ");
		sb.append("accuracy = " + mAccuracyInMeters + " ]");
		
		return sb.toString();
	}
}
