/*
 * Reports feedback on a tip: the body is the tip id as an eight-byte long followed by the feedback
 * text, and the reply body is not read.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ReportTipPacket extends NetworkPacket
{
	public long tipId; 
	public String feedback;
	
	public ReportTipPacket( long tipId, String feedback )
	{
		super( NetworkPacketRegistry.PACKET_TYPE_REPORT_TIP );
		
		this.tipId = tipId;
		this.feedback = feedback;
	}
	
	protected void serializeContents( DataOutputStream output ) throws IOException
	{
		output.writeLong( tipId );
		// A null feedback string throws NullPointerException from writeUTF.
		output.writeUTF( feedback );
	}
	
	protected void deserializeContents( DataInputStream input, int packetLength ) throws IOException
	{
	}
}
