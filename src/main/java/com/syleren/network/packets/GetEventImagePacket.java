/*
 * Downloads an event image scaled to fit a maximum size. The request is the width, height and
 * event Guid, and the image data from the reply is stored in picture.
 */
package com.syleren.network.packets;

import com.syleren.data.Guid;
import com.syleren.network.NetworkPacket;
import com.syleren.network.NetworkUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetEventImagePacket extends NetworkPacket {

	public byte[] picture;
	protected byte mode;
	public int maxWidth;
	public int maxHeight;
	public Guid eventId;

	public GetEventImagePacket(int maxWidth, int maxHeight, Guid eventId) {
		super(NetworkPacketRegistry.PACKET_TYPE_GET_EVENT_IMAGES);
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.eventId = eventId;
	}

	@Override
	public void deserializeContents(DataInputStream din, int lenOfPayload)
			throws IOException {
		picture = NetworkUtils.readImageData(din);
	}

	@Override
	public void serializeContents(DataOutputStream dout) throws IOException {
		// writeShort keeps only the low 16 bits, so sizes must stay within 0 to 65535; 70000, for
		// example, would be sent as 4464.
		dout.writeShort(maxWidth);
		dout.writeShort(maxHeight);
		// The Guid bytes follow with no length prefix.
		dout.write(eventId.getBytes(), 0, eventId.getBytes().length);
	}
}
