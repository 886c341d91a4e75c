/*
 * Builds a lookup from lists of phone numbers and email addresses and decodes the reply into an
 * array of WhosOnLooptUser records. The outgoing body is two string lists, each prefixed by a
 * short count: numbers first, then emails. The incoming body is a user count, then for each user
 * two names, a Guid, and a counted list of contact entries. The request lists and the response
 * array are separate fields, so usersOnLooptResponse stays null until deserializeContents runs.
 */
package com.syleren.network.packets;

import com.syleren.data.Guid;
import com.syleren.data.WhosOnLooptUser;
import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class WhoseOnLooptPacket extends NetworkPacket {

	public ArrayList<Long> phoneNumberToRequest;
	public ArrayList<String> emailsToRequest;

	public WhosOnLooptUser[] usersOnLooptResponse;

	public WhoseOnLooptPacket(ArrayList<Long> phoneNumbersToResponse, ArrayList<String> emailsToRequest) {
		super(NetworkPacketRegistry.PACKET_TYPE_WHOSE_ON_LOOPT);
		this.phoneNumberToRequest = phoneNumbersToResponse;
		this.emailsToRequest = emailsToRequest;
	}

	@Override
	public void serializeContents(DataOutputStream stream) throws IOException {
		// writeShort keeps only the low 16 bits of the size, so each list must stay under 65536
		// entries for the count to match the strings that follow.
		stream.writeShort(phoneNumberToRequest.size());
		for (Long number : phoneNumberToRequest) {
			// Each number is sent as decimal text, so 5551234 goes out as the UTF string
			// "5551234", not as an 8-byte long.
			stream.writeUTF(number.toString());
		}

		stream.writeShort(emailsToRequest.size());
		for (String id : emailsToRequest) {
			stream.writeUTF(id);
		}

	}

	@Override
	public void deserializeContents(DataInputStream stream, int length) throws IOException {
		// readShort is signed, so a count of 32768 or more reads as negative and the array
		// allocation below throws NegativeArraySizeException.
		int size = stream.readShort();
		usersOnLooptResponse = new WhosOnLooptUser[size];
		for (int i = 0; i < size; i++) {
			usersOnLooptResponse[i] = new WhosOnLooptUser();
			// Fields must be read in wire order: first name, last name, Guid, then the contact
			// count. Reordering them would shift every later read.
			usersOnLooptResponse[i].firstName = stream.readUTF();
			usersOnLooptResponse[i].lastName = stream.readUTF();
			usersOnLooptResponse[i].userId = Guid.parseFromStream(stream);
			int contactSize = stream.readShort();
			usersOnLooptResponse[i].contactInfo = new WhosOnLooptUser.VerifiedInfo[contactSize];
			for (int j = 0; j < contactSize; j++) {
				// VerifiedInfo is an inner class bound to its user
				usersOnLooptResponse[i].contactInfo[j] = usersOnLooptResponse[i].new VerifiedInfo();
				usersOnLooptResponse[i].contactInfo[j].isVerified = stream.readBoolean();
				usersOnLooptResponse[i].contactInfo[j].matchInfo = stream.readUTF();
			}
		}
	}

}
