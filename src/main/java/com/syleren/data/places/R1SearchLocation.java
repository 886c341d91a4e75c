/*
 * Pairs a location title with its GPS coordinates. readFromStream decodes a modified-UTF-8 title
 * followed by a coordinate, and the class is Serializable with a fixed serialVersionUID.
 */
package com.syleren.data.places;

import com.syleren.data.GPSCoordinate;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * A named search location with its coordinates.
 * 
 */
public class R1SearchLocation implements Serializable {
	private static final long serialVersionUID = -7877571830439536912L;
	public String LocationTitle;
	public GPSCoordinate Coordinates;
	/**
	 * isClientJnjected starts false and is set by neither constructor nor readFromStream.
	 */
	public boolean isClientJnjected = false;

	/**
	 * constructor when there will be no parameters, then this will be used
	 */
	public R1SearchLocation() {
	}

	
	/**
	 * @param LocationTitle
	 * @param Coordinates
	 * 
	 * constructor when there will be parameters, then this will be used
	 */
	public R1SearchLocation(String LocationTitle, GPSCoordinate Coordinates) {
		this.LocationTitle = LocationTitle;
		this.Coordinates = Coordinates;
	}

	/**
	 * @param in
	 *            stream from which the location title and GPS coordinates
	 *            are read
	 * @return R1SearchLocation the location read from the stream
	 * @throws IOException
	 */
	public static R1SearchLocation readFromStream(DataInputStream in)
			throws IOException {
		R1SearchLocation searchLocation = new R1SearchLocation();
		searchLocation.LocationTitle = in.readUTF();
		searchLocation.Coordinates = GPSCoordinate
				.readGPSCoordinateFromStream(in);
		return searchLocation;
	}
}
