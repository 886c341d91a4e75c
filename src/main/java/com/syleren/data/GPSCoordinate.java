/*
 * Stores a position as two ints in degrees times 100000, with a reader and writer for an
 * eight-byte binary form and conversion back to degrees.
 */
package com.syleren.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * This class is used to encapsulate GPS values. 
 *
 */
public class GPSCoordinate implements Serializable {

  private static final long serialVersionUID = 7551431614212787479L;
  public static final int GPS_MULTIPLIER = 100000;

  public GPSCoordinate(int latitude, int longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  /**
   * The cast truncates toward zero: 37.123456 becomes 3712345, dropping the last digit.
   */
  public GPSCoordinate(double latitude, double longitude) {
    // Multiply by GPS multiplier and typecast to an int.
    this.latitude = (int) (latitude * GPS_MULTIPLIER);
    this.longitude = (int) (longitude * GPS_MULTIPLIER);
  }

  public static GPSCoordinate readGPSCoordinateFromStream(DataInputStream in) throws IOException {
    int latitude = in.readInt();
    int longitude = in.readInt();

    return new GPSCoordinate(latitude, longitude);
  }

  /**
   * Writes latitude then longitude as four bytes each, the order readGPSCoordinateFromStream reads
   * them.
   */
  public void writeToStream(DataOutputStream out) throws IOException {
    out.writeInt(latitude);
    out.writeInt(longitude);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (other instanceof GPSCoordinate) {
      GPSCoordinate otherCoord = (GPSCoordinate) other;
      return latitude == otherCoord.latitude && longitude == otherCoord.longitude;
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
	  int result = 17;
	  result = 37*result + (int)(latitude ^ (latitude >>>32));
	  result = 37*result + (int)(longitude ^ (longitude>>>32));
	  return result;
  }
  
  /**
   * True only when both values are nonzero. A coordinate with either part exactly 0 counts as not
   * valid.
   */
  public boolean isValid(){
    if(latitude!=0 && longitude!=0){
      return true;
    }
    return false;
  }
  
  /*
   * Convert to latitude in degrees
   * @return double latitude 
   * */
  public double getDoubleLatitude(){
      // Dividing by a double keeps the fraction: 3712345 gives 37.12345.
      return latitude/100000.0;
  }
  /*
   * Convert to longitude in degrees
   * @return double longtitude 
   * */
  public double getDoubleLongitude(){
    return longitude/100000.0;
}
  /**
   * Values are degrees scaled by GPS_MULTIPLIER, so one unit is 0.00001 degree.
   */
  public int latitude;
  public int longitude;
}
