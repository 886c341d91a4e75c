/*
 * Asks for addresses near a coordinate: serializeContents sends latitude and longitude as ints and
 * a result limit as a short (10 bytes), and deserializeContents builds matchList from the counted
 * addresses in the reply.
 */
package com.syleren.network.packets;

import com.syleren.data.QualifiedCoordinate;
import com.syleren.data.SimpleAddress;
import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ReverseGeocodePacket extends NetworkPacket
{

	public ArrayList<SimpleAddress> matchList;

	private int lat;
	private int lon;

	short maxResult;

	
	
	public ReverseGeocodePacket( QualifiedCoordinate cord, short maxResult )
	{
			super( NetworkPacketRegistry.PACKET_TYPE_REVERSE_GEOCODING );
			// The coordinate values are copied into ints, so later changes to cord do not affect
			// the request; a null cord throws NullPointerException.
			lat = cord.latitude;
			lon = cord.longitude;
			this.maxResult = maxResult;
	}

	public void deserializeContents( DataInputStream input, int packetLength ) throws IOException
	{
		// readShort is signed, so a count above 32767 arrives negative and the loop leaves
		// matchList empty.
		int size = input.readShort();
		// A fresh list replaces any earlier matchList, so it holds only the latest reply's
		// results.
		this.matchList = new ArrayList<SimpleAddress>();
		
		for(int i=0; i<size; i++){
			this.matchList.add(SimpleAddress.constructFromStream( input ));
		}
		
	}

	public void serializeContents( DataOutputStream output ) throws IOException
	{
		
		
		output.writeInt(lat);
		output.writeInt(lon);
		
		output.writeShort( this.maxResult );

	}
}
