package com.syleren.data.friend;

import com.syleren.data.Guid;
import com.syleren.data.QualifiedCoordinate;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * POJO that stores the Checkin information 
 */
public class LptCheckinInfo{

	protected String text;
	protected String locationLabel;
	protected Guid poiId;
	protected long timestamp;
	protected Guid userId;
	protected Guid pictureId;
	protected QualifiedCoordinate cordinate;
	protected long checkinCount;
	
	public LptCheckinInfo(){
		
	}
	
	/**
	 * Method reads Checkin information from the data input stream
	 * 
	 * @param din
	 * 
	 * @return
	 * 
	 * @throws IOException
	 */
	public static LptCheckinInfo readFromStream(final DataInputStream din) throws IOException{		
		final LptCheckinInfo checkin = new LptCheckinInfo();
		// Fields go through the setters, so any logic added to a setter also runs during decoding.
		checkin.setText(din.readUTF());
		checkin.setLocationLabel(din.readUTF());
		checkin.setPoiId(Guid.parseFromStream(din));
		checkin.setTimestamp(din.readLong());
		checkin.setUserId(Guid.parseFromStream(din));
		checkin.setPictureId(Guid.parseFromStream(din));
		checkin.setCordinate(QualifiedCoordinate.readFromStream(din));
		checkin.setCheckinCount(din.readLong());
		
		return checkin;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param text the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * @return the locationLabel
	 */
	public String getLocationLabel() {
		return locationLabel;
	}

	/**
	 * @param locationLabel the locationLabel to set
	 */
	public void setLocationLabel(String locationLabel) {
		this.locationLabel = locationLabel;
	}

	/**
	 * @return the poiId
	 */
	public Guid getPoiId() {
		return poiId;
	}

	/**
	 * @param poiId the poiId to set
	 */
	public void setPoiId(Guid poiId) {
		this.poiId = poiId;
	}

	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestamp(){
		return this.timestamp;
	}
	/**
	 * @return the userId
	 */
	public Guid getUserId() {
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(Guid userId) {
		this.userId = userId;
	}

	/**
	 * @return the pictureId
	 */
	public Guid getPictureId() {
		return pictureId;
	}

	/**
	 * @param pictureId the pictureId to set
	 */
	public void setPictureId(Guid pictureId) {
		this.pictureId = pictureId;
	}

	/**
	 * @return the coordinate
	 */
	public QualifiedCoordinate getCordinate() {
		return cordinate;
	}

	/**
	 * @param cordinate the coordinate to set
	 */
	public void setCordinate(QualifiedCoordinate cordinate) {
		this.cordinate = cordinate;
	}

	/**
	 * @return the checkinCount
	 */
	public long getCheckinCount() {
		return checkinCount;
	}

	/**
	 * @param checkinCount the checkinCount to set
	 */
	public void setCheckinCount(long checkinCount) {
		this.checkinCount = checkinCount;
	}
	
}
