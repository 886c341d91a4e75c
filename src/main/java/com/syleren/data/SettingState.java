/*
 * Holds a user's notification settings: one alert mode per event type, friend auto-alert ids with
 * matching radii, social link flags, a photo and a server sync time. isEqualTo and copy cover only
 * the text alerts, auto alerts and photo, leaving out the link flags, coordinates and
 * lastUpdateTime. convertToByte and covertFromByte share one fixed binary layout that holds
 * everything except the photo and coordinates, so the two must change together.
 */
package com.syleren.data;

import com.syleren.network.NetworkUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

public class SettingState implements Cloneable, Serializable {
	private static final long serialVersionUID = 8855431720176106095L;

	/**
	 * Alert modes; ALERT_PNS_AND_EMAIL, 3, equals ALERT_PNS | ALERT_EMAIL.
	 */
	final public static int ALERT_OFF = 0,
				  			ALERT_PNS = 1,
				  			ALERT_EMAIL = 2,
				  			ALERT_PNS_AND_EMAIL = 3;
	
	
	public final static int ALERT_FRIEND_REQUEST_INDEX = 0;
	public final static int ALERT_FRIEND_REQUEST_ACCEPTED_INDEX = 1;
	public final static int ALERT_COMMENT_INDEX = 2;
	public final static int ALERT_EVENT_INVITATION_INDEX = 3;
	public final static int ALERT_PINGPONG_INDEX = 4;
	public final static int ALERT_FRIEND_ALERTS_INDEX = 5;
	public final static int ALERT_FRIEND_CHECK_INS_INDEX = 6;
	public final static int ALERT_REWARD_INDEX = 7;

	/**
	 * Eight slots, one past the last index; mergeTextAlertsSettingsFrom copies exactly this many
	 * entries.
	 */
	public final static int NOTIFICATION_OPTIONS = ALERT_REWARD_INDEX + 1;

	public int[] textAlerts = new int[NOTIFICATION_OPTIONS];
	/**
	 * Treated as one group by the comparison and merge methods; either array may be null, which
	 * the binary reader produces for a count of zero.
	 */
	public Guid[] autoAlertsIds = new Guid[0];
	public int[] autoAlertsRadii = new int[0];
	public int latitude;
	public int longitude;
	public boolean facebookLinkEnabled = false;
	public boolean twitterLinkEnabled = true;
	public boolean facebookLinkChecked = false;
	public boolean twitterLinkChecked = false;
    public byte[] profilePhotoBytes;

	//System update time with server
	public long lastUpdateTime;

	public boolean isEqualTo(SettingState other) {
		boolean textAlertsEqual = areTextAlertsSettingsEqual(other);
		if(!textAlertsEqual)
			return false;
		boolean photoEqual = arePhotoSettingsEqual(other);
		if(!photoEqual)
			return false;
		boolean autoAlertsEqual = areAlertSettingsEqual(other);
		return autoAlertsEqual;
	}
	/**
	 * When either id array is null the result is whether both are null, and the radii are not
	 * compared; otherwise ids are matched by equals, then radii by value.
	 */
	public boolean areAlertSettingsEqual(SettingState other) {
		if(autoAlertsIds==null||other.autoAlertsIds==null)
			return autoAlertsIds==other.autoAlertsIds;
		if(autoAlertsIds.length != other.autoAlertsIds.length)
			return false;
		for(int i=0;i<autoAlertsIds.length;i++){
			if(!autoAlertsIds[i].equals(other.autoAlertsIds[i]))
				return false;
		}
		if(autoAlertsRadii==null||other.autoAlertsRadii==null)
			return autoAlertsRadii==other.autoAlertsRadii;
		if(autoAlertsRadii.length != other.autoAlertsRadii.length)
			return false;
		for(int i=0;i<autoAlertsRadii.length;i++) {
			if(autoAlertsRadii[i] != other.autoAlertsRadii[i])
				return false;
		}
		return true;
	}
	public boolean areTextAlertsSettingsEqual(SettingState other) {
		return Arrays.equals(textAlerts, other.textAlerts);
	}
    /**
     * Two null photos count as equal; one null and one non-null never do.
     */
    public boolean arePhotoSettingsEqual(SettingState other) {
        if(profilePhotoBytes==null && other.profilePhotoBytes!=null)
            return false;
        else if(profilePhotoBytes!=null && other.profilePhotoBytes==null)
            return false;
        else if(profilePhotoBytes!=null && other.profilePhotoBytes!=null)
            return Arrays.equals(profilePhotoBytes, other.profilePhotoBytes);
        
        return true;
    }
	/**
	 * Copies into the existing array, so both arrays need at least eight entries or arraycopy
	 * throws.
	 */
	public void mergeTextAlertsSettingsFrom(SettingState other) {
		System.arraycopy(other.textAlerts, 0, textAlerts, 0, NOTIFICATION_OPTIONS);
	}
	/**
	 * Fresh arrays are allocated so the two states share no arrays afterwards, though the Guid
	 * elements themselves are the same objects.
	 */
	public void mergeFriendAlertSettingsFrom(SettingState other) {
		if(other.autoAlertsIds!=null)
			autoAlertsIds = new Guid[other.autoAlertsIds.length];
		else
			autoAlertsIds = null;
		if(autoAlertsIds!=null)System.arraycopy(other.autoAlertsIds, 0, autoAlertsIds, 0, other.autoAlertsIds.length);
		if(other.autoAlertsRadii!=null)
			autoAlertsRadii = new int[other.autoAlertsRadii.length];
		else
			autoAlertsRadii = null;
		if(autoAlertsRadii!=null)System.arraycopy(other.autoAlertsRadii, 0, autoAlertsRadii, 0, other.autoAlertsRadii.length);
	}
    public void mergePhotoSettingsFrom(SettingState other) {
        if(other.profilePhotoBytes!=null)
            profilePhotoBytes = new byte[other.profilePhotoBytes.length];
        else
            this.profilePhotoBytes = null;
        if(profilePhotoBytes!=null)System.arraycopy(other.profilePhotoBytes, 0, profilePhotoBytes, 0, other.profilePhotoBytes.length);
    }
	/**
	 * Fields outside the three merged groups keep their defaults in the copy, e.g.
	 * twitterLinkEnabled is true and lastUpdateTime is 0. Any exception, such as this state's
	 * textAlerts having fewer than eight entries, makes the result null.
	 */
	public SettingState copy() {
		
		SettingState settingState;
		try {
			settingState = new SettingState();
			settingState.mergeTextAlertsSettingsFrom(this);
			settingState.mergeFriendAlertSettingsFrom(this);
			settingState.mergePhotoSettingsFrom(this);
		} catch (Exception e) {
			e.printStackTrace();
			settingState = null;
		}
		return settingState;
	}
	
