/*
 * Drives the CalvoLor SDK under Robolectric against the local platform server and checks, in
 * order, the callbacks that reach the listener. Each test starts from reset SDK state, then calls
 * init, login or payment and reads callbacks one at a time. Pages are played by hand: helpers
 * fetch server pages, pick out their links or redirect targets, and pass those URLs to the
 * dialog's WebViewClient or call its script bridge.
 */
package com.calvolor.net;

import static com.calvolor.net.TestPlatform.GAME;
import static com.calvolor.net.TestPlatform.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alipay.android.app.AlixPayStandIn;
import com.calvolor.alipay.AlipaySecureHelper;
import com.calvolor.alipay.AlipaySecurePayer;
import com.calvolor.model.OrderInfo;
import com.calvolor.server.PlatformServer;
import com.calvolor.util.HttpUtils;
import com.calvolor.util.LocalFile;
import com.calvolor.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class CalvoLorTest {
	/**
	 * The same server serves every test, so its activation and login records carry over. Tests
	 * therefore compare before and after, not absolute counts.
	 */
	private PlatformServer server;
	private Activity activity;
	private final TestPlatform listener = new TestPlatform();

	@Before
	public void setUp() throws Exception {
		server = TestPlatform.server();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// CalvoLor is driven only through static calls, so its state is reset here before every
		// test.
		CalvoLor.destroyInit();
		CalvoLor.setCanCallback(true);
	}

	/**
	 * With autoUpdate the outcome waits on the update dialog, so initSuccess is asserted only on
	 * the plain path. The update tests handle the dialog themselves.
	 */
	private LocalFile init(String gameNo, boolean autoUpdate) throws Exception {
		CalvoLor.initSDK(activity, gameNo, "1.0", "channel-7", listener, autoUpdate);
		if (!autoUpdate) assertEquals("initSuccess", listener.next());
		return CalvoLor.getLocalFile();
	}

	private String autoJoin() throws Exception {
		CalvoLor.memberLogin(true, false);
		String login = listener.next();
		assertTrue(login, login.startsWith("login "));
		return CalvoLor.getLocalFile().getValue("member_id");
	}

	private static OrderInfo order(String memberId) {
		OrderInfo order = new OrderInfo();
		order.setGameOrderId("game-order-1");
		order.setMemberId(memberId);
		order.setGameNo(GAME);
		order.setServerNo("s1");
		order.setProductId("gem100");
		order.setProductName("100 gems");
		order.setProductNum(1);
		order.setAmount(new BigDecimal("6.00"));
		order.setCurrency("CNY");
		return order;
	}

	/**
	 * Casts the latest dialog shown, so call it right after the action that opens a page. A
	 * progress tip or alert shown after that would make the cast fail.
	 */
	private static NollDialog dialog() {
		return (NollDialog) ShadowDialog.getLatestDialog();
	}

	private static String loadedUrl(NollDialog dialog) {
		return shadowOf(dialog.getWebView()).getLastLoadedUrl();
	}

	/** Plays the browser: hands the URL that a page leads to to the dialog's WebViewClient. */
	private static void open(NollDialog dialog, String url) {
		WebView webView = dialog.getWebView();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.shouldOverrideUrlLoading(webView, url);
	}

	/** Plays the page's script: calls the dialog's "android" bridge on a thread of its own, as WebView does. */
	private static void script(NollDialog dialog, String method, Object... args) throws Exception {
		// Invokes every public method with that name, each on a new thread while this one waits in
		// get(). A bridge exception therefore surfaces here wrapped in ExecutionException. Idling
		// the main looper afterwards runs any UI work the bridge posted.
		Object bridge = shadowOf(dialog.getWebView()).getJavascriptInterface("android");
		for (Method m : bridge.getClass().getMethods()) {
			if (!m.getName().equals(method)) continue;
			m.setAccessible(true);
			FutureTask<Object> call = new FutureTask<Object>(() -> m.invoke(bridge, args));
			new Thread(call).start();
			call.get();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static HttpURLConnection connect(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are left unfollowed so redirect() can read the Location the server sends
		// rather than the target page.
		conn.setInstanceFollowRedirects(false);
		return conn;
	}

	/** The page's links, in order. */
	private static List<String> links(String url) throws Exception {
		try (InputStream in = connect(url).getInputStream()) {
			// Captures double-quoted href values and undoes the page's HTML escaping. &amp; is
			// replaced last, so "&amp;quot;" becomes the text "&quot;" and not a quote mark.
			Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(new String(in.readAllBytes(), "UTF-8"));
			List<String> links = new ArrayList<String>();
			while (m.find()) links.add(m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&amp;", "&"));
			return links;
		}
	}

	private static String redirect(String url) throws Exception {
		return connect(url).getHeaderField("Location");
	}

	private static void pressBack(NollDialog dialog) {
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * A null game number, no network, and an unknown game each fail init with 105. Login and
	 * payment after a failed init report 105 too. A second init on an activated device signs the
	 * stored member in without a new activation.
	 */
	@Test
	public void initSdkRejectsBadStartsAndActivatesOnce() throws Exception {
		CalvoLor.initSDK(activity, null, "1.0", "channel-7", listener, false);
		assertEquals("initError 105", listener.next());

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		CalvoLor.initSDK(activity, GAME, "1.0", "channel-7", listener, false);
		assertEquals("initError 105", listener.next());
		shadowOf(cm).setActiveNetworkInfo(network);

		CalvoLor.initSDK(activity, "G-UNKNOWN", "1.0", "channel-7", listener, false);
		assertEquals("initError 105", listener.next());
		CalvoLor.memberLogin(true, false);
		assertEquals("loginError 105", listener.next());
		CalvoLor.showPaymentView();
		assertEquals("paymentError 105", listener.next());

		LocalFile local = init(GAME, false);
		// Activation finishes in the background after initSuccess, so the test idles until the
		// flag is stored before counting.
		assertTrue(idleUntil(() -> "yes".equals(local.getValue(LocalFile.KEY_ACTIVATE_FLAG))));
		int activations = server.activations.size();
		String memberId = autoJoin();
		init(GAME, false);
		assertTrue(idleUntil(() -> server.logins.contains(memberId)));
		assertEquals(activations, server.activations.size());
	}

	@Test
	public void autoJoinCreatesTheMemberOnceAndReportsServerErrors() throws Exception {
		LocalFile local = init(GAME, false);
		// A game number the server doesn't know makes auto-join fail with 100 and leaves no member
		// id stored. Restoring it lets the next call succeed.
		local.setValue(LocalFile.KEY_GAME_NO, "G-UNKNOWN");
		CalvoLor.memberLogin(true, false);
		assertEquals("loginError 100", listener.next());
		assertNull(local.getValue(LocalFile.KEY_MEMBER_ID));

		local.setValue(LocalFile.KEY_GAME_NO, GAME);
		CalvoLor.memberLogin(true, false);
		String login = listener.next();
		assertEquals("login " + local.getValue(LocalFile.KEY_MEMBER_ID) + " "
				+ local.getValue(LocalFile.KEY_MEMBER_GAME_TOKEN), login);
		CalvoLor.memberLogin(true, false);
		assertEquals(login, listener.next());
	}

	@Test
	public void loginPageSignsInStoresTheMemberOrCancels() throws Exception {
		LocalFile local = init(GAME, false);
		CalvoLor.memberLogin(false, true);
		NollDialog dialog = dialog();
		assertTrue(loadedUrl(dialog).startsWith(HttpUtils.BASE_URL + "member/login_page?"));
		script(dialog, "showTip", "登录中...", 1);
		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(tip instanceof ProgressDialog && tip.isShowing());
		script(dialog, "hideTip", 1);
		assertFalse(tip.isShowing());
		pressBack(dialog);
		assertEquals("loginCancelled", listener.next());

		// Creates a member straight through the server, so the test knows the username and the
		// safecode, which the login form takes as the password.
		Map<String, String> member = Util.str2Map(HttpUtils.getRequest(HttpUtils.BASE_URL + "member/auto_add",
				Collections.singletonMap("game_no", GAME)));
		CalvoLor.memberLogin(false, true);
		dialog = dialog();
		String form = HttpUtils.BASE_URL + "member/login?game_no=" + GAME + "&username=" + member.get("member_username");
		// redirect gives the URL the login form sends the browser to, and open hands it to the
		// dialog as a navigation. A wrong password shows a toast and leaves the dialog open.
		open(dialog, redirect(form + "&password=wrong"));
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		open(dialog, redirect(form + "&password=" + member.get("member_safecode")));
		assertEquals("login " + member.get("member_id") + " " + member.get("member_game_token"), listener.next());
		assertEquals(member.get("member_safecode"), local.getValue(LocalFile.KEY_MEMBER_SAFECODE));
		assertFalse(dialog.isShowing());

		// With a stored member, the login page opens prefilled: its URL carries the stored
		// username and safecode.
		CalvoLor.memberLogin(false, false);
		String url = loadedUrl(dialog());
		assertTrue(url, url.contains("username=" + member.get("member_username")));
		assertTrue(url, url.contains("password=" + member.get("member_safecode")));
	}

	@Test
	public void paymentSucceedsOncePaidAndCloseAfterwardsIsSilent() throws Exception {
		init(GAME, false);
		String memberId = autoJoin();
		CalvoLor.showPaymentView(order(memberId));
		NollDialog dialog = dialog();
		assertTrue(loadedUrl(dialog).startsWith(HttpUtils.BASE_URL + "payment/order?"));
		// Among the order page's links, as these tests use them, index 0 is the Alipay link, 1 the
		// success link and 2 the failure link.
		String success = links(loadedUrl(dialog)).get(1);

		// The order is marked paid on the server before the success URL is opened.
		server.pay(HttpUtils.parseUrl(success).getString("order_id"));
		open(dialog, success);
		assertEquals("paymentSuccess", listener.next());
		assertEquals("paid", listener.transaction.getStatus());
		assertEquals(new BigDecimal("6.00"), listener.transaction.getAmount());
		// Back after success sends nothing. The next event is the cancel from the second payment
		// view, and the queue is empty after it.
		pressBack(dialog);

		CalvoLor.showPaymentView(order(memberId));
		pressBack(dialog());
		assertEquals("paymentCancelled", listener.next());
		assertTrue(listener.events.isEmpty());
	}

	@Test
	public void paymentErrorsReachTheListener() throws Exception {
		LocalFile local = init(GAME, false);
		// Before any sign-in, paying for an arbitrary member id fails with 104.
		CalvoLor.showPaymentView(order("1"));
		assertEquals("paymentError 104", listener.next());
		String memberId = autoJoin();
		OrderInfo empty = order(memberId);
		empty.setProductNum(0);
		CalvoLor.showPaymentView(empty);
		assertEquals("paymentError 102", listener.next());

		CalvoLor.showPaymentView(order(memberId));
		NollDialog dialog = dialog();
		String failed = links(loadedUrl(dialog)).get(2);
		// With will_redirect=false the failure link only shows a toast and sends no callback. The
		// same link without it reports 104.
		open(dialog, failed + "&will_redirect=false");
		assertEquals("交易失败", ShadowToast.getTextOfLatestToast());
		assertTrue(listener.events.isEmpty());
		open(dialog, failed);
		assertEquals("paymentError 104", listener.next());

		// A stale stored safecode makes the order page redirect. Following it ends the payment
		// with 104 and closes the dialog.
		local.setValue(LocalFile.KEY_MEMBER_SAFECODE, "stale");
		CalvoLor.showPaymentView(order(memberId));
		dialog = dialog();
		open(dialog, redirect(loadedUrl(dialog)));
		assertEquals("paymentError 104", listener.next());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void paymentListOpensForTheMember() throws Exception {
		init(GAME, false);
		String memberId = autoJoin();
		CalvoLor.showPaymentView();
		String url = loadedUrl(dialog());
		assertTrue(url.startsWith(HttpUtils.BASE_URL + "payment/list_page?"));
		assertTrue(url.contains("member_id=" + memberId));
	}

	@Test
	public void confirmedUpdateIsDownloadedAndInstalled() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		init(TestPlatform.FORCED_UPDATE_GAME, true);
		assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		// Confirming a forced update asks the game to exit and starts the installer on the
		// downloaded package.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("exitApp", listener.next());

		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(activity.getFilesDir(), apk.getParentFile());
		assertArrayEquals(TestPlatform.UPDATE_FILE, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void cancelledUpdateGoesOnOnlyWhenOptional() throws Exception {
		init(TestPlatform.UPDATE_GAME, true);
		assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
		optional.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("initSuccess", listener.next());

		init(TestPlatform.FORCED_UPDATE_GAME, true);
		// Waits for a new alert rather than the optional one still on record. Declining a forced
		// update asks the game to exit.
		assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != optional));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("exitApp", listener.next());
	}

	@Test
	public void alipayPaysThroughTheServiceOnlyWhenInstalledAndPaid() throws Exception {
		init(GAME, false);
		CalvoLor.showPaymentView(order(autoJoin()));
		NollDialog dialog = dialog();
		String alipay = links(loadedUrl(dialog)).get(0);
		// The Alipay link's data parameter carries a quoted query string. Its quotes are stripped
		// and it is parsed behind the base URL to read out_trade_no, the id the server marks paid
		// later.
		String orderId = HttpUtils.parseUrl(HttpUtils.BASE_URL + "?" + HttpUtils.parseUrl(alipay).getString("data")
				.replace("\"", "")).getString("out_trade_no");

		open(dialog, alipay);
		assertEquals(dialog, ShadowDialog.getLatestDialog());
		assertNull(ShadowToast.getLatestToast());

		PackageInfo app = new PackageInfo();
		app.packageName = AlipaySecureHelper.SERVICE_PACKAGE;
		// Installs the app's package and routes binds for the intent AlipaySecurePayer builds to
		// AlixPayStandIn.
		shadowOf(activity.getPackageManager()).installPackage(app);
		AlixPayStandIn service = new AlixPayStandIn();
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(AlipaySecurePayer.SERVICE_ACTION).setPackage(AlipaySecureHelper.SERVICE_PACKAGE),
				new ComponentName(AlipaySecureHelper.SERVICE_PACKAGE, "SecurePayService"), service);
		open(dialog, alipay);
		// Paying shows a progress dialog, and the result comes back from a worker thread, so the
		// test idles until the toast appears.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertTrue(idleUntil(() -> ShadowToast.getLatestToast() != null));
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertFalse(progress.isShowing());

		service.setPaid(true);
		server.pay(orderId);
		open(dialog, alipay);
		assertEquals("paymentSuccess", listener.next());
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
	}
}
