/*
 * Helpers for the binary wire format. They read fixed-size and length-prefixed byte arrays from a
 * DataInputStream in chunks of at most 512 bytes, throwing IOException when the stream ends early,
 * and they write arrays with a short length prefix.
 */
package com.syleren.network;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class NetworkUtils {

	public static byte[] readGUID(DataInputStream in) throws IOException {
		byte[] guid = new byte[16];
		readByteBigByteArray(in, guid);
		return guid;
	}
	
	public static byte[] readSmallByteArray(DataInputStream in) throws IOException {
		// The two-byte signed prefix caps an array at 32767 bytes, and a negative length is
		// rejected before allocating.
		short array_length = in.readShort();
		if (array_length < 0) {
			throw new IOException("Invalid data size: " + array_length);
		}
		byte[] array = new byte[array_length];
		readByteBigByteArray(in, array);
		return array;
	}
	
	public static byte[] readImageData(DataInputStream in) throws IOException {
		int array_length = in.readInt();
		if (array_length < 0) {
			throw new IOException("Invalid data size: " + array_length);
		}
		// Data is copied through a growing buffer, so a large declared length does not allocate
		// its full size before the data arrives. For 1200 bytes the loop reads 512, 512, then 176.
		return readBytes(in, array_length);
	}
	
	private static final int CHUNK = 512;
	
	private static byte[] readBytes(DataInputStream in, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, CHUNK));
		byte[] buffer = new byte[CHUNK];
		int remaining = length;
		while (remaining > 0) {
			int read = in.read(buffer, 0, Math.min(CHUNK, remaining));
			if (read <= 0) {
				throw new IOException("Premature end of stream or incorrect data size");
			}
			out.write(buffer, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}
	
	public static void readByteBigByteArray(DataInputStream in, byte[] spaceForDataArray) throws IOException {
		int receivedData = 0;

		// Loops because read may return fewer bytes than asked. A zero-length array returns at
		// once, and a read returning 0 or -1 throws.
		while (receivedData != spaceForDataArray.length) {
			int currentReadLength = 0;
			currentReadLength += in.read(spaceForDataArray, receivedData, Math.min(CHUNK, (spaceForDataArray.length - receivedData)));

			if (currentReadLength <= 0) {
				throw new IOException("Premature end of stream or incorrect data size");
			} else {
				receivedData += currentReadLength;
			}
		}
	}
	
	public static void writeByteArrayAndSize(byte[] data, DataOutputStream output) throws IOException {
		// Null is written as length 0, so readSmallByteArray gives back an empty array, not null.
		if (data == null) {
			output.writeShort(0);
		} else {
			output.writeShort(data.length);
			output.write(data);
		}		
	}
}
