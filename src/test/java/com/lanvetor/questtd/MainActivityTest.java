/*
 * Checks MainActivity under Robolectric once the SDK it starts has activated and signed in. It
 * covers what onCreate sets up, the values sent to Unity, how lifecycle and key events reach the
 * player and MobileAgent, and the purchase hand-off to Demo. Results are read from the logs that
 * UnityPlayer and MobileAgent write under their tags.
 */
package com.lanvetor.questtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.aspire.demo.Demo;
import com.calvolor.net.TestPlatform;
import com.chinaMobile.MobileAgent;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mm.purchasesdk.Purchase;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/** Launches MainActivity and waits until the SDK that it starts has activated and signed in. */
	@Before
	public void launch() throws Exception
	{
		TestPlatform.server();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The activity is kept in a controller so tests can drive later lifecycle steps.
		controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		activity = controller.get();
		// Setup fails if sign-in doesn't finish within the wait, so every test starts signed in.
		assertTrue(TestPlatform.awaitSignIn(activity));
	}

	private Map<String, String> stored()
	{
		return TestPlatform.stored(activity);
	}

	private static List<String> logs(String tag)
	{
		List<String> messages = new ArrayList<String>();
		// Messages come in logging order and include what the launch logged, so most tests check
		// contains rather than whole lists.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
		return messages;
	}

	@Test
	public void onCreateInstallsUnityStartsTheSdkAndMarksTheFirstLaunch()
	{
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		assertSame(activity, UnityPlayer.currentActivity);
		assertSame(activity, MainActivity.instance());
		assertFalse(Consts.DEBUG());
		assertEquals("-1", activity.GetPromotionCode());
		assertEquals(TestPlatform.GAME, stored().get("game_no"));
		// Without a promotion code, "-1" is both what GetPromotionCode returns and the stored
		// spread channel.
		assertEquals("-1", stored().get("spread_channel"));
		assertTrue(logs(MobileAgent.TAG).contains("onEvent first_game_start"));
	}

	@Test
	public void getMacAddressSendsTheWifiAddressAndRestoresWifi()
	{
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi starts off. GetMacAddress still reports the address, and Wi-Fi must be off again
		// afterwards.
		wifi.setWifiEnabled(false);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("02:11:22:33:44:55");
		shadowOf(wifi).setConnectionInfo(info);
		activity.GetMacAddress();
		assertTrue(logs(UnityPlayer.TAG).contains("_define.GetMacAddress(02:11:22:33:44:55)"));
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void getPhoneNumberSendsTheLineNumber()
	{
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setLine1Number("13800138000");
		activity.GetPhoneNumber();
		assertTrue(logs(UnityPlayer.TAG).contains("_define.GetPhoneNumber(13800138000)"));
	}

	@Test
	public void initActivitySendsTheTaggedLog()
	{
		activity.initActivity("Boot", "ready");
		assertTrue(logs(UnityPlayer.TAG).contains("_define.AndroidLog([Boot]ready)"));
	}

	@Test
	public void lifecycleAndKeysReachThePlayerAndAnalytics()
	{
		controller.pause().resume();
		// Back returns false on key-down, and both key events still reach the player, logged with
		// key code 4.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		controller.pause().stop().destroy();
		// windowFocus entries are filtered out. The rest shows init, two pause/resume pairs, both
		// keys, and quit on destroy.
		assertEquals(List.of("init gles_mode=1", "resume", "pause", "resume", "onKeyDown 4", "onKeyUp 4", "pause", "quit"),
				logs(UnityPlayer.TAG).stream().filter(m -> !m.startsWith("windowFocus")).toList());
		// MobileAgent sees only the first-start event and the resume and pause steps: no key
		// events and no quit.
		assertEquals(List.of("onEvent first_game_start", "onResume", "onPause", "onResume", "onPause"), logs(MobileAgent.TAG));
	}

	@Test
	public void purchaseRunsTheMmOrderInDemoAndReportsToUnity()
	{
		activity.Purchase("30000883", "APPKEY1", "APPID1");
		assertTrue(logs(MobileAgent.TAG).contains("onEvent pay_click"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Demo.class.getName(), intent.getComponent().getClassName());

		// The first Demo runs with the order unpaid and finishes itself once the main looper runs.
		Demo unpaid = Robolectric.buildActivity(Demo.class, intent).create().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(unpaid.isFinishing());
		// Marks the shared Purchase paid for the second run only. The finally block resets it so
		// later code sees it unpaid.
		Purchase.getInstance().setPaid(true);
		try {
			Robolectric.buildActivity(Demo.class, intent).create();
			shadowOf(android.os.Looper.getMainLooper()).idle();
		} finally {
			Purchase.getInstance().setPaid(false);
		}
		List<String> receipts = new ArrayList<String>();
		for (String message : logs(UnityPlayer.TAG)) {
			if (message.startsWith("_define.PurchaseReceiver(")) receipts.add(message);
		}
		// Each Demo run sends one receipt to Unity: first with the unpaid code and the pay code,
		// then with the success code.
		assertEquals(2, receipts.size());
		assertTrue(receipts.get(0), receipts.get(0).contains("{\"code\":\"" + Purchase.ORDER_UNPAID + "\",\"ret\":\"true\""));
		assertTrue(receipts.get(0), receipts.get(0).contains("Paycode=30000883"));
		assertTrue(receipts.get(1), receipts.get(1).contains("{\"code\":\"" + Purchase.ORDER_OK + "\""));
	}
}
