/*
 * Fetches a login URL. The request body is empty, and the reply is one modified UTF-8 string with
 * a two-byte length prefix, stored in url.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A network packet used to request URL for LooptLink login
 */
public class GetLooptLinkUrlPacket extends NetworkPacket {

    public String url;

    public GetLooptLinkUrlPacket() {
        super(NetworkPacketRegistry.PACKET_TYPE_GET_TWITTER_URL);
    }
    
    public void deserializeContents(DataInputStream in, int size) throws IOException {
        url = in.readUTF();
    }

    public void serializeContents(DataOutputStream out) throws IOException {
    }
}
