/*
 * Searches for deal places near a coordinate. The body is the coordinate's own writeToStream
 * output followed by the where and what strings. The reply is a short count of DealPlace records
 * followed by a boolean stored in notSupportedInTheArea.
 */
package com.syleren.network.packets.deals;

import com.syleren.data.QualifiedCoordinate;
import com.syleren.data.deal.DealPlace;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.NetworkPacketRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GetNearbyDealPlacesPacket extends NetworkPacket {

	public QualifiedCoordinate location = null;
	public ArrayList<DealPlace> placesNearby;
	public boolean notSupportedInTheArea = false;
	public String where;
	public String what;

	public GetNearbyDealPlacesPacket(QualifiedCoordinate cord, String where, String what) {
		super(NetworkPacketRegistry.PACKET_TYPE_GET_DEAL_PLACES);
		this.placesNearby = new ArrayList<DealPlace>();
		location = cord;
		this.where = where;
		this.what = what;
	}

	@Override
	protected void serializeContents(DataOutputStream stream) throws IOException {
		// A null coordinate throws NullPointerException here, before anything is written.
		location.writeToStream(stream);
		stream.writeUTF(where);
		stream.writeUTF(what);
	}

	@Override
	protected void deserializeContents(DataInputStream stream, int length) throws IOException {
		short size = stream.readShort();
		placesNearby.clear();
		for (int i = 0; i < size; i++) {
			DealPlace place = DealPlace.readFromStream(stream);
			placesNearby.add(place);
		}
		// The flag comes after the list, so it is read only once every place has been parsed.
		notSupportedInTheArea = stream.readBoolean();
	}

}
