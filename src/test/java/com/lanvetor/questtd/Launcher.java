package com.lanvetor.questtd;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.calvolor.server.PlatformServer;
import com.calvolor.util.Util;
import com.chinaMobile.MobileAgent;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.util.Map;

/**
 * The start (mvn -B test -Dtest=Launcher): does Android's part and no more. It starts the platform
 * server stand-in on loopback and points the SDK at it, grants the phone state as a user would,
 * launches MainActivity, lets the SDK answer, and prints what reached Unity and what the SDK
 * stored. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	@Test
	public void launch() throws Exception
	{
		PlatformServer server = new PlatformServer().addGame("G0000106", "1.0", "", 0, new byte[0]);
		System.setProperty("calvolor.base_url", server.start());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		Map<String, String> stored = null;
		for (int i = 0; i < 100 && (stored == null || !stored.containsKey("member_game_token") || !stored.containsKey("activate_flag")); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
			try (InputStream in = activity.openFileInput("noll_game_member_info")) {
				stored = Util.str2Map(new String(in.readAllBytes(), "UTF-8"));
			} catch (Exception e) {
				stored = null;
			}
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (UnityPlayer.TAG.equals(item.tag) || MobileAgent.TAG.equals(item.tag)) {
				System.out.println(item.tag + ": " + item.msg);
			}
		}
		System.out.println("Stored by the SDK: " + stored);
		server.stop();
	}
}
