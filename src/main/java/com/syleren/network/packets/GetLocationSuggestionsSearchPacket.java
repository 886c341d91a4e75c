package com.syleren.network.packets;

import com.syleren.data.LocationSuggestion;
import com.syleren.data.QualifiedCoordinate;
import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Searches for location suggestions near a coordinate matching a term.
 */
public class GetLocationSuggestionsSearchPacket extends NetworkPacket {

	/**
	 *  The location to search
	 */
	QualifiedCoordinate loc;

	/**
	 *  the search term
	 */
	public String searchTerm;

	/**
	 *  the number of suggestions to fetch
	 */
	public int resultsToFetch;

	
	/**
	 *  The location suggestions returned
	 */
	public ArrayList<LocationSuggestion> locationSuggestions;
	
	/**
	 * The count arrives as a short but is stored and sent as an int. For example, 25 goes out as
	 * four bytes.
	 */
	public GetLocationSuggestionsSearchPacket(QualifiedCoordinate newLocation, String newSearchTerm, short newResultsToFetch)
	{
		super( NetworkPacketRegistry.PACKET_TYPE_GET_LOCATION_SUGGESTIONS_SEARCH );
		
		loc = newLocation;
		resultsToFetch = newResultsToFetch;
		searchTerm = newSearchTerm;
	}

	/**
	 *  Extract the location suggestions
	 */
	public void deserializeContents(DataInputStream in, int size) throws IOException {
		
		// Get the length of sugesstions
		short len = in.readShort();
		
		// Create an array to hold the suggestions
		locationSuggestions = new ArrayList<LocationSuggestion>(len);
		
		// Extract each suggestions
		for( int i = 0; i < len; ++i ) {
			// Each suggestion is parsed by LocationSuggestion, so the reply layout beyond the
			// count lives there.
			locationSuggestions.add( LocationSuggestion.readFromStream(in) );
		}
	}

	/**
	 *  Request the location suggestions
	 */
	public void serializeContents(DataOutputStream out) throws IOException {
		// The coordinate must be non-null and is written first. The field order must match what
		// the server expects.
		loc.writeToStream(out);
		
		// Write out the search term
		out.writeUTF(searchTerm);
		
		// Write the number of suggestions to request
		out.writeInt(resultsToFetch);

	}



}
