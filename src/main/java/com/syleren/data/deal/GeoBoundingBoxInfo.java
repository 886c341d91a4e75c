/*
 * Describes a map area by a minimum and a maximum corner coordinate, which can be written to and
 * read from a binary stream and used to get the area's midpoint. Both corners are null when the
 * object is built by the no-argument constructor, and equals and hashCode compare both corners
 * null-safely.
 */
package com.syleren.data.deal;

import com.syleren.data.GPSCoordinate;
import com.syleren.data.QualifiedCoordinate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class GeoBoundingBoxInfo implements Serializable {
	private static final long serialVersionUID = -1924341624958350464L;

	private QualifiedCoordinate minCoordinate;
	private QualifiedCoordinate maxCoordinate;

	public GeoBoundingBoxInfo(QualifiedCoordinate minCoordinate,
			QualifiedCoordinate maxCoordinate) {
		this.minCoordinate = minCoordinate;
		this.maxCoordinate = maxCoordinate;
	}

	public GeoBoundingBoxInfo() {
		this.minCoordinate = null;
		this.maxCoordinate = null;
	}

	/**
	 * Reads two GPS coordinates, minimum corner first, and copies each latitude and longitude into
	 * a QualifiedCoordinate with 0 as the third argument, so that third value is never taken from
	 * the stream.
	 */
	public static GeoBoundingBoxInfo readFromStream(DataInputStream in)
			throws IOException {
		GeoBoundingBoxInfo boundingBoxInfo = new GeoBoundingBoxInfo();
		GPSCoordinate gpsCord;
		gpsCord = GPSCoordinate.readGPSCoordinateFromStream(in);
		boundingBoxInfo.minCoordinate = new QualifiedCoordinate(
				gpsCord.latitude, gpsCord.longitude, 0);

		gpsCord = GPSCoordinate.readGPSCoordinateFromStream(in);
		boundingBoxInfo.maxCoordinate = new QualifiedCoordinate(
				gpsCord.latitude, gpsCord.longitude, 0);

		return boundingBoxInfo;
	}

	/**
	 * Writes the minimum corner, then the maximum, the order readFromStream expects; both corners
	 * must be non-null here.
	 */
	public void writeToStream(DataOutputStream out) throws IOException {
		minCoordinate.writeToStream(out);
		maxCoordinate.writeToStream(out);
	}

	public QualifiedCoordinate getMinCoordinate() {
		return minCoordinate;
	}

	public QualifiedCoordinate getMaxCoordinate() {
		return maxCoordinate;
	}

	// Calculate approximate map center. Not so accurate, since we don't consider mercator projection
	public QualifiedCoordinate getCenterCoordinate() {
		// Takes the halfway point on each axis, so latitudes 10 and 20 give 15 and longitudes -120
		// and -118 give -119; if either corner is null the result is null.
		return (minCoordinate == null || maxCoordinate == null) ? null 
				: new QualifiedCoordinate(minCoordinate.latitude + (maxCoordinate.latitude - minCoordinate.latitude) / 2, 
						minCoordinate.longitude + (maxCoordinate.longitude - minCoordinate.longitude) / 2, 0);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((this.maxCoordinate == null) ? 0 : this.maxCoordinate
						.hashCode());
		result = prime
				* result
				+ ((this.minCoordinate == null) ? 0 : this.minCoordinate
						.hashCode());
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
		GeoBoundingBoxInfo other = (GeoBoundingBoxInfo) obj;
		if (this.maxCoordinate == null) {
			if (other.maxCoordinate != null) {
				return false;
			}
		} else if (!this.maxCoordinate.equals(other.maxCoordinate)) {
			return false;
		}
		if (this.minCoordinate == null) {
			if (other.minCoordinate != null) {
				return false;
			}
		} else if (!this.minCoordinate.equals(other.minCoordinate)) {
			return false;
		}
		return true;
	}
}
