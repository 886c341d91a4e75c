/*
 * Combines an optional bounding box and an optional radius into one geographic reference, with a
 * presence flag before each part on the stream. readFromStream and writeToStream use the same
 * layout: box flag, box, radius flag, radius. In equals and hashCode, a missing part matches only
 * another missing part.
 */
package com.syleren.data.deal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class GeoPivot implements Serializable {
	
	private static final long serialVersionUID = 601401768668303636L;

	private GeoBoundingBoxInfo BoundingBoxPivot;
	private GeoRadiusInfo radiusInfo;

	public GeoPivot(GeoBoundingBoxInfo boundingBoxPivot, GeoRadiusInfo radiusInfo) {
		this.BoundingBoxPivot = boundingBoxPivot;
		this.radiusInfo = radiusInfo;
	}
	
	/**
	 * Both parts are null; writing this pivot produces just two zero bytes.
	 */
	public GeoPivot() {
		this.BoundingBoxPivot = null;
		this.radiusInfo = null;
	}

	public static GeoPivot readFromStream(DataInputStream in) throws IOException {
		GeoPivot radiusInfo = new GeoPivot();
		// writeToStream writes each flag as a byte 1 or 0, and readBoolean treats any nonzero byte
		// as true, so the two methods agree.
		boolean hasGeoBoundBox = in.readBoolean();
		if (hasGeoBoundBox) {
			radiusInfo.BoundingBoxPivot = GeoBoundingBoxInfo.readFromStream(in);
		}
		boolean hasGeoRadius = in.readBoolean();
		if (hasGeoRadius) {
			radiusInfo.radiusInfo = GeoRadiusInfo.readFromStream(in);
		}

		return radiusInfo;
	}

	public void writeToStream(DataOutputStream out) throws IOException {
		if (BoundingBoxPivot != null) {
			out.writeByte(1);
			BoundingBoxPivot.writeToStream(out);
		}
		else {
			out.writeByte(0);
		}
		
		if (radiusInfo != null) {
			out.writeByte(1);
			radiusInfo.writeToStream(out);
		}
		else
			out.writeByte(0);
	}

	public GeoBoundingBoxInfo getBoundingBoxPivot() {
		return BoundingBoxPivot;
	}

	public GeoRadiusInfo getRadiusInfo() {
		return radiusInfo;
	}

	/**
	 * For an empty pivot the hash is 31 * (31 * 1 + 0) + 0 = 961.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((this.BoundingBoxPivot == null) ? 0
						: this.BoundingBoxPivot.hashCode());
		result = prime * result
				+ ((this.radiusInfo == null) ? 0 : this.radiusInfo.hashCode());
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
		GeoPivot other = (GeoPivot) obj;
		if (this.BoundingBoxPivot == null) {
			if (other.BoundingBoxPivot != null) {
				return false;
			}
		} else if (!this.BoundingBoxPivot.equals(other.BoundingBoxPivot)) {
			return false;
		}
		if (this.radiusInfo == null) {
			if (other.radiusInfo != null) {
				return false;
			}
		} else if (!this.radiusInfo.equals(other.radiusInfo)) {
			return false;
		}
		return true;
	}

}
