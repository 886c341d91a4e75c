package com.syleren.network;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base for one request/response exchange. The wire frame is a short packet ID, an int content
 * length, then the content.
 */
public abstract class NetworkPacket {
	
	public static final int GENERAL_FAILURE = -1;
	public static final int SUCCESS = 0;
	public static final int VALID_CELL_SESSION_REQUIRED = -2;
	public static final int NETWORK_FAILURE = -3;
	
	public static final String TAG = NetworkPacket.class.getSimpleName();
	
	/*
	 * Fields set by the packet subclass on serialization
	 */
    public int packetID;
    /**
     * When true the request goes to the plain http host instead of the server URL's own scheme.
     */
    public boolean isPlainRequest = false;
    protected boolean isCancelled = false;
    /**
     * Initial buffer capacity for serializeContents output; it only avoids regrowth and does not
     * limit size.
     */
    protected int requestSizeHint = 0;

    /*
     * Fields set on deserialization
     */
	public int responseSize = -1;
	public byte responseCode = (byte) -1;
	public String responseMessage;
	public String responseErrorIDString; // Error id string
	
	/*
	 * Fields set by the packet subclass on deserialization
	 */
	public Object data;
	
	protected NetworkPacket(int packetID) {
		this.packetID = packetID;
	}
	
	protected void beforeExecute(NetworkProvider networkProvider) {
	}
	
	protected void serializeContents(DataOutputStream out) throws IOException {
	}
	
	/**
	 * On an IOException the frame may be partly written, and whatever was written is returned.
	 */
	protected byte[] serializePacketToStream() {
		// Get the payload of the packet
		byte[] packetContents = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		try {
		    ByteArrayOutputStream packetContentsOutBOS = new ByteArrayOutputStream(requestSizeHint);
		    DataOutputStream packetContentsOut = new DataOutputStream(packetContentsOutBOS);
		    serializeContents(packetContentsOut);
		    packetContents = packetContentsOutBOS.toByteArray();
		    out.writeShort(packetID); // Packet ID
			out.writeInt(packetContents.length); // Packet content length
			out.write(packetContents);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return baos.toByteArray();
	}
	
	protected void deserializeContents(DataInputStream in, int responseSize) throws IOException {
	}
	
	private byte deserializeEachPacketFromStream(DataInputStream din) throws IOException {
		byte responseValue = 0;
		try {
			din.readShort(); // packet ID
			responseSize = din.readInt();
			// A length above 1000000 means the stream is out of step, so parsing stops instead of
			// allocating a huge buffer.
			if( responseSize > 1000000 ){
				throw new IOException("Abnormally large packet length received; check for protocol alignment issue");
			}
			responseCode= din.readByte();
			responseMessage = din.readUTF();
			responseErrorIDString = din.readUTF();
			// On success the payload is read into its own buffer so a subclass cannot read past
			// its packet.
			if (responseCode == SUCCESS) {	//	success
				//		Read the response of the payload. 
				byte[] rawPacketStream = new byte[getResponsePayloadSize()];
				try {
					din.read(rawPacketStream);
				} catch (Exception e) {
					e.printStackTrace();
				}
				ByteArrayInputStream binstream = new ByteArrayInputStream(rawPacketStream);
				DataInputStream byteIn = new DataInputStream(binstream);
				// Now call the packet specific logic
				deserializeContents(byteIn, getResponsePayloadSize());
			} else {
				responseValue = responseCode;
				// If server code is not success, skip the rest of the
				// payload so the stream stays aligned.
				din.skip(getResponsePayloadSize());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			responseValue = GENERAL_FAILURE;
		}
		return responseValue;
	}
	
	/**
	 * The outer response holds a count of inner packets; each is parsed in turn and the result of
	 * the last one is returned.
	 */
	protected byte deserializeResponseFromStream(DataInputStream din) {
		byte responseValue = 0;
		try {
			din.readShort(); // packet ID
			responseSize = din.readInt();
			if( responseSize > 1000000 ){
				throw new IOException("Abnormally large packet length received; check for protocol alignment issue");
			}
			responseCode= din.readByte();
			responseMessage = din.readUTF();
			responseErrorIDString = din.readUTF();
			if (responseCode == SUCCESS) {	//	success
				//		Read the response of the payload. 
				byte[] rawPacketStream = new byte[getResponsePayloadSize()];
				try {
					din.read(rawPacketStream);
				} catch (Exception e) {
					e.printStackTrace();
				}
				ByteArrayInputStream binstream = new ByteArrayInputStream(rawPacketStream);
				DataInputStream byteIn = new DataInputStream(binstream);
				// Number of packets contained in the response
				short numberOfReturnedPackets = byteIn.readShort();
				// A zero or negative count marks failure; with no inner packets the loop does not
				// run.
				if (numberOfReturnedPackets <= 0) {
					Log.e(TAG, "Fatal Network Deserialization Error!");
					responseValue = GENERAL_FAILURE;
				}
				for (int i = 0; i < numberOfReturnedPackets; i++) {
					responseValue = deserializeEachPacketFromStream(byteIn);
				}
			} else {
				responseValue = responseCode;
				// If server code is not success, skip the rest of the
				// payload so the stream stays aligned.
				din.skip(getResponsePayloadSize());
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseValue = GENERAL_FAILURE;
		}
		return responseValue;
	}
	
	/**
	 * Example: responseSize 20, message "ok" and error ID "E1" give 20 - 1 - 4 - 2 - 2 = 11
	 * payload bytes.
	 */
	private final int getResponsePayloadSize() {
		/**
		 * 1 (byte) for responseCode, 4 for the length prefixes of the two UTF
		 * fields, plus the bytes of the response message and error ID.
		 */
		return responseSize - 1 - 4
				- modifiedUtf8Length(responseMessage)
				- modifiedUtf8Length(responseErrorIDString);
	}
	
	private static int modifiedUtf8Length(String s) {
		int len = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= 0x0001 && c <= 0x007F) {
				len += 1;
			} else if (c > 0x07FF) {
				len += 3;
			} else {
				len += 2;
			}
		}
		return len;
	}
}
