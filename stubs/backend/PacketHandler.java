// Replacement backend (stand-in) for the app's server: one handler per packet id.
package backend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Answers one packet id: reads the request contents exactly as the packet's serializeContents
 * writes them and writes the reply payload exactly as its deserializeContents reads it. A handler
 * that cannot answer throws {@link Failure}, which becomes the reply's code and message.
 */
public interface PacketHandler {

	void handle(Call call, DataInputStream in, DataOutputStream out) throws IOException;

	/** What a handler knows about the request besides its contents. */
	class Call {
		public final State state;
		/** The session's user; null for packets allowed before a session exists. */
		public final State.User user;
		public final short mcc;
		public final short carrierCode;

		Call(State state, State.User user, short mcc, short carrierCode) {
			this.state = state;
			this.user = user;
			this.mcc = mcc;
			this.carrierCode = carrierCode;
		}
	}

	/** A reply with a non-zero code (-1 general failure) and no payload. */
	class Failure extends IOException {
		public final byte code;

		public Failure(int code, String message) {
			super(message);
			this.code = (byte) code;
		}
	}
}
