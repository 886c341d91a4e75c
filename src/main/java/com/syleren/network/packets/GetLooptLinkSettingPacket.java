/*
 * Fetches two link-enabled flags. The request body is empty, and the reply is two booleans.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *  Get looptlink eligibility packet
 */
public class GetLooptLinkSettingPacket extends NetworkPacket {

    public boolean fbLinkEnabled;
    public boolean twitterLinkEnabled;

    public GetLooptLinkSettingPacket() {
        super(NetworkPacketRegistry.PACKET_TYPE_GET_LOOPT_LINK_SETTINGS);
    }

    @Override
    public void deserializeContents(DataInputStream in, int size) throws IOException {

        // Read order matters: the first boolean is fbLinkEnabled and the second is
        // twitterLinkEnabled, so swapping the reads would swap the flags.
        fbLinkEnabled = in.readBoolean();

        twitterLinkEnabled = in.readBoolean();
    }

    @Override
    public void serializeContents(DataOutputStream out) throws IOException {
    }
}
