package com.syleren.data.friend;

import com.syleren.data.Guid;
import com.syleren.data.QualifiedCoordinate;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * POJO that stores location information
 */
public class LptLocationInfo {

	protected QualifiedCoordinate coordinate;
	protected String label;
	protected Long timestamp;
	protected Guid ownerId;
	
	public LptLocationInfo(){
		
	}
	
	/**
	 * Method reads Location information from the stream
	 * 
	 * @param din
	 * 
	 * @return
	 * 
	 * @throws IOException
	 */
	public static LptLocationInfo readFromStream(final DataInputStream din) throws IOException{
		
		final LptLocationInfo locInfo = new LptLocationInfo();
		locInfo.coordinate = QualifiedCoordinate.readFromStream(din);
		locInfo.label = din.readUTF();
		locInfo.timestamp = din.readLong();
		locInfo.ownerId = Guid.parseFromStream(din);
		
		return locInfo;
		
	}

	/**
	 * @return the coordinate
	 */
	public QualifiedCoordinate getCoordinate() {
		return coordinate;
	}

	/**
	 * @param coordinate the coordinate to set
	 */
	public void setCoordinate(QualifiedCoordinate coordinate) {
		this.coordinate = coordinate;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		// Never returns null: a null label is reported as an empty string.
		return label == null ? "" : label;
	}

	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @return the timestamp
	 */
	public Long getTimestamp() {
		// May be null when built by the no-arg constructor without a timestamp being set.
		return timestamp;
	}

	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return the ownerId
	 */
	public Guid getOwnerId() {
		return ownerId;
	}

	/**
	 * @param ownerId the ownerId to set
	 */
	public void setOwnerId(Guid ownerId) {
		this.ownerId = ownerId;
	}
	
}
