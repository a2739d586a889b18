/*
 * HTTP helpers for the platform server. GET and POST send form-encoded parameters through one
 * request method that returns the body or null. The class also checks connectivity and converts
 * between query strings and Bundles. Requests block the calling thread until they finish or time
 * out.
 */
package com.calvolor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpUtils {
	/** The platform server's base, from the system property "calvolor.base_url". */
	public static final String BASE_URL = System.getProperty("calvolor.base_url", "http://localhost:8080/");

	public static boolean isNetworkConnected(Context ctx) {
		ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network the manager gives null, which counts as not connected.
		return info != null && info.isConnected();
	}

	public static String postRequest(String url, Map<String, String> params) {
		return request(url, "POST", encodeUrl(params));
	}

	public static String getRequest(String url, Map<String, String> params) {
		// The '?' is appended even when no parameters survive encoding, so the URL can end with
		// it.
		return request(url + "?" + encodeUrl(params), "GET", null);
	}

	/** Returns the response body, or null when the request fails. */
	private static String request(String url, String method, String body) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			// Ten-second limits on connecting and on reads, so a stalled server ends in null
			// rather than a hang.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			// Any status but 200 yields null without reading the body, so callers can't tell an
			// error page from a network failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			is.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String encodeUrl(Bundle params) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// Values are read with getString, so non-string Bundle entries come out null and the map
		// encoder drops them. LinkedHashMap keeps the Bundle's key order.
		for (String key : params.keySet()) {
			map.put(key, params.getString(key));
		}
		return encodeUrl(map);
	}

	private static String encodeUrl(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// A null value drops its key too. For example, {a=1, b=null, c="x y"} gives
				// "a=1&c=x+y".
				if (entry.getValue() == null) continue;
				if (sb.length() > 0) sb.append('&');
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/** The URL's query values, decoded; null for a null URL. */
	public static Bundle parseUrl(String url) {
		if (url == null) return null;
		Bundle values = new Bundle();
		Uri uri = Uri.parse(url);
		for (String key : uri.getQueryParameterNames()) {
			values.putString(key, uri.getQueryParameter(key));
		}
		return values;
	}
}
