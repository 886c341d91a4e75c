/*
 * Reports the device position to the server and reads back a single status byte. serializeContents
 * writes, in this order, the foreground flag, the coordinate through its own stream writer, then
 * altitude and the two accuracy values as four-byte ints. isCellSite is kept on the object for
 * callers and is not written.
 */
package com.syleren.network.packets;

import com.syleren.data.QualifiedCoordinate;
import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LocationUpdatePacket extends NetworkPacket
{

	public QualifiedCoordinate location;
	private boolean isForeground;
	public boolean isCellSite; // this is used in the app to know if the update
								// is from cellsite or not
	public byte status;
	private int altitudeInMeter;
	private int horizontalAccuracyInMeter;
	private int verticalAccuracyInMeter;
	
	public LocationUpdatePacket(boolean isForeground, boolean isCellSite,
			QualifiedCoordinate location, int altitudeInMeter,
			int horizontalAccuracyInMeter, int verticalAccuracyInMeter) {
		super(NetworkPacketRegistry.PACKET_TYPE_LOCATION_UPDATE);

		this.location = location;
		this.isForeground = isForeground;
		this.isCellSite = isCellSite;
		this.altitudeInMeter = altitudeInMeter;
		this.horizontalAccuracyInMeter = horizontalAccuracyInMeter;
		this.verticalAccuracyInMeter = verticalAccuracyInMeter;

	}

	@Override
	public void deserializeContents(DataInputStream in, int responseSize)
			throws IOException {

		status = in.readByte();

	}

	@Override
	public void serializeContents(DataOutputStream out) throws IOException {

		out.writeBoolean(isForeground);
		// location must be non-null by the time the packet is serialized, since its writer is
		// called without a check.
		location.writeQualifiedCoordinateToStream(out);
		out.writeInt(altitudeInMeter);
		out.writeInt(horizontalAccuracyInMeter);
		out.writeInt(verticalAccuracyInMeter);

	}

}