    /**
     * With no auto alerts the output is 48 bytes: eight ints (32), two short counts (4), four
     * booleans (4) and one long (8).
     */
    public byte[] convertToByte() throws IOException
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);

        // All eight alerts are written, ALERT_REWARD_INDEX last.
        dout.writeInt(textAlerts[0]);
        dout.writeInt(textAlerts[1]);
        dout.writeInt(textAlerts[2]);
        dout.writeInt(textAlerts[3]);
        dout.writeInt(textAlerts[4]);
        dout.writeInt(textAlerts[5]);
        dout.writeInt(textAlerts[6]);
        dout.writeInt(textAlerts[7]);

        int agSize = (autoAlertsIds == null) ? 0 : autoAlertsIds.length;
        // writeShort keeps only the low 16 bits and the reader sign-extends them, so a count of
        // 40000 reads back as -25536.
        dout.writeShort(agSize);
        for(int i=0; i<agSize; i++)
        {
            // The reader takes each Guid back through NetworkUtils.readGUID, which must consume
            // exactly the bytes getBytes writes here.
            dout.write(autoAlertsIds[i].getBytes(), 0, autoAlertsIds[i].getBytes().length);
        }

        agSize = (autoAlertsRadii == null) ? 0 : autoAlertsRadii.length;
        dout.writeShort(agSize);
        for(int j=0; j<agSize; j++)
        {
            dout.writeInt(autoAlertsRadii[j]);
        }

        dout.writeBoolean(facebookLinkEnabled);
        dout.writeBoolean(twitterLinkEnabled);
        dout.writeBoolean(facebookLinkChecked);
        dout.writeBoolean(twitterLinkChecked);

        dout.writeLong(lastUpdateTime);

        return bout.toByteArray();
    }
    public static SettingState covertFromByte(byte[] bytes) throws IOException
    {
        ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
        DataInputStream din = new DataInputStream(bin);

        SettingState settingState = new SettingState();
        // Array initializer elements are evaluated left to right, so slot i receives the i-th int
        // written.
        settingState.textAlerts = new int[] {din.readInt(), din.readInt(),
                                             din.readInt(), din.readInt(),
                                             din.readInt(), din.readInt(),
                                             din.readInt(), din.readInt()};

        int agSize = din.readShort();
        // A zero count yields null rather than an empty array, so an empty array does not
        // round-trip, and areAlertSettingsEqual treats null and a zero-length array as different.
        if(agSize == 0)
        {    
            settingState.autoAlertsIds = null;
        }
        else
        {
            settingState.autoAlertsIds = new Guid[agSize];
            for(int i=0; i<agSize; i++)
            {
                settingState.autoAlertsIds[i] = new Guid(NetworkUtils.readGUID(din));
            }
        }

        agSize = din.readShort();
        if(agSize == 0)
        {
            settingState.autoAlertsRadii = null;
        }
        else
        {
            settingState.autoAlertsRadii = new int[agSize];
            for(int j=0; j<agSize ; j++)
            {
                settingState.autoAlertsRadii[j] = din.readInt();
            }
        }

        // Read order must match the write order in convertToByte; running short of bytes throws
        // EOFException.
        settingState.facebookLinkEnabled = din.readBoolean();
        settingState.twitterLinkEnabled = din.readBoolean();
        settingState.facebookLinkChecked = din.readBoolean();
        settingState.twitterLinkChecked = din.readBoolean();

        settingState.lastUpdateTime = din.readLong();
        return settingState;
    }
}
