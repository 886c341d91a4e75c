/*
 * Decodes a reply listing invitations sent to unverified users. A signed short count is followed
 * by that many UTF strings for mobile numbers, and then the same layout repeats for email
 * addresses. serializeContents writes no fields of its own.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UnverifiedUserFriendInvitationPacket  extends NetworkPacket {

  public String[] requestsToUnverifiedMobile;
  public String[] requestsToUnverifiedEmail;

  public UnverifiedUserFriendInvitationPacket() {
    super(NetworkPacketRegistry.PACKET_TYPE_UNVERIFIED_FRIEND_INVITE);
  }

  @Override
  public void deserializeContents(DataInputStream is, int packetBufferSize) throws IOException {
      int len = is.readShort();
      requestsToUnverifiedMobile = new String[len];
      for (int i = 0; i < len; i++) {
        requestsToUnverifiedMobile[i] = is.readUTF();
      }
      len = is.readShort();
      requestsToUnverifiedEmail = new String[len];
      for (int i = 0; i < len; i++) {
        requestsToUnverifiedEmail[i] = is.readUTF();
      }
  }

  @Override
  public void serializeContents(DataOutputStream os) throws IOException {
  }
}
