/*
 * Shows a server page for the login or payment flow in a full-screen dialog, where onCreate stacks
 * a title bar with a back button, title and close button above a WebView that loads the given URL.
 * NollWebViewClient intercepts each navigation. Marker URLs go to PaymentHelper as parsed query
 * bundles, while other URLs are pushed onto the urls stack, and their can_dismiss, can_back and
 * will_redirect values set the back button's behaviour. The close button, the hardware back key
 * and, when closing is allowed, the back button end in doCloseCallback, which sends a cancel to
 * CalvoLor's listener chosen by the module name. Page JavaScript can show or hide a tip, close the
 * dialog or step back through AndroidBridge.
 */
package com.calvolor.net;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvolor.util.HttpUtils;
import com.calvolor.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NollDialog extends Dialog {
	/**
	 * Used only by the JavaScript bridge's showTip and hideTip; page-load progress uses the
	 * separate dialog held by NollWebViewClient.
	 */
	private ProgressDialog progressDialog;
	private LinearLayout mContent;
	private TextView titleView;
	private WebView webView;
	private String url;
	private String moduleName;
	/**
	 * setBackButton sets both flags from the can_dismiss and can_back query values, and they
	 * decide what the back button does.
	 */
	private boolean canDismiss = true;
	private boolean canBack = true;
	private Button backButton;
	private PaymentHelper paymentHelper;
	private WebViewClient webViewClient;
	/**
	 * Stack of visited URLs: null until the first page finishes loading or a URL is pushed, and
	 * reset to an empty list whenever doCloseCallback runs.
	 */
	private List<String> urls = null;
	private RelativeLayout dialogTitle;
	public final static String LOGIN_MODULE_NAME = "LOGIN_MODULE_NAME";
	public final static String PAYMENT_MODULE_NAME = "PAYMENT_MODULE_NAME";

	public NollDialog(String url, String module) {
		// The dialog is built on the context stored by CalvoLor.initSDK, so it can only be created
		// after that call has stored one.
		super(CalvoLor.getContext());
		this.url = url;
		this.moduleName = module;
		this.paymentHelper = new PaymentHelper();
		// The client is created here rather than in onCreate, so its progress dialog exists before
		// any page starts loading.
		this.webViewClient = new NollWebViewClient();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);
		// The title bar is added to mContent before the web view, so the vertical layout shows it
		// on top; the web view's title callback also writes into titleView, which this step
		// creates.
		setUpTitle();
		setUpWebView();
		getContext().setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		addContentView(mContent, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
		webView = new WebView(getContext());
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		webView.setVisibility(View.VISIBLE);
		WebSettings ws = webView.getSettings();
		ws.setSavePassword(false);
		ws.setSaveFormData(false);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (titleView != null) {
					titleView.setText(title);
				}
			}
		});
		webView.setWebViewClient(webViewClient);
		webView.requestFocus();
		// Pages reach AndroidBridge through the global JavaScript object named android.
		webView.addJavascriptInterface(new AndroidBridge(), "android");
		webView.loadUrl(url);
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(false);

		// 开启 DOM storage API 功能 
		webSettings.setDomStorageEnabled(true);
		// Application cache limit of 1024 * 1024 * 12 = 12,582,912 bytes, that is 12 MiB.
		webSettings.setAppCacheMaxSize(1024 * 1024 * 12);

		// getDir creates or returns an app-private directory, named with an app_ prefix, that
		// holds the application cache.
		String cacheDirPath = getContext().getDir("cache", Context.MODE_PRIVATE).getPath();
		// 设置 Application Caches 缓存目录 
		webSettings.setAppCachePath(cacheDirPath);

		webSettings.setAllowFileAccess(true);
		// 开启 Application Caches 功能 
		webSettings.setAppCacheEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		mContent.addView(webView);
	}
	

	private void setUpTitle() {
		try{
			InputStream is = getContext().getAssets().open("title_bar_bg.png");
			BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeStream(is));
			is.close();

			dialogTitle = new RelativeLayout(getContext());
			dialogTitle.setBackgroundDrawable(background);
		}catch(IOException e){
			e.printStackTrace();
		}

		// Both buttons are 57 × 30 dp, converted to pixels by Util.Dp2Px, placed 10 dp from the
		// top and 8 dp from their side; the title is centred between them.
		RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(
		        Util.Dp2Px(getContext(), 57), Util.Dp2Px(getContext(), 30));
		closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeLayoutParams.topMargin = Util.Dp2Px(getContext(), 10);
		closeLayoutParams.rightMargin = Util.Dp2Px(getContext(), 8);
		
		RelativeLayout.LayoutParams backLayoutParams = new RelativeLayout.LayoutParams(
		        Util.Dp2Px(getContext(), 57), Util.Dp2Px(getContext(), 30));
		backLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backLayoutParams.topMargin = Util.Dp2Px(getContext(), 10);
		backLayoutParams.leftMargin = Util.Dp2Px(getContext(), 8);
		
		RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleView = new TextView(getContext());
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		titleView.getPaint().setFakeBoldText(true);
		titleView.setLayoutParams(titleLayoutParams);
		
		Button close = new Button(getContext());
		close.setLayoutParams(closeLayoutParams);
		try{
			InputStream stream= getContext().getAssets().open("close_button.png");
			Drawable closeNormal = new BitmapDrawable(BitmapFactory.decodeStream(stream));
			stream.close();
			stream= getContext().getAssets().open("close_button_higthlighted.png");
			Drawable closeHighlighted = new BitmapDrawable(BitmapFactory.decodeStream(stream));
			stream.close();
			
			// StateListDrawable uses the first entry whose states all match. So a focused button
			// shows the normal image even while pressed, and the empty state set, added last, is
			// the default for every other state.
			StateListDrawable closeBackground = new StateListDrawable();
			closeBackground.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_focused }, closeNormal);
			closeBackground.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_pressed }, closeHighlighted);
			closeBackground.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_checked }, closeHighlighted);
			closeBackground.addState(new int[0], closeNormal);
			close.setBackgroundDrawable(closeBackground);
		}catch(IOException e){
			e.printStackTrace();
		}
		// The cancel callback is sent before the dialog closes.
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doCloseCallback(v.getContext());
				dismiss();
			}
		});
		
		backButton = new Button(getContext());
		backButton.setLayoutParams(backLayoutParams);
		try{
			InputStream stream = getContext().getAssets().open("back_button.png");
			Drawable backNormal = new BitmapDrawable(BitmapFactory.decodeStream(stream));
			stream.close();
			stream = getContext().getAssets().open("back_button_higthlighted.png");
			Drawable backHighlighted = new BitmapDrawable(BitmapFactory.decodeStream(stream));
			stream.close();
			
			StateListDrawable backBackground = new StateListDrawable();
			backBackground.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_focused }, backNormal);
			backBackground.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_pressed }, backHighlighted);
			backBackground.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_checked }, backHighlighted);
			backBackground.addState(new int[0], backNormal);
			backButton.setBackgroundDrawable(backBackground);
		}catch(IOException e){
			e.printStackTrace();
		}
		// The top URL is popped and its query flags are applied first, so the decision below uses
		// the flags of the page being left. For example, a top URL with can_back=true and no
		// can_dismiss gives canDismiss false and canBack true, so the web view steps back instead
		// of closing.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(urls != null && urls.size() > 0){
					Bundle values = HttpUtils.parseUrl(popUrl());
					setBackButton(values);
				}
				if(canDismiss){
					doCloseCallback(v.getContext());
					dismiss();
				}else if(canBack){
					webView.goBack();
				}
			}
		});
		
		dialogTitle.addView(titleView);
		dialogTitle.addView(close);
		dialogTitle.addView(backButton);
		dialogTitle.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,Util.Dp2Px(getContext(), 50)));
		mContent.addView(dialogTitle);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of the hardware back key closes the dialog and reports a cancel;
		// repeats from a held key fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dismiss();
			doCloseCallback(getContext());
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private class NollWebViewClient extends WebViewClient {
		private ProgressDialog progressDialog;
		public NollWebViewClient(){
			this.progressDialog = new ProgressDialog(getContext());
			this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.progressDialog.setCanceledOnTouchOutside(false);
			this.progressDialog.setMessage("加载中...");
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			super.shouldOverrideUrlLoading(view, url);
			Bundle values = HttpUtils.parseUrl(url);

			if (url.startsWith("http://login_error")) {// 登录错误
				// A login error leaves the dialog open, unlike the order error and login success
				// cases, which close both the loader and the dialog.
				paymentHelper.dealLoginError(values);
			} else if (url.startsWith("http://order_error")) {// 创建订单失败
				this.progressDialog.dismiss();
				dismiss();
				paymentHelper.dealPaymentError(values);
			} else if (url.contains("/member/center")) { // 登录成功
				this.progressDialog.dismiss();
				dismiss();
				paymentHelper.dealLoginSuccess(values);
			} else {
				// A payment success is reported, and the page is still loaded and recorded.
				if (url.contains("/status/success")) { // 支付成功
					paymentHelper.dealPaymentSuccess(values);
				} else if (url.contains("/status/failed")) { // 支付失败
					// The failure page is dropped when dealPaymentError returns true; otherwise it
					// loads like any other page.
					if(paymentHelper.dealPaymentError(values)) return true;
				} else if (url.startsWith("http://alipay")) { // 支付宝
					// Alipay URLs are handed off and are never loaded or pushed onto the stack.
					paymentHelper.sendAlipay(values);
					return true;
				}
				pushUrl(url);
				setBackButton(values);
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Reported as a plain java.lang.Error through onError, whichever module the dialog
			// serves, after both the loader and the dialog are closed.
			String error = "[description:" + description + "] [errorCode:"+ errorCode + "] [failingUrl:" + failingUrl + "]";
			Log.d("onReceivedError", error);
			this.progressDialog.dismiss();
			dismiss();
			CalvoLor.getCallbackListener().onError(new Error(error));
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			this.progressDialog.show();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			this.progressDialog.dismiss();
			// The initial URL is loaded directly by setUpWebView and does not pass through
			// shouldOverrideUrlLoading, so it is recorded here when the first page finishes; later
			// pages are pushed when they are intercepted.
			if (urls == null) pushUrl(url);
			// Writes cookies set by the server pages to persistent storage.
			CookieSyncManager.getInstance().sync();
		}
	}
	
	/**
	 * Clears the URL stack, then reports onLoginCancelled or onPaymentCancelled by moduleName when
	 * CalvoLor allows it; any other module name gets no callback. The flag is set back to true
	 * whether or not a callback was sent.
	 */
	public void doCloseCallback(Context context){
		this.urls = new ArrayList<String>();
		if(CalvoLor.getCanCallback()){
			if(LOGIN_MODULE_NAME.equals(moduleName)){
				CalvoLor.getCallbackListener().onLoginCancelled();
			}else if(PAYMENT_MODULE_NAME.equals(moduleName)){
				CalvoLor.getCallbackListener().onPaymentCancelled();
			}
		}
		CalvoLor.setCanCallback(true);
	}

	/**
	 * A null bundle disables both actions and hides the button, and will_redirect=false leaves the
	 * current state untouched. Otherwise each flag is true only for the exact string true. For
	 * example, can_dismiss=true with no can_back gives canDismiss true, canBack false and a
	 * visible button; the button hides only when both flags are false.
	 */
	private void setBackButton(Bundle params) {
		if (params == null) {
			this.canDismiss = false;
			this.canBack = false;
			backButton.setVisibility(View.INVISIBLE);
		} else {
			String will_redirect = params.getString("will_redirect");
			if (will_redirect != null && will_redirect.equals("false")) return;
			String can_dismiss = params.getString("can_dismiss");
			String can_back = params.getString("can_back");
			canDismiss = can_dismiss != null && can_dismiss.equals("true");
			canBack = can_back != null && can_back.equals("true");
			if(!canDismiss && !canBack){
				backButton.setVisibility(View.INVISIBLE);
			}else{
				backButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Methods called from page JavaScript run on a WebView background thread, so view work is
	 * posted to the web view's UI thread.
	 */
	private class AndroidBridge {
		@SuppressWarnings("deprecation")
		@JavascriptInterface
		public void showTip(final String message, final int type) {
			webView.post(new Runnable() {
				public void run() {
					// Only type 1 shows a tip; any earlier tip is dismissed and replaced by a new
					// dialog with the given message.
					if (type == 1) {
						if (progressDialog != null) progressDialog.dismiss();
						progressDialog = new ProgressDialog(webView.getContext());
						progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setMessage(message);
						progressDialog.show();
					}
				}
			});
		}

		/**
		 * The type argument is ignored; the current tip, if any, is closed and the field cleared,
		 * so a second call does nothing.
		 */
		@JavascriptInterface
		public void hideTip(int type) {
			webView.post(new Runnable() {
				public void run() {
					if (progressDialog == null) return;
					progressDialog.dismiss();
					progressDialog = null;
				}
			});
		}

		/**
		 * Closes the dialog directly, without posting and without a cancel callback.
		 */
		@JavascriptInterface
		public void closeDialog() {
			dismiss();
		}

		@JavascriptInterface
		public void goBack() {
			webView.post(new Runnable() {
				public void run() {
					webView.goBack();
				}
			});
		}
	}

	public WebView getWebView() {
		return this.webView;
	}
	
	/**
	 * Creates the stack lazily, so the first push also ends the null state that onPageFinished
	 * uses to record the initial page.
	 */
	public void pushUrl(String url){
		if(this.urls == null) this.urls = new ArrayList<String>();
		this.urls.add(url);
	}
	
	/**
	 * Returns and removes the most recent URL, or null when the stack is absent or empty.
	 */
	public String popUrl(){
		String value = null;
		if(this.urls != null && this.urls.size() > 0){
			value = this.urls.get(this.urls.size() - 1);
			this.urls.remove(this.urls.size() - 1);
		}
		return value;
	}
}
