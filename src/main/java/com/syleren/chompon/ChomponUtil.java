package com.syleren.chompon;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The HTTP(S) requests that Chompon makes: the Bundle's pairs become a URL-encoded query (the
 * form body for POST) and the response body is returned as text.
 */
public class ChomponUtil {

	public static String openUrl(String url, String httpMethod, Bundle parameters)
			throws MalformedURLException, IOException {
		String query = encodeUrl(parameters);
		boolean post = "POST".equals(httpMethod);
		if (!post && query.length() > 0) {
			url = url + "?" + query;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(httpMethod);
			if (post) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int read; (read = in.read(buffer)) != -1;) {
					body.write(buffer, 0, read);
				}
				in.close();
			}
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/** Joins the String pairs as k=v&..., leaving out keys whose value is null. */
	private static String encodeUrl(Bundle parameters) throws IOException {
		StringBuilder query = new StringBuilder();
		if (parameters == null)
			return "";
		for (String key : parameters.keySet()) {
			Object value = parameters.get(key);
			if (value == null)
				continue;
			if (query.length() > 0)
				query.append('&');
			query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value.toString(), "UTF-8"));
		}
		return query.toString();
	}
}
