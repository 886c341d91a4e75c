/*
 * Models a friend whose identity fields come from readFromStream, while the picture URL, last
 * known location, last check-in and distance are filled in afterwards through setters. Equality
 * and hashing both use friendId only. The static helpers accept null and, together with the
 * instance checks, let callers test for location data before touching the nested coordinate.
 */
package com.syleren.data.friend;

import com.syleren.data.Guid;
import com.syleren.util.LptUtil;

import java.io.DataInputStream;
import java.io.IOException;

public class LptFriend 
{
	

	public static final boolean hasValidCordination(LptFriend f)
	{
		return f!= null && f.hasValidCoordinate(); 
	}
	
	public static final boolean hasValidLocationInfo(LptFriend f){
		return (f != null) && f.hasLocationInfo();
	}
	
	public boolean hasValidCoordinate()
	{
		// Reads the location's coordinate only after hasLocationInfo confirms lastKnowLocation is
		// set, so a friend with no location returns false.
		return hasLocationInfo() ? lastKnowLocation.coordinate.isValid():false;
	}
	
	public boolean hasLocationInfo()
	{
		return lastKnowLocation != null ;
	}
	
	public boolean hasCheckinInfo()
	{
		return this.lastCheckinInfo !=null;
	}
	
	public boolean isFacebookFriend()
	{
		// True only when a nonzero Facebook id is present and friendId equals Guid.EMPTY.
		return this.facebookId !=0 && Guid.EMPTY.equals(this.friendId);
	}
	
	public static LptFriend readFromStream(DataInputStream in) throws IOException
	{
		final LptFriend f=new LptFriend();
		f.firstName=in.readUTF();
		f.lastName=in.readUTF();
		f.friendId=Guid.parseFromStream(in);
		f.pictureId=Guid.parseFromStream(in);		
		f.mobile=in.readUTF();
		f.email=in.readUTF();	
		
		// The Facebook id follows only when this flag byte is 1; any other value reads nothing
		// more and leaves facebookId at 0.
		byte hasFBID = in.readByte();
		if(hasFBID == 1){
			f.facebookId =in.readLong();
		}
			
		return f;
	}
	
	
	public String getShortName()
	{
		
		// Gives the first name plus the upper-cased first letter of the last name, so "Ann" and
		// "smith" give "Ann S"; an empty last name makes charAt(0) throw
		// StringIndexOutOfBoundsException.
		return new StringBuffer(firstName)
						.append(' ')
						.append(Character.toUpperCase(lastName.charAt(0)))
						.toString();
	}
	
	public String getDisplayName()
	{
		return new StringBuffer(firstName)
						.append(' ')
						.append(lastName)
						.toString();
		
	}
	
	public String getFormattedMobileNumber()
	{		
		return LptUtil.getFormattedPhoneNumber(mobile);			
	}	
	
	@Override
	public boolean equals(Object o)
	{
		if(this==o)
		{
			return true;
		}
		// instanceof lets a subclass instance equal a plain LptFriend when their friendIds match,
		// which stays consistent with hashCode below.
		if((o instanceof LptFriend))
		{
			final LptFriend f=(LptFriend)o;
			return f.friendId.equals(friendId);
		}
		else
		{
			return false;
		}
	}
	
	public int hashCode()
	{
		return friendId.hashCode();
	}

	public String getFirstName() 
	{
		return firstName;
	}

	public void setFirstName(String firstName) 
	{
		this.firstName = firstName;
	}

	public String getLastName() 
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public Guid getFriendId() 
	{
		return friendId;
	}

	public void setFriendId(Guid friendId) 
	{
		this.friendId = friendId;
	}

	public Guid getPictureId() 
	{
		// A null picture id is replaced by Guid.EMPTY and stored, so this call and later ones
		// never return null.
		if(this.pictureId == null)
			this.pictureId = Guid.EMPTY;
		
		return pictureId;
	}

	public void setPictureId(Guid pictureId) 
	{
		this.pictureId = pictureId;
	}

	public String getMobile() 
	{
		return mobile;
	}

	public void setMobile(String mobile) 
	{
		this.mobile = mobile;
	}

	public String getEmail() 
	{
		return email;
	}

	public void setEmail(String email) 
	{
		this.email = email;
	}

	public long getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(long facebookId) {
		this.facebookId = facebookId;
	}
	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public LptLocationInfo getLastKnowLocation() {
		return lastKnowLocation;
	}

	public void setLastKnowLocation(LptLocationInfo lastKnowLocation) {
		this.lastKnowLocation = lastKnowLocation;
	}

	public LptCheckinInfo getLastCheckinInfo() {
		return lastCheckinInfo;
	}

	public void setLastCheckinInfo(LptCheckinInfo lastCheckinInfo) {
		this.lastCheckinInfo = lastCheckinInfo;
	}
	protected String firstName;
	protected String lastName;
	protected Guid friendId;
	protected Guid pictureId;	
	protected String mobile;
	protected String email;
	protected long facebookId;	

	protected String pictureUrl;
	
	/**
	 * Package-private, unlike the other fields, so classes in this package can assign it directly
	 * without the setter.
	 */
	LptLocationInfo lastKnowLocation;
	LptCheckinInfo lastCheckinInfo;
	protected double distance;
	
	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public boolean hasPicture(){
		return !this.pictureId.isEmpty();
	}
	
	public String toString(){
	
		final StringBuffer buffer = new StringBuffer();
		// Produces text such as "Ann,Smith|Guid=" followed by friendId's toString, or
		// "|Guid=empty" when friendId is null.
		buffer.append(this.firstName).append(",").append(this.lastName);
		
		if(this.friendId !=null)
			buffer.append("|Guid=").append(this.friendId.toString());
		else
			buffer.append("|Guid=empty");
		return buffer.toString();
	}
	
}
