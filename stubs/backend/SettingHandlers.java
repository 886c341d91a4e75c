// Replacement backend (stand-in) for the app's server: settings packets (alerts, contact data, profile, password,
// links, push id) and the stand-in for Twitter's sign-in page, which the app cannot reach here.
package backend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

import backend.PacketHandler.Call;
import backend.PacketHandler.Failure;

class SettingHandlers {

	static void register() {
		PacketEndpoint.register(14065, SettingHandlers::setPushRegistrationId);
		PacketEndpoint.register(14066, SettingHandlers::getPushRegistrationId);
		PacketEndpoint.register(11038, SettingHandlers::getTextAlerts);
		PacketEndpoint.register(11047, SettingHandlers::getMobileNumber);
		PacketEndpoint.register(11032, SettingHandlers::getEmailAddress);
		PacketEndpoint.register(8014, SettingHandlers::getFriendsAlerts);
		PacketEndpoint.register(8018, SettingHandlers::getLinkSettings);
		PacketEndpoint.register(11039, SettingHandlers::setTextAlerts);
		PacketEndpoint.register(8015, SettingHandlers::setFriendsAlerts);
		PacketEndpoint.register(11033, SettingHandlers::setEmailAddress);
		PacketEndpoint.register(11049, SettingHandlers::setMobileNumber);
		PacketEndpoint.register(8003, SettingHandlers::setBasicProfile);
		PacketEndpoint.register(8005, SettingHandlers::changePassword);
		PacketEndpoint.register(8026, SettingHandlers::getTwitterLinkUrl);
		PacketEndpoint.register(13009, SettingHandlers::twitterDisconnect);
	}

	static final String TWITTER_AUTHORIZE = "/twitter/authorize", TWITTER_CALLBACK = "/twitter/callback";
	static final String TWITTER_PAGES = "https://app.example";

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

	/** GetMobileNumberPacket: nothing -> UTF number ("" when none), a 10-digit one as (NNN) NNN-NNNN, the form the app types. */
	static void getMobileNumber(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		String p = c.user.phone;
		out.writeUTF(p.length() == 10 ? "(" + p.substring(0, 3) + ") " + p.substring(3, 6) + "-" + p.substring(6) : p);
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

	/** SetTextAlertPacket: int sms, int email, int push, int push sound masks, bool during signup, byte 0 -> nothing. */
	static void setTextAlerts(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		for (int i = 0; i < c.user.textAlerts.length; i++) {
			c.user.textAlerts[i] = in.readInt();
		}
	}

	/** SetFriendsAlertPacket: short count, count x (Guid friend, int distance) -> nothing; the list replaces the old one. */
	static void setFriendsAlerts(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		c.user.friendAlerts.clear();
		for (int n = in.readShort(); n > 0; n--) {
			String friend = State.key(PacketEndpoint.readId(in));
			c.user.friendAlerts.put(friend, in.readInt());
		}
	}

	/** SetEmailAddressPacket: UTF email, bool during signup -> nothing; a bad address or one another account uses fails. */
	static void setEmailAddress(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		String email = in.readUTF().trim();
		in.readBoolean();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new Failure(-1, "Invalid e-mail address");
		}
		State.User owner = c.state.findUser(email);
		if (owner != null && owner != c.user) {
			throw new Failure(-1, "E-mail address already in use");
		}
		if (!email.equalsIgnoreCase(c.user.email)) {
			c.user.emailVerified = false;
		}
		c.user.email = email;
	}

	/** SetMobileNumberPacket: UTF number as typed -> int 0; the digits are kept. */
	static void setMobileNumber(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		c.user.phone = State.phoneDigits(in.readUTF());
		out.writeInt(0);
	}

	/** SetBasicProfilePacket: UTF first name, UTF last name -> nothing; an empty name fails. */
	static void setBasicProfile(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		String first = in.readUTF().trim();
		String last = in.readUTF().trim();
		if (first.isEmpty() || last.isEmpty()) {
			throw new Failure(-1, "Names must not be empty");
		}
		c.user.firstName = first;
		c.user.lastName = last;
	}

	static final byte PASSWORD_CHANGED = 0, PASSWORD_WRONG = 1, PASSWORD_TOO_SIMPLE = 2;

	/**
	 * ChangePasswordPacket: UTF old password, UTF new password -> byte 0 changed, 1 wrong old
	 * password, 2 too simple (under 6 characters, or not both letters and digits).
	 */
	static void changePassword(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		String old = in.readUTF();
		String password = in.readUTF();
		if (!old.equals(c.user.password)) {
			out.writeByte(PASSWORD_WRONG);
		} else if (password.length() < 6 || !password.matches(".*[A-Za-z].*") || !password.matches(".*[0-9].*")) {
			out.writeByte(PASSWORD_TOO_SIMPLE);
		} else {
			c.user.password = password;
			out.writeByte(PASSWORD_CHANGED);
		}
	}

	/** GetLooptLinkUrlPacket: nothing -> UTF URL of the (stand-in) Twitter sign-in page for this account. */
	static void getTwitterLinkUrl(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		String token = State.key(State.newId());
		c.state.twitterRequests.put(token, State.key(c.user.id));
		out.writeUTF(TWITTER_PAGES + TWITTER_AUTHORIZE + "?oauth_token=" + token);
	}

	/** TwitterDisconnectPacket: nothing -> nothing; the account is no longer linked. */
	static void twitterDisconnect(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		c.user.twitterLinked = false;
	}

	/**
	 * Stand-in for Twitter's sign-in page: GET /twitter/authorize?oauth_token=T signs in at once
	 * and redirects to the callback with a verifier; an unknown token gets 404.
	 */
	static void twitterAuthorize(HttpExchange ex) throws IOException {
		String token = query(ex, "oauth_token");
		State state = BackendServer.state();
		String verifier;
		synchronized (state) {
			if (!state.twitterRequests.containsKey(token)) {
				BackendServer.reply(ex, 404, "text/plain", new byte[0]);
				return;
			}
			verifier = State.key(State.newId());
			state.twitterVerifiers.put(token, verifier);
		}
		ex.getResponseHeaders().set("Location", TWITTER_PAGES + TWITTER_CALLBACK + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
		BackendServer.reply(ex, 302, "text/plain", new byte[0]);
	}

	/** GET /twitter/callback?oauth_token=T&oauth_verifier=V: links Twitter to the token's account. */
	static void twitterCallback(HttpExchange ex) throws IOException {
		String token = query(ex, "oauth_token");
		State state = BackendServer.state();
		synchronized (state) {
			String verifier = state.twitterVerifiers.get(token);
			if (verifier == null || !verifier.equals(query(ex, "oauth_verifier"))) {
				BackendServer.reply(ex, 403, "text/plain", new byte[0]);
				return;
			}
			state.twitterVerifiers.remove(token);
			state.users.get(state.twitterRequests.remove(token)).twitterLinked = true;
		}
		BackendServer.reply(ex, 200, "text/html; charset=utf-8",
				"<html><body><p>Your Twitter account is linked.</p></body></html>".getBytes(StandardCharsets.UTF_8));
	}

	private static String query(HttpExchange ex, String name) {
		String query = ex.getRequestURI().getQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return "";
	}
}
