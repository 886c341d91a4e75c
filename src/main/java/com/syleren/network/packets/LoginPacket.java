/*
 * Sends a login and a password as two writeUTF strings, then reads the result byte, a session Guid
 * and the user's own Guid, in that order.
 */
package com.syleren.network.packets;

import com.syleren.data.Guid;
import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LoginPacket extends NetworkPacket{

	public static final int LOGIN_SUCCESS=0;
	public static final int LOGIN_INVALID_CREDENTIALS=10;
	public static final int LOGIN_INVALID_DEVICE_KEY=20;
	
	public String login;
	public String password;
	
	public Guid cellSession;
	public Guid myID;
	public byte loginResult;
	
	public LoginPacket(String login, String password){
		super(NetworkPacketRegistry.PACKET_TYPE_R2_LOGIN);
		this.login = login;
		this.password = password;
	}

	@Override
	public void deserializeContents(DataInputStream in, int responseSize)
			throws IOException {
		// loginResult is a byte and the LOGIN_* constants are ints, so comparisons widen the byte;
		// 0, 10 and 20 all fit in a byte and match directly.
		loginResult = in.readByte();
		cellSession = Guid.parseFromStream(in);
		myID = Guid.parseFromStream(in);
		
	}

	@Override
	public void serializeContents(DataOutputStream out) throws IOException {
		out.writeUTF(login);
		out.writeUTF(password);
		
	}
	
	
}
