/*
 * Decodes one place record from a binary stream and offers display helpers for its category and
 * address. readFromStream reads the fields in a fixed order that must match the sender exactly.
 * Three optional fields are each preceded by a presence byte. The buzz and deal lists are each
 * preceded by a signed short count and decoded by R1PlaceBuzz and R1PlaceDeal. getCategoryAsString
 * and the address helpers only format fields that are already set.
 */
package com.syleren.data.places;

import com.syleren.data.GPSCoordinate;
import com.syleren.data.Guid;

import java.io.DataInputStream;
import java.io.IOException;

public class R1PlaceItem {

  /**
   * Category codes carried in PrimaryCategory; codes 0 through 13 are named, and
   * getCategoryAsString gives a label for each of them except PLACE_POI.
   */
  public static final byte PLACE_POI = 0;
  public static final byte PLACE_RESTAURANT = 1;
  public static final byte PLACE_BAR = 2;
  public static final byte PLACE_CAFE = 3;
  public static final byte PLACE_FAST_FOOD = 4;
  public static final byte PLACE_MUSIC = 5;
  public static final byte PLACE_ARTS = 6;
  public static final byte PLACE_STORE = 7;
  public static final byte PLACE_EDUCATION = 8;
  public static final byte PLACE_GYM = 9;
  public static final byte PLACE_GAS = 10;
  public static final byte PLACE_TRANSPORT = 11;
  public static final byte PLACE_MUSEUM = 12;
  public static final byte PLACE_PARK = 13;

  public Guid Id;

  public String Street;
  public String City;
  public String State;
  public String Zip;

  public GPSCoordinate Coordinates;

  /**
   * Stays 0 when the phone presence byte is not 1; in the same way FacebookPlaceId stays 0 and
   * Activity stays null when their presence bytes are not 1.
   */
  public long PhoneNumber = 0L;
  public String Name;
  public String ThumbnailUrl;
  public String WebsiteUrl;
  public byte PrimaryCategory;
  public R1PlaceActivity Activity;
  public R1PlaceBuzz[] Buzz;
  public String DealTitle;
  public String DealIcon;
  public R1PlaceDeal[] Deals;
  public long FacebookPlaceId;
  
  /**
   * Reads a place item from the provided data input stream.
   * 
   * @param is the data input stream
   * @return the place item
   * @throws IOException if something goes wrong
   */
  public static R1PlaceItem readFromStream(DataInputStream is) throws IOException {
      R1PlaceItem pi = new R1PlaceItem();
      pi.Id = Guid.parseFromStream(is);
      pi.Street = is.readUTF();
      pi.City = is.readUTF();
      pi.State = is.readUTF();
      pi.Zip = is.readUTF();
      
      pi.Coordinates = GPSCoordinate.readGPSCoordinateFromStream(is);

      // Only the value 1 marks the field as present; any other byte skips the field, and reading
      // continues with the next one.
      byte optional = is.readByte();
      if (optional == 1)
      {
          pi.PhoneNumber = is.readLong();
      }

      pi.Name = is.readUTF();
      pi.PrimaryCategory = is.readByte();
      pi.ThumbnailUrl = is.readUTF();
      pi.WebsiteUrl = is.readUTF();

      optional = is.readByte();
      if(optional == 1)
          pi.Activity = R1PlaceActivity.readFromStream(is);

      // The count is a signed short, so 0 gives an empty array, and a negative value makes the
      // array allocation throw NegativeArraySizeException.
      short numPlaceBuzz = is.readShort();
      pi.Buzz = new R1PlaceBuzz[numPlaceBuzz];
      for (int i = 0; i < numPlaceBuzz; ++i)
      {
          pi.Buzz[i] = R1PlaceBuzz.readFromStream(is);
      }

      // DealTitle and DealIcon sit between the buzz list and the deal list on the wire, so moving
      // these reads would shift every later field.
      pi.DealTitle = is.readUTF();
      pi.DealIcon = is.readUTF();

      short numPlaceDeals = is.readShort();  
      pi.Deals = new R1PlaceDeal[numPlaceDeals];
      for (int i = 0; i < numPlaceDeals; ++i)
      {
          pi.Deals[i] = R1PlaceDeal.readFromStream(is);
      }

      optional = is.readByte();
      if (optional == 1)
      {
          pi.FacebookPlaceId = is.readLong();
      }
      return pi;
  } 
  
  /*
   * Maps PrimaryCategory to a display name; categories without a name
   * give an empty string.
   */
  public String getCategoryAsString() {
    String category;
    switch (this.PrimaryCategory) {
      case PLACE_RESTAURANT:
        category = "Restaurant";
        break;
      case PLACE_BAR:
        category = "Bar";
        break;
      case PLACE_CAFE:
        category = "Cafe";
        break;
      case PLACE_FAST_FOOD:
        category = "Fast Food";
        break;
      case PLACE_MUSIC:
        category = "Music";
        break;
      case PLACE_ARTS:
        category = "Arts";
        break;
      case PLACE_STORE:
        category = "Store";
        break;
      case PLACE_EDUCATION:
        category = "Education";
        break;
      case PLACE_GYM:
        category = "Gym";
        break;
      case PLACE_GAS:
        category = "Gas Station";
        break;
      case PLACE_TRANSPORT:
        category = "Transportation";
        break;
      case PLACE_MUSEUM:
        category = "Museum";
        break;
      case PLACE_PARK:
        category = "Park";
        break;
      case PLACE_POI:
      default:
        category = "";
        break;
    }
    
    return category;
  }
  
  /**
   * Joins the fields as "Street, City, State Zip"; for example Street "1 Oak St", City "Austin",
   * State "TX" and Zip "78701" give "1 Oak St, Austin, TX 78701".
   */
  public String getAddress() {
    String address = Street + ", " + City + ", " + State + " " + Zip;
    return address;
  }

  /**
   * Same format as getAddress, without the street.
   */
  public String getCityState() {
    String address = City + ", " + State + " " + Zip;
    return address;
  }

  
}
