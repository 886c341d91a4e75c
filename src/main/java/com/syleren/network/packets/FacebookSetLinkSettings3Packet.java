/*
 * Sends Facebook link settings: the session's access token, the user id and two flags. The
 * constructor takes the token and the numeric user id from the session when the packet is built,
 * so later changes to the session do not reach serialization.
 */
package com.syleren.network.packets;

import com.facebook.data.FBSession;
import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FacebookSetLinkSettings3Packet extends NetworkPacket {
	private String OAuthToken;
	private long FacebookUserId;
	private boolean UpdateStatus;
	private boolean EnableLink;
	public FBSession session;

	public FacebookSetLinkSettings3Packet(FBSession session, boolean updateStatus, boolean enableLink) {
		super(NetworkPacketRegistry.PACKET_TYPE_FACEBOOK_SETTINGS_3);
		this.session = session;
		try {
			// The token is URL-decoded as UTF-8 before sending, which turns "%3D" into "=". If
			// UTF-8 were unsupported the exception is only printed and the token stays null.
			OAuthToken = URLDecoder.decode((session.getFb().getAccessToken()),"UTF-8");
		} catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		// Long.parseLong throws NumberFormatException if the uid is not a decimal number, and
		// construction then fails.
		FacebookUserId = Long.parseLong(session.getUid());
		UpdateStatus = updateStatus;
		EnableLink = enableLink;
	}

	@Override
	public void serializeContents(DataOutputStream dout) throws IOException {
		// Write order: the token, the user id as an 8-byte long, then UpdateStatus and EnableLink.
		dout.writeUTF(OAuthToken);
		dout.writeLong(FacebookUserId);
		dout.writeBoolean(this.UpdateStatus);
		dout.writeBoolean(this.EnableLink);
	}

	@Override
	public void deserializeContents(DataInputStream din,
			int contentLengthInBytes) throws IOException {
	}

}
