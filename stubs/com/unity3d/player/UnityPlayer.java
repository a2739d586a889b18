/*
 * Stand-in for the Unity engine's player (not rebuilt). A plain view that MainActivity installs;
 * every message sent to Unity and every call from the activity is logged under the tag "Unity",
 * so a run reads what reached the engine.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	public static final String TAG = "Unity";
	public static Activity currentActivity;

	private final Bundle settings = new Bundle();

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
	}

	/**
	 * This only logs, whereas Unity's player calls the named method on the named GameObject.
	 */
	public static void UnitySendMessage(String object, String method, String value) {
		Log.i(TAG, object + "." + method + "(" + value + ")");
	}

	/** Empty: the activity's defaults apply. */
	public Bundle getSettings() {
		return settings;
	}

	public void init(int glesMode, boolean trueColor8888) {
		Log.i(TAG, "init gles_mode=" + glesMode);
	}

	public View getView() {
		return this;
	}

	public void quit() {
		Log.i(TAG, "quit");
	}

	public void pause() {
		Log.i(TAG, "pause");
	}

	public void resume() {
		Log.i(TAG, "resume");
	}

	public void configurationChanged(Configuration newConfig) {
		Log.i(TAG, "configurationChanged");
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.i(TAG, "windowFocusChanged " + hasFocus);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyDown " + keyCode);
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyUp " + keyCode);
		return false;
	}
}
