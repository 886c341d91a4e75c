// Replacement backend (stand-in) for the app's server: settings packets (alerts, contact data, links, push id).
package backend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HexFormat;
import java.util.Map;

import backend.PacketHandler.Call;

class SettingHandlers {

	static void register() {
		PacketEndpoint.register(14065, SettingHandlers::setPushRegistrationId);
		PacketEndpoint.register(14066, SettingHandlers::getPushRegistrationId);
		PacketEndpoint.register(11038, SettingHandlers::getTextAlerts);
		PacketEndpoint.register(11047, SettingHandlers::getMobileNumber);
		PacketEndpoint.register(11032, SettingHandlers::getEmailAddress);
		PacketEndpoint.register(8014, SettingHandlers::getFriendsAlerts);
		PacketEndpoint.register(8018, SettingHandlers::getLinkSettings);
	}

	/** SetC2DMRegistrationIdPacket: UTF id -> nothing. */
	static void setPushRegistrationId(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		c.user.pushRegistrationId = in.readUTF();
	}

	/** GetC2DMRegistrationIdPacket: nothing -> UTF id ("" when none). */
	static void getPushRegistrationId(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		out.writeUTF(c.user.pushRegistrationId);
	}

	/** GetTextAlertPacket: nothing -> int sms, int email, int push, int push sound masks. */
	static void getTextAlerts(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		for (int mask : c.user.textAlerts) {
			out.writeInt(mask);
		}
	}

	/** GetMobileNumberPacket: nothing -> UTF number ("" when none). */
	static void getMobileNumber(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		out.writeUTF(c.user.phone);
	}

	/** GetEmailAddressPacket: nothing -> UTF email, bool verified. */
	static void getEmailAddress(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		out.writeUTF(c.user.email);
		out.writeBoolean(c.user.emailVerified);
	}

	/** GetFriendsAlertPacket: nothing -> short count, count x (Guid friend, int distance). */
	static void getFriendsAlerts(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		out.writeShort(c.user.friendAlerts.size());
		for (Map.Entry<String, Integer> alert : c.user.friendAlerts.entrySet()) {
			out.write(HexFormat.of().parseHex(alert.getKey()));
			out.writeInt(alert.getValue());
		}
	}

	/** GetLooptLinkSettingPacket: nothing -> bool Facebook linked, bool Twitter linked. */
	static void getLinkSettings(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		out.writeBoolean(c.user.facebookLinked);
		out.writeBoolean(c.user.twitterLinked);
	}
}
