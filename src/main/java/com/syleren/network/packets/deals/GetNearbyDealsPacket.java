/*
 * Requests deals around a GeoPivot, whose writeToStream produces the entire body. It reads back a
 * short-counted list of LptDeal records followed by an area-support flag. The pivot is kept and
 * exposed through getGeoPivot.
 */
package com.syleren.network.packets.deals;

import com.syleren.data.deal.GeoPivot;
import com.syleren.data.deal.LptDeal;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.NetworkPacketRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GetNearbyDealsPacket extends NetworkPacket {
	private GeoPivot geoPivot;

	public ArrayList<LptDeal> nearbyDeals;
	public boolean NotSupportedInTheArea;

	public GetNearbyDealsPacket(GeoPivot pivot) {
		super(NetworkPacketRegistry.PACKET_TYPE_GET_NEARBY_DEAL);
		nearbyDeals = new ArrayList<LptDeal>();
		this.geoPivot = pivot;
	}

	@Override
	protected void deserializeContents(DataInputStream stream, int length) throws IOException {
		short size = stream.readShort();
		// Clearing first makes each reply replace the list rather than append to it. With a count
		// of zero the list ends empty and only the flag is read.
		nearbyDeals.clear();
		for (int i = 0; i < size; i++) {
			nearbyDeals.add(LptDeal.readFromStream(stream));
		}
		NotSupportedInTheArea = stream.readBoolean();
	}

	@Override
	protected void serializeContents(DataOutputStream stream) throws IOException {
		geoPivot.writeToStream(stream);
	}

	public GeoPivot getGeoPivot() {
		return geoPivot;
	}
}
