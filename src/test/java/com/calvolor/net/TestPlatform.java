package com.calvolor.net;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.calvolor.error.NollError;
import com.calvolor.model.Transaction;
import com.calvolor.server.PlatformServer;
import com.calvolor.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The platform server stand-in, started once for the tests and named by the base-URL setting,
 * and a listener that records the SDK's callbacks.
 */
public class TestPlatform extends CallbackListener {
	public static final String GAME = "G0000106";
	public static final String UPDATE_GAME = "G-UPDATE";
	public static final String FORCED_UPDATE_GAME = "G-FORCED-UPDATE";
	/**
	 * UPDATE_FILE holds the bytes the update download must reproduce exactly.
	 */
	public static final byte[] UPDATE_FILE = "update-apk".getBytes();
	private static PlatformServer server;

	/**
	 * Synchronized and started once, so every test class shares one server and one base URL.
	 */
	public static synchronized PlatformServer server() throws IOException {
		if (server == null) {
			// GAME's version matches the "1.0" that the tests pass to init, so it offers no
			// update. The other two offer 2.0, and only the forced game passes 1 as the fourth
			// argument.
			server = new PlatformServer()
					.addGame(GAME, "1.0", "", 0, new byte[0])
					.addGame(UPDATE_GAME, "2.0", "new levels", 0, UPDATE_FILE)
					.addGame(FORCED_UPDATE_GAME, "2.0", "required", 1, UPDATE_FILE);
			// Must be set before HttpUtils loads, since BASE_URL reads the property only once.
			System.setProperty("calvolor.base_url", server.start());
		}
		return server;
	}

	/** Idles the main looper until the condition holds, for at most 15 seconds. */
	public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
		boolean met = condition.getAsBoolean();
		// 300 rounds of 50 ms give at most 15 s. A condition that already holds returns at once,
		// without idling.
		for (int i = 0; i < 300 && !met; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			met = condition.getAsBoolean();
		}
		return met;
	}

	/** What the SDK stored on the device. */
	public static Map<String, String> stored(Context ctx) {
		// A missing or unreadable file gives an empty map.
		try (InputStream in = ctx.openFileInput("noll_game_member_info")) {
			return Util.str2Map(new String(in.readAllBytes(), "UTF-8"));
		} catch (IOException e) {
			return Util.str2Map(null);
		}
	}

	/** Idles until the SDK that the app started has activated the device and signed in by auto-join. */
	public static boolean awaitSignIn(Context ctx) throws InterruptedException {
		// Both keys are needed: activate_flag comes from activation and member_game_token from
		// sign-in.
		return idleUntil(() -> stored(ctx).keySet().containsAll(java.util.List.of("member_game_token", "activate_flag")));
	}

	/**
	 * A thread-safe queue, because callbacks can arrive from threads other than the test's.
	 */
	public final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	public volatile Transaction transaction;

	/** The next callback, idling the main looper while it waits (at most 15 seconds). */
	public String next() throws InterruptedException {
		// The looper is idled between polls because callbacks queued on the main thread run only
		// then. After 15 s, "none" lets assertEquals show what was expected.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String event = events.poll(50, TimeUnit.MILLISECONDS);
			if (event != null) return event;
		}
		return "none";
	}

	@Override public void onInitSDKError(NollError error) { events.add("initError " + error.getErrorCode()); }
	@Override public void onInitSDKSuccess() { events.add("initSuccess"); }
	@Override public void onLoginSuccess(String memberId, String memberToken) { events.add("login " + memberId + " " + memberToken); }
	@Override public void onLoginCancelled() { events.add("loginCancelled"); }
	@Override public void onLoginError(NollError error) { events.add("loginError " + error.getErrorCode()); }
	@Override public void onPaymentSuccess(Transaction transaction) {
		// Set before the event is queued, so a reader that has taken "paymentSuccess" sees this
		// transaction.
		this.transaction = transaction;
		events.add("paymentSuccess");
	}
	@Override public void onPaymentCancelled() { events.add("paymentCancelled"); }
	@Override public void onPaymentError(NollError error) { events.add("paymentError " + error.getErrorCode()); }
	@Override public void onError(Error error) { events.add("error " + error.getMessage()); }
	@Override public void exitApp() { events.add("exitApp"); }
}
