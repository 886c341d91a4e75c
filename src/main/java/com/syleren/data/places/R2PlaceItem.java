/*
 * Holds one place: its id, address parts, coordinates, phone and web links, category code,
 * optional check-in activity, deal text with a list of deals, and an optional external place id.
 * readFromStream decodes all of these in one fixed order from a binary stream, handing nested
 * parts to GPSCoordinate, R1PlaceActivity and R2PlaceDeal. getCategoryAsString maps a category
 * code to a display word, and getAddress and getCityState join the non-blank address parts into
 * one string.
 */
package com.syleren.data.places;

import com.syleren.data.GPSCoordinate;
import com.syleren.data.Guid;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * <p><code>PlaceItem</code> is a data object
 * to hold information about a Place. A Place may have one or more deals
 * associated with it.</p>
 *
 */
public class R2PlaceItem {

	/**
	 * Category codes stored in PrimaryCategory run from 0 to 27 without gaps, plus 127 for
	 * PLACE_OTHER.
	 */
	public static final byte PLACE_POI = (byte) 0;	               
	public static final byte PLACE_RESTAURANT = (byte) 1;	               
	public static final byte PLACE_BAR = (byte) 2;		               
	public static final byte PLACE_CAFE = (byte) 3;		               
	public static final byte PLACE_FAST_FOOD = (byte) 4;	               
	public static final byte PLACE_MUSIC = (byte) 5;		               
	public static final byte PLACE_ARTS = (byte) 6;		               
	public static final byte PLACE_STORE = (byte) 7;		               
	public static final byte PLACE_EDUCATION = (byte) 8;	               
	public static final byte PLACE_GYM = (byte) 9;		               
	public static final byte PLACE_GAS = (byte) 10;		               
	public static final byte PLACE_TRANSPORT = (byte) 11;	               
	public static final byte PLACE_MUSEUM = (byte) 12;	               
	public static final byte PLACE_PARK = (byte) 13;		               
	public static final byte PLACE_BUSINESS = (byte) 14;	               
	public static final byte PLACE_HEALTH= (byte) 15;	               
	public static final byte PLACE_COMMUNITY= (byte) 16;  	       	
	public static final byte PLACE_GALLERIES = (byte) 17;	               
	public static final byte PLACE_GROCERY = (byte) 18;	               
	public static final byte PLACE_HOTEL_MOTEL = (byte) 19; 	    	    
	public static final byte PLACE_NIGHTCLUBS = (byte)20;
	public static final byte PLACE_OUTDOORS= (byte) 21; 
	public static final byte PLACE_RESIDENCE = (byte) 22;
	public static final byte PLACE_SALONS = (byte) 23;
	public static final byte PLACE_SPAS = (byte) 24;
	public static final byte PLACE_SPORTS = (byte) 25;
	public static final byte PLACE_MOVIES = (byte) 26;
	public static final byte PLACE_NONE = (byte) 27;
	public static final byte PLACE_OTHER = (byte) 127; 
	/**
	 * MAX_CATEGORY equals PLACE_NONE, which is 27, so PLACE_OTHER at 127 lies above it.
	 */
	public static final byte MAX_CATEGORY = PLACE_NONE;
	                                         		
	public Guid Id;
	public String Street;
	public String City;
	public String State;
	public String Zip;
	public GPSCoordinate Coordinates;
	public String PhoneNumber;
	public String Name;
	public byte PrimaryCategory;
	public String ThumbnailUrl;
	public String WebsiteUrl;
	public R1PlaceActivity Activity;
	public String DealTitle;
	public String CategoryDealIconUrl;
	public String DealIcon;
	public boolean DisplayDealIconWithTitle;
	public R2PlaceDeal[] Deals;
	public long FacebookPlaceId; // 0 if not from facebook

	public R2PlaceItem() {
	}

	public static R2PlaceItem readFromStream(DataInputStream in) throws IOException {
		R2PlaceItem placeItem = new R2PlaceItem();
		
		// The read order must match the sender exactly. Each readUTF takes a 2-byte length and
		// then that many bytes, so one misplaced read shifts every later field.
		placeItem.Id = Guid.parseFromStream(in);
		
		//Address strings
		placeItem.Street = in.readUTF();
		placeItem.City = in.readUTF();
		placeItem.State = in.readUTF();
		placeItem.Zip = in.readUTF();
	
		// GPS Coordinates
		placeItem.Coordinates = GPSCoordinate.readGPSCoordinateFromStream(in);
		
		//PhoneNumber
		placeItem.PhoneNumber = in.readUTF();

		//Place Title
		placeItem.Name = in.readUTF();
		
		//PrimaryCategory
		placeItem.PrimaryCategory = in.readByte();
		
		//Thumbnail Url
		placeItem.ThumbnailUrl = in.readUTF();
		
		//Website Url
		placeItem.WebsiteUrl = in.readUTF();

		//checking for activity if exits
		byte isActivity = in.readByte();
		// Activity is read only when the flag byte is 1. Otherwise it stays null rather than
		// empty, so code using it must check for null or substitute getEmptyActivity.
		if (isActivity == 1) {
			placeItem.Activity =  R1PlaceActivity.readFromStream(in);
		}

		placeItem.DealTitle = in.readUTF();
		placeItem.CategoryDealIconUrl =  in.readUTF();
		placeItem.DealIcon =  in.readUTF();
		placeItem.DisplayDealIconWithTitle =  in.readBoolean();
	
		// The deal count is a signed short, and a count of zero yields an empty array.
		short dealsSize = in.readShort();
		placeItem.Deals = new R2PlaceDeal[dealsSize];
		for (int i = 0; i < dealsSize; i++) {
			placeItem.Deals[i] =  R2PlaceDeal.readFromStream(in);
		}
		
		byte foreignExists = in.readByte();
		// Only a flag of 1 is followed by the 64-bit id. Otherwise FacebookPlaceId keeps its
		// default of 0.
		if(foreignExists == 1) placeItem.FacebookPlaceId = in.readLong();
		
		return placeItem;
	}

