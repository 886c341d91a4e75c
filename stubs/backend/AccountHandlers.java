// Replacement backend (stand-in) for the app's server: account packets (login, registration, reset, upgrade, texts).
package backend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import backend.PacketHandler.Call;
import backend.PacketHandler.Failure;

class AccountHandlers {

	static final int EMAIL_ALREADY_IN_USE = 1, EMAIL_INVALID = 2, MOBILE_ALREADY_IN_USE = 4, MOBILE_INVALID = 8,
			TOO_YOUNG = 16, UH_OH = 32;

	static final int MINIMUM_AGE = 14;

	static void register() {
		PacketEndpoint.register(1011, AccountHandlers::login);
		PacketEndpoint.register(1143, AccountHandlers::registration);
		PacketEndpoint.register(1005, AccountHandlers::resetPassword);
		PacketEndpoint.register(1200, AccountHandlers::checkUpgrade);
		PacketEndpoint.register(1000, AccountHandlers::text);
	}

	/** LoginPacket: UTF login, UTF password -> byte result (0 ok, 10 bad credentials, 20 suspended), Guid session, Guid user. */
	static void login(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		String login = in.readUTF();
		String password = in.readUTF();
		State.User u = c.state.findUser(login);
		if (u == null || !u.password.equals(password)) {
			out.writeByte(10);
			out.write(new byte[32]);
		} else if (u.suspended) {
			out.writeByte(20);
			out.write(new byte[32]);
		} else {
			out.writeByte(0);
			out.write(c.state.newSession(u));
			out.write(u.id);
		}
	}

	/**
	 * RegistrationWithoutVerifiedEmailPacket: UTF email, password, first, last, phone, long
	 * birthdate -> int bit set. A mobile number that is taken or bad is left out and the account
	 * is still made; any other bit refuses it.
	 */
	static void registration(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		String email = in.readUTF().trim();
		String password = in.readUTF();
		String firstName = in.readUTF().trim();
		String lastName = in.readUTF().trim();
		String phone = in.readUTF();
		long birthdate = in.readLong();

		int result = 0;
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			result |= EMAIL_INVALID;
		} else if (c.state.findUser(email) != null) {
			result |= EMAIL_ALREADY_IN_USE;
		}
		LocalDate born = Instant.ofEpochMilli(birthdate).atZone(ZoneId.systemDefault()).toLocalDate();
		if (born.plusYears(MINIMUM_AGE).isAfter(LocalDate.now())) {
			result |= TOO_YOUNG;
		}
		if (password.length() == 0 || firstName.length() == 0 || lastName.length() == 0) {
			result |= UH_OH;
		}
		String digits = State.phoneDigits(phone);
		if (digits.length() > 0) {
			if (digits.length() != 10) {
				result |= MOBILE_INVALID;
			} else if (c.state.findUser(digits) != null) {
				result |= MOBILE_ALREADY_IN_USE;
			}
		}
		if ((result & ~(MOBILE_ALREADY_IN_USE | MOBILE_INVALID)) == 0) {
			boolean mobileOk = (result & (MOBILE_ALREADY_IN_USE | MOBILE_INVALID)) == 0;
			c.state.addUser(email, mobileOk ? digits : "", password, firstName, lastName, birthdate);
		}
		out.writeInt(result);
	}

	/**
	 * ResetPassword2Packet: UTF email, byte hasPhone, [long phone], long birthdate -> nothing. The
	 * account is found by email, else by phone; an unknown account fails.
	 */
	static void resetPassword(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		String email = in.readUTF().trim();
		long phone = in.readByte() == 1 ? in.readLong() : -1;
		in.readLong(); // birthdate
		State.User u = email.length() > 0 ? c.state.findUser(email) : null;
		if (u == null && phone > 0) {
			u = c.state.findUser(Long.toString(phone));
		}
		if (u == null) {
			throw new Failure(-1, "No account matches");
		}
		u.passwordResets++;
	}

	/**
	 * CheckUpgradePacket: short hashLength, hash, long time -> short length, hash, long time,
	 * byte status, UTF title, body, url. With no upgrade in the state the caller's hash and time
	 * come back with status 0.
	 */
	static void checkUpgrade(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		byte[] hash = new byte[in.readShort()];
		in.readFully(hash);
		long time = in.readLong();
		State.Upgrade up = c.state.upgrade;
		if (up == null) {
			up = new State.Upgrade();
			up.hash = hash;
			up.timestamp = time;
		}
		out.writeShort(up.hash.length);
		out.write(up.hash);
		out.writeLong(up.timestamp);
		out.writeByte(up.status);
		out.writeUTF(up.title);
		out.writeUTF(up.body);
		out.writeUTF(up.url);
	}

	/** GetTextPacket: UTF key -> UTF text; an unknown key fails. */
	static void text(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		String key = in.readUTF();
		String text = c.state.texts.get(key);
		if (text == null) {
			throw new Failure(-1, "Unknown text " + key);
		}
		out.writeUTF(text);
	}
}
