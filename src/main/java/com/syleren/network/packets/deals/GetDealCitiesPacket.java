/*
 * Requests the city list with an empty body. It fills cities from a short count followed by that
 * many LptCity records.
 */
package com.syleren.network.packets.deals;

import com.syleren.data.deal.LptCity;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.NetworkPacketRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GetDealCitiesPacket extends NetworkPacket {

	public GetDealCitiesPacket() {
		super(NetworkPacketRegistry.PACKET_TYPE_GET_CITIES);
	}

	public ArrayList<LptCity> cities = new ArrayList<LptCity>();

	@Override
	protected void deserializeContents(DataInputStream stream, int length) throws IOException {
		int size = stream.readShort();
		// Clearing first means a reused packet holds only the newest cities. A count read as zero
		// or negative skips the loop and leaves the list empty.
		cities.clear();
		for (int i = 0; i < size; i++) {
			LptCity city = LptCity.readFromStream(stream);
			cities.add(city);
		}
	}

	@Override
	protected void serializeContents(DataOutputStream stream) throws IOException {
	}

}
