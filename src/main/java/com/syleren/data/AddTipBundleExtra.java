/*
 * Serializable holder for a tip's id, type, city, state and GPS coordinates.
 */
package com.syleren.data;

import java.io.Serializable;

public class AddTipBundleExtra implements Serializable {
private static final long serialVersionUID = 599241969565955476L;
public Guid id;
  public int type;
  public String city;
  public String state;
  public GPSCoordinate coordinates;
}
