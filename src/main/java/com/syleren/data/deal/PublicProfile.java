/*
 * Holds a user's public profile decoded from a stream: two Guids followed by two UTF strings, read
 * in that fixed order by readFromStream. Setters let callers replace any field after decoding.
 */
package com.syleren.data.deal;

import com.syleren.data.Guid;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

public class PublicProfile implements Serializable
{	
	private static final long serialVersionUID = -4170428942741686304L;
	
	private Guid userId;
	private Guid pictureId;
	private String name;
	private String lastInitial;
	
	public static PublicProfile readFromStream(DataInputStream input) throws IOException
	{
		PublicProfile publicProfile=new PublicProfile();
		
		// The user id comes before the picture id on the wire; swapping these reads would silently
		// exchange the two Guids.
		publicProfile.userId=Guid.parseFromStream(input);
		publicProfile.pictureId=Guid.parseFromStream(input);
		publicProfile.name=input.readUTF();
		publicProfile.lastInitial=input.readUTF();
		
		return publicProfile;
	}

	public Guid getUserId()
	{
		return userId;
	}

	public Guid getPictureId() 
	{
		return pictureId;
	}

	public String getName() 
	{
		return name;
	}

	public String getLastInitial()
	{
		return lastInitial;
	}
	
	public void setUserId(Guid userId) 
	{
		this.userId = userId;
	}

	public void setPictureId(Guid pictureId) 
	{
		this.pictureId = pictureId;
	}

	public void setName(String name) 
	{
		this.name = name;
	}

	public void setLastInitial(String lastInitial) 
	{
		this.lastInitial = lastInitial;
	}
	
}
