/*
 * Describes a circle around a coordinate, with its radius as a whole number of meters; it can be
 * written to and read from a binary stream and is compared by value.
 */
package com.syleren.data.deal;

import com.syleren.data.GPSCoordinate;
import com.syleren.data.QualifiedCoordinate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class GeoRadiusInfo implements Serializable {
	private static final long serialVersionUID = -2038782801748619663L;
	private QualifiedCoordinate currentCoordinate;
	private int radiusMeters;

	public GeoRadiusInfo(QualifiedCoordinate currentCoordinate, int radiusMeters) {
		this.currentCoordinate = currentCoordinate;
		this.radiusMeters = radiusMeters;
	}

	public GeoRadiusInfo() {
		this.currentCoordinate = null;
		this.radiusMeters = 0;
	}

	/**
	 * Reads a GPS coordinate and keeps only its latitude and longitude, with 0 as the third
	 * argument, then reads the radius as a four-byte int.
	 */
	public static GeoRadiusInfo readFromStream(DataInputStream in)
			throws IOException {
		GeoRadiusInfo radiusInfo = new GeoRadiusInfo();

		GPSCoordinate gpsCord = GPSCoordinate
				.readGPSCoordinateFromStream(in);
		radiusInfo.currentCoordinate = new QualifiedCoordinate(
				gpsCord.latitude, gpsCord.longitude, 0);
		radiusInfo.radiusMeters = in.readInt();

		return radiusInfo;
	}

	/**
	 * Writes the coordinate, then the radius, as readFromStream expects; currentCoordinate must be
	 * non-null, which the no-argument constructor does not ensure.
	 */
	public void writeToStream(DataOutputStream out) throws IOException {
		currentCoordinate.writeToStream(out);
		out.writeInt(radiusMeters);
	}

	public QualifiedCoordinate getCurrentCoordinate() {
		return currentCoordinate;
	}

	public int getRadiusMeters() {
		return radiusMeters;
	}

	/**
	 * With a null coordinate and a radius of 500, the hash is 31 * (31 * 1 + 0) + 500 = 1461.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((this.currentCoordinate == null) ? 0 : this.currentCoordinate
						.hashCode());
		result = prime * result + this.radiusMeters;
		return result;
	}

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
		GeoRadiusInfo other = (GeoRadiusInfo) obj;
		if (this.currentCoordinate == null) {
			if (other.currentCoordinate != null) {
				return false;
			}
		} else if (!this.currentCoordinate.equals(other.currentCoordinate)) {
			return false;
		}
		if (this.radiusMeters != other.radiusMeters) {
			return false;
		}
		return true;
	}

}
