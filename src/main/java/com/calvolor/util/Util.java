/*
 * Converts between flat JSON objects and string maps. Also offers toast and dp-to-pixel helpers,
 * plus two global update flags.
 */
package com.calvolor.util;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Util {
	public static boolean autoUpdate = false;
	public static boolean gameUpdating = false;

	/** Reads a JSON object of strings; null, empty or unreadable text gives an empty map. */
	public static Map<String, String> str2Map(String str) {
		Map<String, String> map = new HashMap<String, String>();
		if (str == null || str.length() == 0) {
			return map;
		}
		try {
			JSONObject json = new JSONObject(str);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// getString turns numbers and booleans into text, and a nested object or array
				// into its JSON text.
				map.put(key, json.getString(key));
			}
		} catch (JSONException e) {
			// One unreadable entry discards everything read so far, so callers get all or nothing.
			map.clear();
		}
		return map;
	}

	public static String map2Str(Map<String, String> map) {
		return new JSONObject(map).toString();
	}

	public static void toast(Context ctx, String message) {
		Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
	}

	public static int Dp2Px(Context ctx, int dp) {
		// Adding 0.5 before truncating rounds to nearest: 3 dp at density 1.5 is 4.5, giving 5.
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}
}
