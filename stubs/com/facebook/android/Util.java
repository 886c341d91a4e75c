// Stand-in for the old Facebook Android SDK (sign-in and social service): parses a service answer.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
	private Util() {}

	/**
	 * Parses an answer body as a JSON object. A Graph error object ({"error":{"message":..}})
	 * or a REST error object ({"error_code":..,"error_msg":..}) throws FacebookError.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		JSONObject error = json.optJSONObject("error");
		if (error != null) {
			throw new FacebookError(error.optString("message"));
		}
		if (json.has("error_code")) {
			throw new FacebookError(json.optString("error_msg"));
		}
		return json;
	}
}
