/*
 * Reports a batch of ad actions together with the network code and the handset maker and model;
 * serializeContents writes a short count, each action through AdsAction.writeToStream, then three
 * shorts.
 */
package com.syleren.network.packets;

import com.syleren.data.AdsAction;
import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ReportAdsActionPacket extends NetworkPacket
{
	protected AdsAction actions[];
	protected int mnc;
	protected int handsetMaker;
	protected int handsetModel;
	
	public ReportAdsActionPacket( AdsAction actions[], int mnc, int handsetMaker, int handsetModel )
	{
		super( NetworkPacketRegistry.PACKET_TYPE_REPORT_ADS_ACTION );
		this.actions = actions;
		this.mnc = mnc;
		this.handsetMaker = handsetMaker;
		this.handsetModel = handsetModel;
	}
	
	public void deserializeContents( DataInputStream input, int packetLength ) throws IOException
	{
	}

	public void serializeContents( DataOutputStream output ) throws IOException
	{
		short actionNum;
		// A null array is sent as a count of zero with no actions; the cast to short means the
		// array must hold at most 32767 actions.
		if ( actions == null )
			actionNum = 0;
		else
			actionNum = (short)actions.length;
		
		output.writeShort( actionNum );
		for ( int i = 0; i < actionNum; i++ )
			actions[i].writeToStream( output );
		
		// writeShort keeps only the low 16 bits of each int, so 70000 would go out as 4464.
		output.writeShort( mnc );
		output.writeShort( handsetMaker );
		output.writeShort( handsetModel );
	}
}
