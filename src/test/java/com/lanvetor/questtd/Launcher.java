package com.lanvetor.questtd;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.calvolor.net.TestPlatform;
import com.chinaMobile.MobileAgent;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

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
		TestPlatform.server();
		// Granted before launch, because MainActivity starts the SDK as it is created.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		// The result is ignored, so the output prints even when sign-in did not finish within 15
		// s.
		TestPlatform.awaitSignIn(activity);
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Only messages sent to Unity and to the analytics agent are printed.
			if (UnityPlayer.TAG.equals(item.tag) || MobileAgent.TAG.equals(item.tag)) {
				System.out.println(item.tag + ": " + item.msg);
			}
		}
		System.out.println("Stored by the SDK: " + TestPlatform.stored(activity));
	}
}
