/*
 * Decodes a friend's Guid, then a signed short count, then that many R1FriendPlace records.
 */
package com.syleren.data.friend;

import com.syleren.data.Guid;

import java.io.DataInputStream;
import java.io.IOException;

public class R1FriendPlacesContainer {
	public Guid friendId;
	public R1FriendPlace[] visitedPlaces;

	public static R1FriendPlacesContainer readFromStream(DataInputStream ds) throws IOException
	{
		R1FriendPlacesContainer container = new R1FriendPlacesContainer();
		container.friendId = Guid.parseFromStream(ds);
		short arraySize = ds.readShort();
		container.visitedPlaces = new R1FriendPlace[arraySize];
		// Each place reads its own bytes from ds, so the records must be read back to back in this
		// loop with nothing in between.
		for(short i = 0; i< container.visitedPlaces.length;i++)
		{
			container.visitedPlaces[i] = R1FriendPlace.readFromStream(ds);		 
		}
		
		 return container;
	}

}
