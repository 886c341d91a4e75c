/*
 * Extends GPSCoordinate with an integer uncertainty and a source tag, and moves latitude,
 * longitude and uncertainty through data streams as three ints in that order.
 */
package com.syleren.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class QualifiedCoordinate extends GPSCoordinate {
	public static final byte SOURCE_GPS = 0,
					  	   	 SOURCE_NETWORK = 1,
					  	   	 SOURCE_CELLSITE = 2;
	
	public int uncertainty;
	public byte source = SOURCE_GPS;
	
	public QualifiedCoordinate(double latitude, double longitude,float accuracy) {
		super(latitude,longitude);
		// The cast truncates toward zero, so an accuracy of 12.9 becomes 12, and source keeps its
		// default SOURCE_GPS.
		uncertainty = (int)accuracy;
	}
	
	public QualifiedCoordinate(int lat,int lon,int uncertainty, byte source) {
		super(lat,lon);
		this.uncertainty = uncertainty;
		this.source = source;
	}

    public QualifiedCoordinate(int lat, int lon, int uncertainty)
    {
        super(lat,lon);
        this.uncertainty = uncertainty;
    }

	//builds a QualifiedCoordinate object from the given stream
    public static QualifiedCoordinate readFromStream(DataInputStream in) throws IOException
	{
        int lat = in.readInt();
        int lon = in.readInt();
        int uncertainty = in.readInt();

        // The source byte is not part of the stream, so a coordinate read here always carries
        // SOURCE_GPS.
        QualifiedCoordinate instance = new QualifiedCoordinate(lat,lon,uncertainty);

        return instance;
    }

	public void writeQualifiedCoordinateToStream(DataOutputStream out) throws IOException
	{
        out.writeInt(this.latitude);
        out.writeInt(this.longitude);
        out.writeInt(this.uncertainty);
    }

    @Override
    public String toString()
    {
        // Only the two int coordinates appear; uncertainty and source are left out.
        return latitude+","+longitude;
    }

}
