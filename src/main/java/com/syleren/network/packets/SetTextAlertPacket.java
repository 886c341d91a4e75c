/*
 * Builds alert settings as four int bitmasks indexed by the _INDEX constants: the constructor
 * turns each entry of textAlert into bits via assembleSettingValues, and serializeContents writes
 * the four masks, the sign-up flag and a trailing byte.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SetTextAlertPacket extends NetworkPacket 
{
	public static final int SMS_NOTIFICATION_INDEX = 0;
	public static final int EMAIL_NOTIFICATION_INDEX = 1;
	public static final int PUSH_NOTIFICATION_INDEX = 2;
	public static final int PUSH_SOUND_NOTIFICATION_INDEX = 3;
	/**
	 * Only the push and email masks are filled by the constructor; the SMS and push-sound masks
	 * stay 0.
	 */
	private int [] notifications = new int[4];
	private boolean duringSignup;

	/**
	 * Each textAlert entry sets its index bit in the push and/or email masks.
	 */
	public SetTextAlertPacket( int[] textAlert, boolean duringSignup )
	{
		super( NetworkPacketRegistry.PACKET_TYPE_SET_ALERT_SETTINGS_4 );
		
		// For example, textAlert {1, 3, 2} gives push mask 0b011 = 3 and email mask 0b110 = 6, so
		// the body holds the ints 0, 6, 3, 0; a null textAlert throws NullPointerException.
		for ( int i = 0; i < textAlert.length; i++ )
		{
			assembleSettingValues(notifications, i, textAlert[i]);
		}
		this.duringSignup = duringSignup;
	}

	public void deserializeContents( DataInputStream input, int packetLength ) throws IOException
	{
		
	}

	public void serializeContents( DataOutputStream output ) throws IOException
	{
		// Four ints plus two single bytes make an 18-byte body.
		for(int i = 0; i < notifications.length; i++)
			output.writeInt( notifications[i] );
		
		output.writeBoolean( duringSignup );
		
		
		// trailing placeholder byte
		output.writeByte( 0 );
	}


	public void assembleSettingValues( int[] notifications, int index, int alertValue )
	{
		// Java uses only the low five bits of an int shift count, so entry 32 would set bit 0
		// again, the same bit as entry 0.
		int setMask = (1 << index);
		
		// Value 0 or any value outside 1 to 3 sets no bit for that entry.
		if( alertValue == 1 )
		{
			//Add value to push notification
			notifications[PUSH_NOTIFICATION_INDEX] |= setMask;
		}
		else if( alertValue == 2 )
		{
			notifications[EMAIL_NOTIFICATION_INDEX] |= setMask;
		}
		else if( alertValue == 3 )
		{
			notifications[PUSH_NOTIFICATION_INDEX] |= setMask;
			notifications[EMAIL_NOTIFICATION_INDEX] |= setMask;
		}
	}

}
