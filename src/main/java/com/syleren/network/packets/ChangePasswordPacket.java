/*
 * Asks the server to change the account password. It sends the old and then the new password as
 * UTF strings and reads back a one-byte result code.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ChangePasswordPacket extends NetworkPacket
{
    public ChangePasswordPacket(String oldPasswd, String newPasswd)
    {
        super(NetworkPacketRegistry.PACKET_TYPE_CHANGE_PASSWD);
        this.oldPasswd = oldPasswd;
        this.newPasswd = newPasswd;
    }

    private String oldPasswd, newPasswd;

    public final static int RESPONSE_SUCCESS = 0;
    public final static int RESPONSE_ERROR_WITH_INVALID_PASSWORD = 1;
    public final static int RESPONSE_ERROR_COMPLEXITY_NOT_MET = 2;
    
    public byte passwordResponseCode;

    @Override
    public void deserializeContents(DataInputStream din, int responseSize)
            throws IOException
    {
        // Match the byte against the RESPONSE_ codes: 0 success, 1 invalid password, 2 complexity
        // not met. responseSize is not used.
        passwordResponseCode=din.readByte();
    }

    @Override
    public void serializeContents(DataOutputStream dout) throws IOException
    {
    	//A space should be provided to avoid the null exception
    	if (oldPasswd==null||oldPasswd.length()==0){
    		// This changes the field itself, so after an empty old password is serialized the
    		// packet holds " " instead of the original value.
    		oldPasswd = " ";
    	}
        dout.writeUTF(oldPasswd);
        // newPasswd gets no such substitution.
        dout.writeUTF(newPasswd);
    }

}
