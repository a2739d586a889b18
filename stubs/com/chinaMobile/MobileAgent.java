/*
 * Stand-in for China Mobile's analytics agent (not rebuilt): each call is logged under the tag
 * "MobileAgent".
 */
package com.chinaMobile;

import android.content.Context;
import android.util.Log;

public class MobileAgent {
	public static final String TAG = "MobileAgent";

	public static void onPause(Context context) {
		Log.i(TAG, "onPause");
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume");
	}

	public static void onEvent(Context context, String eventId) {
		Log.i(TAG, "onEvent " + eventId);
	}
}
