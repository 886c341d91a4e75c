/*
 * Holds one place suggestion read from a binary stream: display text, a type byte from the TYPE_
 * constants, coordinates, and optional point-of-interest or event details. readFromStream reads
 * the fixed fields, then a flag byte before each optional part, and reads that part only when the
 * flag is 1. createEmptySuggestion builds a placeholder at the location from
 * LptUtil.getMyLocation, and clone makes a shallow copy.
 */
package com.syleren.data;

import com.syleren.util.LptUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

public class LocationSuggestion implements Serializable {
  private static final long serialVersionUID = -4468829181812253974L;
  public static final byte TYPE_UNKNOWN = 0;
  public static final byte TYPE_USER_INPUT = 1;
  public static final byte TYPE_MY_PLACE = 2;
  public static final byte TYPE_POI = 3;
  public static final byte TYPE_INTERSECTION = 4;
  public static final byte TYPE_NEIGHBOUR = 5;
  public static final byte TYPE_CITY = 6;
  public static final byte TYPE_ADDRESS = 7;
  public static final byte TYPE_AOI = 8;
  public static final byte TYPE_YELP = 9;
  public static final byte TYPE_EVENT = 10;
  
  public static class PoiSuggestionInfo implements Serializable {
    private static final long serialVersionUID = 6332926127418911328L;

    public static PoiSuggestionInfo readFromStream(DataInputStream is) throws IOException {
      PoiSuggestionInfo info = new PoiSuggestionInfo();
      info.poiId = Guid.parseFromStream(is);
      info.address = is.readUTF();
      // A count of 0 gives an empty array, not null. A negative count makes the array creation
      // throw NegativeArraySizeException.
      short numCategories = is.readShort();
      info.categories = new String[numCategories];
      for (int i = 0; i < numCategories; i++) {
        info.categories[i] = is.readUTF();
      }
      return info;
    }
    public Guid poiId;
    public String address;
    public String[] categories;
  }
  
  public static class EventSuggestionInfo implements Serializable {
    private static final long serialVersionUID = 2917672629484254426L;
    
    /**
     * Reads a 16-byte event Guid, then the venue name and venue address.
     */
    public static EventSuggestionInfo readFromStream(DataInputStream is) throws IOException {
      EventSuggestionInfo info = new EventSuggestionInfo();
      info.eventId = Guid.parseFromStream(is);
      info.venueName = is.readUTF();
      info.venueAddress = is.readUTF();
      return info;
    }
    
    public Guid eventId;
    
    // The current suggestion string should hold the event's name.
    public String venueName;
    public String venueAddress;
  }
  
  /**
   * Leaves both detail parts null.
   */
  public static LocationSuggestion createEmptySuggestion() {
    LocationSuggestion toReturn = new LocationSuggestion();
    toReturn.suggestion = "Unnamed Place";
    toReturn.location = LptUtil.getMyLocation();
    toReturn.locationType = TYPE_UNKNOWN;
    return toReturn;
  }
  
  /**
   * Any flag value other than 1 skips its part and leaves that field null. The event flag is read
   * after the point-of-interest part, so both flags must be present even when unused.
   */
  public static LocationSuggestion readFromStream(DataInputStream is) throws IOException {
    LocationSuggestion loc = new LocationSuggestion();
    loc.suggestion = is.readUTF();
    loc.locationType = is.readByte();
    loc.location = GPSCoordinate.readGPSCoordinateFromStream(is);
    byte poiSuggestionExists = is.readByte();
    if (poiSuggestionExists == (byte)1) {
      loc.poiSuggestionItem = PoiSuggestionInfo.readFromStream(is);
    }
    byte eventSuggestionExists = is.readByte();
    if (eventSuggestionExists == (byte)1) {
      loc.eventSuggestionItem = EventSuggestionInfo.readFromStream(is);
    }
    return loc;
  }
  
  /**
   * Shallow copy: the coordinate and the detail objects are shared with the original, so changing
   * their fields affects both.
   */
  @Override
  public LocationSuggestion clone() {
    final LocationSuggestion clone = new LocationSuggestion();
    clone.eventSuggestionItem = eventSuggestionItem;
    clone.location = location;
    clone.locationType = locationType;
    clone.poiSuggestionItem = poiSuggestionItem;
    clone.suggestion = suggestion;
    return clone;
  }
  
  public String suggestion;
  public byte locationType;
  public GPSCoordinate location;
  public PoiSuggestionInfo poiSuggestionItem;
  public EventSuggestionInfo eventSuggestionItem;
}
