/*
 * Collects actions on one sponsored point of interest and reports them in one request; addAction,
 * hasActions and clearActions manage the pending list, and serializeContents writes its current
 * contents.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ReportSponsoredResultActionsPacket extends NetworkPacket
{
	public static byte PROFILE = 0;
	public static byte MAP = 1;
	public static byte WEBSITE = 2;
	public static byte REVIEW = 3;
	public static byte OFFER = 4;
	
	public static byte PLATFORM_ANDROID = 1;
	
	/**
	 * Actions are boxed byte codes kept in the order they were added, duplicates included.
	 */
	Vector<Integer> actions = new Vector<Integer>();
	byte[] poiId; 
		
	public ReportSponsoredResultActionsPacket( byte[] id ) 
	{
		super( NetworkPacketRegistry.PACKET_TYPE_REP_SPONSORED_ACTIONS );
		poiId = id;
	}

	public void addAction( byte action ) 
	{
		actions.addElement( new Integer( action ));
	}
		
	public boolean hasActions() 
	{
		return actions.size() > 0;
	}
		
	public void clearActions()
	{
		actions.clear();
	}
		
	public void deserializeContents( DataInputStream input, int packetLength ) throws IOException
	{
	}
	
	public void serializeContents( DataOutputStream output ) throws IOException
	{
		output.writeShort( actions.size() );
			
		// Each entry repeats the full poiId before its action byte, so n actions with a 16-byte id
		// take 2 + n × 17 + 1 bytes, 37 for two actions.
		for ( int i = 0; i < actions.size(); i++ ) 
		{
			output.write( poiId, 0, poiId.length );
			output.writeByte( ((Integer)actions.elementAt( i )).intValue() );
		}
			
		// The platform byte ends the body even when the count is zero.
		output.writeByte( PLATFORM_ANDROID );
	}
}