	/**
	 * @return category as string
	 */
	public static String getCategoryAsString(byte categoryID) {
		String category;
		// PLACE_POI and any unlisted code both yield an empty string. For example, 7 gives
		// "Shopping" while 28 gives "".
		switch (categoryID) {
	        case PLACE_POI:
	        	category =  "";
	            break;
	        case PLACE_RESTAURANT:
	        	category =  "Restaurant" ;
	            break;
	        case PLACE_BAR:
	        	category =  "Bar" ;
	            break;
	        case PLACE_CAFE:
	        	category =  "Cafe" ;
	            break;
	        case PLACE_FAST_FOOD:
	        	category =  "Fast Food" ;
	            break;
	        case PLACE_MUSIC:
	        	category =  "Music" ;
	            break;
	        case PLACE_ARTS:
	        	category =  "Arts" ;
	            break;
	        case PLACE_STORE:
	        	category =  "Shopping" ;
	            break;
	        case PLACE_EDUCATION:
	        	category =  "School" ;
	            break;
	        case PLACE_GYM:
	        	category =  "Fitness" ;
	            break;
	        case PLACE_GAS:
	        	category =  "Fuel" ;
	            break;
	        case PLACE_TRANSPORT:
	        	category =  "Transportation" ;
	            break;
	        case PLACE_MUSEUM:
	        	category =  "Museum" ;
	            break;
	        case PLACE_PARK:
	        	category =  "Park" ;
	            break;
	        case PLACE_BUSINESS:
	        	category =  "Business";
	            break;
	        case PLACE_HEALTH:
	        	category =  "Healthcare";
	            break;
	        case PLACE_COMMUNITY:
	        	category =  "Community";
	            break;
	        case PLACE_GALLERIES:
	        	category =  "Galleries";
	            break;
	        case PLACE_GROCERY:
	        	category =  "Grocery Store";
	            break;
	        case PLACE_HOTEL_MOTEL:
	        	category =  "Hotel";
	            break;
	        case PLACE_NIGHTCLUBS:
	        	category =  "Nightclub";
	            break;
	        case PLACE_OUTDOORS:
	        	category =  "Outdoors";
	            break;
	        case PLACE_RESIDENCE:
	        	category =  "Residence";
	            break;
	        case PLACE_SALONS:
	        	category =  "Salon";
	            break;
	        case PLACE_SPAS:
	        	category =  "Spa";
	            break;
	        case PLACE_SPORTS:
	        	category =  "Sports";
	            break;
	        case PLACE_MOVIES:
	        	category =  "Movie";
	            break;
	        case PLACE_NONE:
	        	category =  "No Category";
	            break;
	        case PLACE_OTHER:
	        	category =  "Other";
	            break;
	        default:
	        	category =   "";
	            break;
		}
		return category;
	}
	
	/**
	 * @return the primary category as string
	 */
	public String getCategoryAsString() {
		// Maps this place's own PrimaryCategory through the static table.
		return getCategoryAsString(PrimaryCategory);
	}

	/**
	 * @return the address on a single line
	 */
	public String getAddress(){
		// The single-line form puts ", " after the street instead of a line break.
		return getAddress(false);
	}
	
	/**
	 * @param inTwoLines whether the street goes on its own line
	 * @return the address
	 */
	public String getAddress(boolean inTwoLines) {
		// Address format :: Street, City, State, Zip (if available)
		StringBuilder strBuilder = new StringBuilder(50);
		// Each part is skipped when it is blank after trimming, but is appended untrimmed. With
		// Street "1 Main", City "Reno", State "NV", Zip "" and inTwoLines false, the result is "1
		// Main, Reno, NV " with a trailing space.
		if(!Street.trim().equals("")){
			if(inTwoLines)
				strBuilder.append(Street + "\n");
			else
				strBuilder.append(Street + ", ");
		}
		
		if(!City.trim().equals(""))
			strBuilder.append(City + ", ");
		
		if(!State.trim().equals(""))
			strBuilder.append(State + " ");
		
		if(!Zip.trim().equals(""))
			strBuilder.append(Zip);
		return strBuilder.toString();
	}

	/**
	 * @return city, state and zip
	 */
	public String getCityState() {
		// (if available) City, State Zip
		StringBuilder strBuilder = new StringBuilder();
		// Joins parts the same way as getAddress but without the street. City "", State "NV" and
		// Zip "89501" give "NV 89501".
		if(!City.trim().equals(""))
			strBuilder.append(City + ", ");
		
		if(!State.trim().equals(""))
			strBuilder.append(State + " ");
		
		if(!Zip.trim().equals(""))
			strBuilder.append(Zip);
		return strBuilder.toString();

	}

	@Override
	public String toString() {
		// Shows only Name; the id, address and deals are left out.
		return "R2PlaceItem [Name=" + Name + "]";
	}
}
