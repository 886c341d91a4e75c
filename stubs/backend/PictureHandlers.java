// Replacement backend (stand-in) for the app's server: picture packets.
package backend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ByteArrayOutputStream;

import backend.PacketHandler.Call;

class PictureHandlers {

	static void register() {
		PacketEndpoint.register(8021, PictureHandlers::setProfilePicture);
		PacketEndpoint.register(4000, PictureHandlers::getPictures);
	}

	/** SetProfilePicturePacket: short rotation, int length, JPEG -> Guid of the new picture, now the caller's. */
	static void setProfilePicture(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		in.readShort(); // rotation
		byte[] jpeg = new byte[in.readInt()];
		in.readFully(jpeg);
		byte[] id = c.state.storePicture(jpeg);
		c.user.pictureId = id;
		out.write(id);
	}

	/**
	 * GetPicturePacket: byte scale mode, short max width, short max height, short count, Guids ->
	 * short count, count x (Guid, int length, bytes) for the stored ones.
	 */
	static void getPictures(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		in.readByte();
		in.readShort();
		in.readShort();
		int count = in.readShort();
		ByteArrayOutputStream found = new ByteArrayOutputStream();
		DataOutputStream f = new DataOutputStream(found);
		int n = 0;
		for (int i = 0; i < count; i++) {
			byte[] id = PacketEndpoint.readId(in);
			byte[] picture = c.state.pictures.get(State.key(id));
			if (picture != null) {
				f.write(id);
				f.writeInt(picture.length);
				f.write(picture);
				n++;
			}
		}
		out.writeShort(n);
		out.write(found.toByteArray());
	}
}
