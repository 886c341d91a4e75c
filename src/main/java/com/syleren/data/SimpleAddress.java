/*
 * A serializable address with integer coordinates and text parts, read from a stream as two ints
 * followed by five modified-UTF strings in field order.
 */
package com.syleren.data;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

public class SimpleAddress implements Serializable {
	private static final long serialVersionUID = 2184788723582789421L;

	public int lat;
	public int lon;
	public String address;
	public String city;
	public String state;
	public String zipCode;
	public String displayName;
	
	public SimpleAddress() {
		
	}
	
	public SimpleAddress(int lat,int lon,String addressName) {
		this.lat = lat;
		this.lon = lon;
		this.displayName = addressName;
	}
	
	public static SimpleAddress constructFromStream(DataInputStream din) throws IOException {
		SimpleAddress addr = new SimpleAddress();
		addr.lat  = din.readInt();
		addr.lon = din.readInt();
		addr.address = din.readUTF();
		addr.city = din.readUTF();
		addr.state = din.readUTF();
		addr.zipCode = din.readUTF();
		addr.displayName = din.readUTF();
		
		return addr;
	}
	
	/**
	 * A non-empty displayName wins; otherwise address, city and state are joined with commas, e.g.
	 * "1 Main St,Springfield,IL", and null parts appear as "null".
	 */
	public String getFormatedAddress() {
		return displayName!=null && displayName.length()>0 ? displayName : address+","+city+","+state;
	}
}
