// Stand-in for the old Facebook Android SDK (sign-in and social service): answers from a JSON graph file, no network.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests are answered on a background thread from the graph file named by the system
 * property "facebook.graph": a JSON object keyed by graph path ("me", "me/friends",
 * "<id>/checkins", "search?type=checkin", ...) plus "fql", an object of FQL tables (arrays of
 * rows). The file is read again when it changes; posts (the app's, and those the app's backend
 * makes for a user: {@link #postFor}) are kept in memory only.
 */
public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response);

		void onIOException(IOException e);

		void onFileNotFoundException(FileNotFoundException e);

		void onMalformedURLException(MalformedURLException e);

		void onFacebookError(FacebookError e);
	}

	public static final String GRAPH_PROPERTY = "facebook.graph";

	/**
	 * Only this narrow form of FQL is understood: one table, at most one equality or one subquery
	 * on an earlier named multiquery result, and an optional limit. The service's FQL accepts far
	 * more; any other query here fails with error 601.
	 */
	private static final Pattern FQL = Pattern.compile("\\s*select\\s+(.+?)\\s+from\\s+(\\w+)"
			+ "(?:\\s+where\\s+(\\w+)\\s*(?:=\\s*'?([^'\\s]+)'?|in\\s*\\(\\s*select\\s+(\\w+)\\s+from\\s+#(\\w+)\\s*\\)))?"
			+ "(?:\\s+limit\\s+(\\d+))?\\s*", Pattern.CASE_INSENSITIVE);

	private static JSONObject sGraph;
	private static String sGraphVersion;
	private static long sLastId = 100000000000000L;

	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook fb) {
		mFacebook = fb;
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener);
	}

	public void request(String graphPath, Bundle parameters, RequestListener listener) {
		request(graphPath, parameters, "GET", listener);
	}

	public void request(String graphPath, Bundle parameters, String httpMethod, RequestListener listener) {
		answer(false, graphPath, parameters, httpMethod, listener);
	}

	public void requestRest(String restPath, Bundle parameters, String httpMethod, RequestListener listener) {
		answer(true, restPath, parameters, httpMethod, listener);
	}

	public void logout(final Context context, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				listener.onComplete(mFacebook.logout(context));
			}
		}.start();
	}

	private void answer(final boolean rest, final String path, final Bundle parameters, final String httpMethod,
			final RequestListener listener) {
		final Bundle params = parameters == null ? new Bundle() : parameters;
		new Thread() {
			@Override
			public void run() {
				String response;
				try {
					// Unlike the SDK, which sends each request over HTTP and leaves the token
					// check to the service, this stub answers from the graph file. An invalid
					// session is refused here, with the service's OAuth error.
					synchronized (AsyncFacebookRunner.class) {
						JSONObject graph = loadGraph();
						if (!mFacebook.isSessionValid()) {
							response = rest ? restError(190, "Invalid OAuth 2.0 Access Token")
									: graphError("OAuthException", "An active access token must be used.");
						} else if (rest) {
							response = restAnswer(graph, path, params);
						} else if ("POST".equalsIgnoreCase(httpMethod)) {
							response = post(graph, path, params);
						} else {
							response = get(graph, path, params);
						}
					}
				} catch (IOException e) {
					listener.onIOException(e);
					return;
				} catch (JSONException e) {
					listener.onIOException(new IOException(e.getMessage()));
					return;
				}
				listener.onComplete(response);
			}
		}.start();
	}

	/** Grants the permissions to the graph's user "me" in the FQL table "permissions". */
	static synchronized void grantPermissions(String[] permissions) {
		try {
			JSONObject graph = loadGraph();
			JSONObject me = graph.optJSONObject("me");
			if (me == null) {
				return;
			}
			JSONObject row = null;
			for (JSONObject candidate : rows(table(graph, "permissions"))) {
				if (candidate.optString("uid").equals(me.optString("id"))) {
					row = candidate;
				}
			}
			if (row == null) {
				row = new JSONObject().put("uid", me.optString("id"));
				table(graph, "permissions").put(row);
			}
			for (String permission : permissions) {
				row.put(permission, 1);
			}
		} catch (IOException e) {
			// no graph, nothing to grant
		} catch (JSONException e) {
			// not reached: only names and numbers are put
		}
	}

	private static JSONObject loadGraph() throws IOException {
		String path = System.getProperty(GRAPH_PROPERTY);
		if (path == null) {
			throw new IOException("No graph file: system property " + GRAPH_PROPERTY + " is not set");
		}
		File file = new File(path);
		String version = file.getAbsolutePath() + "@" + file.lastModified();
		if (!version.equals(sGraphVersion)) {
			try {
				sGraph = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException("Bad graph file " + path + ": " + e.getMessage());
			}
			sGraphVersion = version;
		}
		return sGraph;
	}

	/**
	 * Only paths stored as keys in the graph file are answered, where the service resolves any
	 * node or connection. The parameters are appended in key order, so type=checkin and q=x look
	 * up "search?q=x&type=checkin" first, then the bare path.
	 */
	private static String get(JSONObject graph, String path, Bundle params) throws JSONException {
		if (path.length() == 0 && params.getString("ids") != null) {
			return getIds(graph, params.getString("ids"), params.getString("fields"));
		}
		StringBuilder query = new StringBuilder();
		for (String key : new TreeSet<String>(params.keySet())) {
			if (!key.equals("access_token")) {
				query.append(query.length() == 0 ? "?" : "&").append(key).append("=").append(params.get(key));
			}
		}
		Object value = graph.opt(path + query);
		if (value == null) {
			value = graph.opt(path);
		}
		if (value == null) {
			return graphError("GraphMethodException", "Unsupported get request: " + path);
		}
		return value.toString();
	}

	/** "?ids=a,b&fields=x,y": an object keyed by id holding each node (only the fields asked). */
	private static String getIds(JSONObject graph, String ids, String fields) throws JSONException {
		JSONObject result = new JSONObject();
		for (String id : ids.split(",")) {
			JSONObject node = graph.optJSONObject(id);
			if (node == null) {
				return graphError("OAuthException", "Some of the aliases you requested do not exist: " + id);
			}
			if (fields == null) {
				result.put(id, node);
				continue;
			}
			JSONObject picked = new JSONObject();
			for (String field : fields.split(",")) {
				if (node.has(field)) {
					picked.put(field, node.get(field));
				} else if (field.equals("picture")) {
					picked.put(field, "http://graph.facebook.com/" + id + "/picture");
				}
			}
			result.put(id, picked);
		}
		return result.toString();
	}

	/**
	 * POST "<id>/<connection>": a new object (new numeric id, "from" = me, the parameters,
	 * created_time) is added to the list "<id>/<connection>" and to the "<connection>" list of
	 * every object with that id found in a list of the graph.
	 */
	private static String post(JSONObject graph, String path, Bundle params) throws JSONException {
		// A post is kept only in the in-memory graph, unlike the service, which stores it. It is
		// lost once the changed file is read again.
		int slash = path.lastIndexOf('/');
		if (slash <= 0) {
			return graphError("GraphMethodException", "Unsupported post request: " + path);
		}
		JSONObject item = new JSONObject();
		for (String key : params.keySet()) {
			if (!key.equals("access_token")) {
				item.put(key, String.valueOf(params.get(key)));
			}
		}
		JSONObject me = graph.optJSONObject("me");
		String id = add(graph, path.substring(0, slash), path.substring(slash + 1), me == null ? null : me.optString("id"), item, new Date(), false);
		return new JSONObject().put("id", id).toString();
	}

	/**
	 * What the social service does for a post that another server (the app's backend) makes in
	 * the name of the user {@code userId}: as a POST of the fields to "<userId>/<connection>" by
	 * that user, at {@code time}, but newest first. A check-in of "me" or of a friend of "me" also
	 * comes first in "search?type=checkin", which answers those check-ins. Returns the new id.
	 */
	public static synchronized String postFor(String userId, String connection, JSONObject fields, long time) throws IOException, JSONException {
		JSONObject graph = loadGraph();
		String id = add(graph, userId, connection, userId, fields, new Date(time), true);
		JSONObject me = graph.optJSONObject("me");
		boolean meOrFriend = me != null && userId.equals(me.optString("id"));
		JSONObject friends = graph.optJSONObject("me/friends");
		for (JSONObject friend : rows(friends == null ? null : friends.optJSONArray("data"))) {
			meOrFriend |= userId.equals(friend.optString("id"));
		}
		if (connection.equals("checkins") && meOrFriend) {
			addToList(graph, "search?type=checkin", new JSONObject(fields.toString()), true);
		}
		return id;
	}

	private static String add(JSONObject graph, String targetId, String connection, String fromId, JSONObject item, Date time,
			boolean first) throws JSONException {
		String id = String.valueOf(++sLastId);
		item.put("id", id);
		JSONObject me = graph.optJSONObject("me");
		JSONObject from = me != null && me.optString("id").equals(fromId) ? me : graph.optJSONObject(String.valueOf(fromId));
		if (from != null) {
			item.put("from", new JSONObject().put("id", from.optString("id")).put("name", from.optString("name")));
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		item.put("created_time", format.format(time));

		for (String key : keys(graph)) {
			JSONObject value = graph.optJSONObject(key);
			if (value != null) {
				for (JSONObject element : rows(value.optJSONArray("data"))) {
					if (targetId.equals(element.optString("id"))) {
						addToList(element, connection, item, first);
					}
				}
			}
		}
		addToList(graph, targetId + "/" + connection, item, first);
		graph.put(id, item);
		return id;
	}

	private static void addToList(JSONObject holder, String key, JSONObject item, boolean first) throws JSONException {
		JSONObject list = holder.optJSONObject(key);
		if (list == null) {
			list = new JSONObject();
			holder.put(key, list);
		}
		JSONArray data = new JSONArray();
		if (first) {
			data.put(item);
		}
		for (int i = 0; list.optJSONArray("data") != null && i < list.optJSONArray("data").length(); i++) {
			data.put(list.getJSONArray("data").get(i));
		}
		if (!first) {
			data.put(item);
		}
		list.put("data", data);
	}

	private static String restAnswer(JSONObject graph, String path, Bundle params) throws JSONException {
		try {
			if (path.equals("method/fql.query")) {
				return fql(graph, String.valueOf(params.getString("query")), new HashMap<String, JSONArray>()).toString();
			} else if (path.equals("method/fql.multiquery")) {
				JSONObject queries = new JSONObject(String.valueOf(params.getString("queries")));
				Map<String, JSONArray> named = new HashMap<String, JSONArray>();
				JSONArray result = new JSONArray();
				for (String name : keys(queries)) {
					JSONArray rows = fql(graph, queries.getString(name), named);
					named.put(name, rows);
					result.put(new JSONObject().put("name", name).put("fql_result_set", rows));
				}
				return result.toString();
			}
		} catch (JSONException e) {
			return restError(601, "Parser error: " + e.getMessage());
		}
		// Only fql.query and fql.multiquery are answered; every other REST method gives error 3,
		// where the service had many more.
		return restError(3, "Unknown method: " + path);
	}

	/**
	 * Runs "select c1, c2 from table [where col=value | where col in (select c from #name)]
	 * [limit n]" on the graph's FQL tables; a column missing from a row is left out.
	 */
	private static JSONArray fql(JSONObject graph, String query, Map<String, JSONArray> named) throws JSONException {
		Matcher m = FQL.matcher(query);
		if (!m.matches()) {
			throw new JSONException("unsupported query: " + query);
		}
		Set<String> wanted = null;
		if (m.group(4) != null) {
			wanted = new HashSet<String>();
			wanted.add(m.group(4));
		} else if (m.group(5) != null) {
			wanted = new HashSet<String>();
			for (JSONObject row : rows(named.get(m.group(6)))) {
				wanted.add(row.optString(m.group(5)));
			}
		}
		int limit = m.group(7) != null ? Integer.parseInt(m.group(7)) : Integer.MAX_VALUE;
		String[] columns = m.group(1).trim().split("\\s*,\\s*");
		JSONArray result = new JSONArray();
		for (JSONObject row : rows(table(graph, m.group(2)))) {
			if (result.length() < limit && (wanted == null || wanted.contains(row.optString(m.group(3))))) {
				JSONObject picked = new JSONObject();
				for (String column : columns) {
					if (row.has(column)) {
						picked.put(column, row.get(column));
					}
				}
				result.put(picked);
			}
		}
		return result;
	}

	private static JSONArray table(JSONObject graph, String name) throws JSONException {
		if (graph.optJSONObject("fql") == null) {
			graph.put("fql", new JSONObject());
		}
		JSONObject tables = graph.getJSONObject("fql");
		if (tables.optJSONArray(name) == null) {
			tables.put(name, new JSONArray());
		}
		return tables.getJSONArray(name);
	}

	private static ArrayList<JSONObject> rows(JSONArray array) {
		ArrayList<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = 0; array != null && i < array.length(); i++) {
			if (array.optJSONObject(i) != null) {
				rows.add(array.optJSONObject(i));
			}
		}
		return rows;
	}

	private static ArrayList<String> keys(JSONObject object) {
		ArrayList<String> keys = new ArrayList<String>();
		Iterator<String> it = object.keys();
		while (it.hasNext()) {
			keys.add(it.next());
		}
		return keys;
	}

	private static String graphError(String type, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("type", type).put("message", message)).toString();
	}

	private static String restError(int code, String message) throws JSONException {
		return new JSONObject().put("error_code", code).put("error_msg", message).toString();
	}
}
