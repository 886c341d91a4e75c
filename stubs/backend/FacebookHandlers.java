// Replacement backend (stand-in) for the app's server: Facebook link packets.
package backend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.facebook.android.AsyncFacebookRunner;

import backend.PacketHandler.Call;

class FacebookHandlers {

	static void register() {
		PacketEndpoint.register(13007, FacebookHandlers::setLink);
		PacketEndpoint.register(13003, FacebookHandlers::friendsYouMayKnow);
	}

	/** FacebookSetLinkSettings3Packet: UTF token, long Facebook id, bool update status, bool enable link -> nothing. */
	static void setLink(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		in.readUTF();
		long facebookId = in.readLong();
		in.readBoolean();
		boolean enable = in.readBoolean();
		c.user.facebookId = facebookId;
		c.user.facebookLinked = enable;
	}

	/**
	 * FacebookFriendsYouMayKnowPacket: short max -> short n, n x (Guid id, Guid picture, UTF first,
	 * UTF last): the accounts, not yet friends, whose Facebook id is among the linked user's
	 * Facebook friends in the graph file (system property facebook.graph) whose "me" is that user.
	 */
	static void friendsYouMayKnow(Call c, DataInputStream in, DataOutputStream out) throws IOException {
		int max = in.readShort();
		Set<Long> facebookFriends = facebookFriends(c.user.facebookLinked ? c.user.facebookId : 0);
		List<State.User> found = new ArrayList<State.User>();
		for (State.User u : c.state.users.values()) {
			if (found.size() < max && u != c.user && facebookFriends.contains(u.facebookId)
					&& !c.user.friends.contains(State.key(u.id))) {
				found.add(u);
			}
		}
		out.writeShort(found.size());
		for (State.User u : found) {
			out.write(u.id);
			out.write(u.pictureId);
			out.writeUTF(u.firstName);
			out.writeUTF(u.lastName);
		}
	}

	/**
	 * Posts to Facebook for a user, as the backend does for what the app marks for Facebook: the
	 * fields go to the list "<Facebook id>/<connection>" of the Facebook stand-in's graph. Returns
	 * the post's id; 0 when the user is not linked to Facebook or the post cannot be made (no graph).
	 */
	static long postFor(State.User user, String connection, Map<String, ?> fields, long time) {
		if (user.facebookLinked && user.facebookId != 0) {
			try {
				return Long.parseLong(AsyncFacebookRunner.postFor(String.valueOf(user.facebookId), connection, new JSONObject(fields), time));
			} catch (IOException | JSONException e) {
				System.err.println("backend: no Facebook post: " + e.getMessage());
			}
		}
		return 0;
	}

	/** The ids in "me/friends" of the graph file, when its "me" has the given id. */
	private static Set<Long> facebookFriends(long facebookId) throws IOException {
		Set<Long> ids = new HashSet<Long>();
		String path = System.getProperty("facebook.graph");
		if (facebookId == 0 || path == null) {
			return ids;
		}
		try {
			JSONObject graph = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
			JSONObject me = graph.optJSONObject("me");
			JSONObject friends = graph.optJSONObject("me/friends");
			if (me == null || friends == null || me.optLong("id") != facebookId) {
				return ids;
			}
			JSONArray data = friends.optJSONArray("data");
			for (int i = 0; data != null && i < data.length(); i++) {
				ids.add(data.getJSONObject(i).optLong("id"));
			}
		} catch (JSONException e) {
			throw new PacketHandler.Failure(-1, "Bad graph file: " + e.getMessage());
		}
		return ids;
	}
}
