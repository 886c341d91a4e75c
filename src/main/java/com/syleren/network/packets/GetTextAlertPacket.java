/*
 * Fetches text alert settings. The request body is empty, and the reply is four ints, of which the
 * second and third are bit masks for email and push. Each of the eight entries of textAlerts
 * combines bit i of both masks into one value from 0 to 3.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A network packet used to request a user's text alert settings.
 */
public class GetTextAlertPacket extends NetworkPacket {

    public int[] textAlerts;

    public GetTextAlertPacket() {
        super(NetworkPacketRegistry.PACKET_TYPE_GET_ALERT_SETTINGS_4);
        textAlerts = new int[8];
    }

    public void deserializeContents(DataInputStream in, int size) throws IOException {
        // The first and fourth ints are read and dropped so that the stream advances past them.
        in.readInt();
        int emailNotification = in.readInt();
        int pushNotification = in.readInt();
        in.readInt();
        
        parseSettingValueFromNotification(emailNotification, pushNotification);
    }

    public void serializeContents(DataOutputStream out) throws IOException {
    }
    
    // Per alert bit: 0 = off, 1 = push only, 2 = email only, 3 = push and email
    public void parseSettingValueFromNotification(int emailNotification, int pushNotification) {
        // For example, email 0b0101 and push 0b0011 give textAlerts[0] = 3, [1] = 1, [2] = 2 and 0
        // for the rest.
        for (int i = 0; i < textAlerts.length; i++) {
            int email = ((emailNotification >> i) & 0x01);
            int push = ((pushNotification >> i) & 0x01);
            
            if (push == 0 && email == 0 ) {
                textAlerts[i] = 0;
            }
            else if (push != 0 && email == 0) {
                textAlerts[i] = 1;
            }
            else if (push == 0 && email != 0) {
                textAlerts[i] = 2;
            }
            else if (push != 0 && email != 0) {
                textAlerts[i] = 3;
            }
        }
    }
}
