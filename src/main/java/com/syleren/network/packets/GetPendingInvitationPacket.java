/*
 * Requests pending invitations, up to a limit sent as a short. Each reply record is decoded into
 * an Invitation built from a friend GUID, a picture GUID, an optional phone number and three UTF
 * strings.
 */
package com.syleren.network.packets;

import com.syleren.data.Guid;
import com.syleren.data.Invitation;
import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetPendingInvitationPacket extends NetworkPacket {

	private short maxNumToReturn;
	public Invitation[] pendingInvitations;

	public GetPendingInvitationPacket(short maxNumToReturn) {

		super(NetworkPacketRegistry.PACKET_TYPE_GET_PENDING_INVITATION);
		this.maxNumToReturn = maxNumToReturn;
	}

	public void deserializeContents(DataInputStream in, int size) throws IOException {
		int numberOfPendingInvitations = in.readShort();
		pendingInvitations = new Invitation[numberOfPendingInvitations];

		for (int i = 0; i < numberOfPendingInvitations; i++) {

			Guid friendId = Guid.parseFromStream(in);

			Guid pictureId = Guid.parseFromStream(in);

			// -1 stands for no phone number and stays when the preceding boolean is false. The
			// long is read only when that boolean is true, which keeps the stream aligned.
			long phoneNumber = -1;

			if (in.readBoolean() == true) {
				phoneNumber = in.readLong();
			}

			String firstName = in.readUTF();

			String lastName = in.readUTF();

			String email = in.readUTF();

			pendingInvitations[i] = new Invitation(friendId, pictureId, phoneNumber, firstName, lastName, email);
		}
	}

	public void serializeContents(DataOutputStream out) throws IOException {
		out.writeShort(maxNumToReturn);

	}

}
