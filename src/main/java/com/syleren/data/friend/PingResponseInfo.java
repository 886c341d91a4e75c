/*
 * Decodes a ping reply into public fields: a friend Guid, one status byte and an error string, in
 * that fixed stream order.
 */
package com.syleren.data.friend;

import com.syleren.data.Guid;

import java.io.DataInputStream;
import java.io.IOException;

public class PingResponseInfo
{
	public PingResponseInfo()
	{
		
	}
	
	public Guid FriendId;
	public byte  Status;
	public String PingError;
	
	public static PingResponseInfo readFromStream(DataInputStream ds) throws IOException
	{
		PingResponseInfo toReturn = new PingResponseInfo();
		toReturn.FriendId = Guid.parseFromStream(ds);
		toReturn.Status = ds.readByte();
		toReturn.PingError = ds.readUTF();		
		return toReturn;		
	}
}
