/*
 * Pairs a city name with a GeoPivot; instances come from the constructors, readFromStream or the
 * FakeCity generator, and two cities are equal only if both name and pivot match. It does not
 * implement Serializable.
 */
package com.syleren.data.deal;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

// Used for defining different cities
public class LptCity {
	
	private String name;
	private GeoPivot geoPivot;

	public LptCity(GeoPivot geoPivot, String name) {
		this.geoPivot = geoPivot;
		this.name = name;
	}
	
	public LptCity() {
		this.geoPivot = null;
		this.name = null;
	}
	
	/**
	 * Builds a name numbered 0 to 99, such as City 42, with an empty pivot, so two fake cities
	 * that draw the same number are equal.
	 */
	public static LptCity FakeCity() {
		Random rd = new Random();
		LptCity city = new LptCity();
		city.name = "City " + rd.nextInt(100);
		city.geoPivot = new GeoPivot();
		return city;
	}

	public String getName() {
		return name;
	}

	public GeoPivot getGeoPivot() {
		return geoPivot;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((this.geoPivot == null) ? 0 : this.geoPivot.hashCode());
		result = prime * result
				+ ((this.name == null) ? 0 : this.name.hashCode());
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
		LptCity other = (LptCity) obj;
		if (this.geoPivot == null) {
			if (other.geoPivot != null) {
				return false;
			}
		} else if (!this.geoPivot.equals(other.geoPivot)) {
			return false;
		}
		if (this.name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!this.name.equals(other.name)) {
			return false;
		}
		return true;
	}

	/**
	 * Reads the pivot first and the name after it, the reverse of the constructor's argument
	 * order.
	 */
	public static LptCity readFromStream(DataInputStream in) throws IOException {
		LptCity city = new LptCity();
		city.geoPivot = GeoPivot.readFromStream(in);
		city.name = in.readUTF();
		return city;
	}
}
