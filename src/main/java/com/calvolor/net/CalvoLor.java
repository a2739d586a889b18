/*
 * Static entry point of a client SDK. initSDK stores the game number, version and channel in
 * LocalFile and keeps the context, listener and a Checker in static fields, which the other
 * methods and NollDialog read through the protected getters. memberLogin and both showPaymentView
 * overloads first check initialized(). Each then either answers the listener directly from stored
 * member data or opens a NollDialog on a server page whose query is built from stored values.
 * Errors reach the listener as NollError values rather than exceptions, and the canCallback flag
 * is shared with NollDialog to control cancel callbacks.
 */
package com.calvolor.net;

import android.content.Context;
import android.os.Bundle;

import com.calvolor.error.NollError;
import com.calvolor.model.OrderInfo;
import com.calvolor.util.HttpUtils;
import com.calvolor.util.LocalFile;
import com.calvolor.util.Util;

public class CalvoLor {
	/**
	 * Only setInitialized and destroyInit change this flag. initSDK stores the other fields but
	 * leaves it false, so initialized() stays false until setInitialized(true) is called.
	 */
	private static boolean initialized = false;
	private static Context  ctx;
	private static CallbackListener listener;
	private static LocalFile localFile;
	private static Checker checker;
	/**
	 * NollDialog.doCloseCallback resets this to true after every close, so a single
	 * setCanCallback(false) suppresses exactly one cancel callback.
	 */
	private static boolean canCallback = true;
	
	/**
	 * Any null argument ends setup at once, and the error is reported only when listener itself is
	 * non-null, since it is the only channel for reporting. The stored keys game_no, game_version
	 * and spread_channel are read back by the other methods to build page queries.
	 */
	public static void initSDK(Context ctx, String gameNo, String version, String channel, CallbackListener listener, boolean autoUpdate){
		if(ctx == null || gameNo == null || version == null || listener == null || channel == null){
			if(listener != null){
				NollError error = new NollError(NollError.ERROR_CODE_SDK_INITIALITION_ERROR, "初始化参数错误");
				listener.onInitSDKError(error);
			}
			return;
		}
		localFile = new LocalFile(ctx);
		if(localFile == null){
			NollError error = new NollError(NollError.ERROR_CODE_SDK_INITIALITION_ERROR, "初始化本地存储失败");
			listener.onInitSDKError(error);
			return;
		}
		localFile.setValue("game_no", gameNo);
		localFile.setValue("game_version", version);
		localFile.setValue("spread_channel", channel);
		CalvoLor.ctx = ctx;
		CalvoLor.listener = listener;
		Util.autoUpdate = autoUpdate;
		checker = new Checker();
		// The static fields are already assigned when this check fails, so going offline skips
		// only the checker calls below.
		if(!HttpUtils.isNetworkConnected(ctx)){
			NollError error = new NollError(NollError.ERROR_CODE_SDK_INITIALITION_ERROR, "网络连接失败");
			listener.onInitSDKError(error);
			return;
		}
		// These three calls run in this order, and only when a network connection was found.
		checker.checkUpdate();
		checker.runActivate();
		checker.runLogin();
	}

	/**
	 * autoJoin takes precedence over autoLogin. In both cases a stored member_id answers
	 * onLoginSuccess at once with the stored id and member_game_token, without opening any page.
	 * Without a stored id, autoJoin asks the checker to add a member, while autoLogin opens the
	 * login page.
	 */
	public static void memberLogin(boolean autoJoin, boolean autoLogin){
		if(!initialized()){
			NollError error = new NollError(NollError.ERROR_CODE_SDK_INITIALITION_ERROR, "SDK未进行初始化");
			if(listener != null) listener.onLoginError(error);
		}else{
			if(autoJoin){
				if(localFile.getValue("member_id") != null){
					getCallbackListener().onLoginSuccess(
							localFile.getValue("member_id"), 
							localFile.getValue("member_game_token"));
				}else{
					checker.runAutoAdd();
				}
			}else if(autoLogin){
				if(localFile.getValue("member_id") != null){
					getCallbackListener().onLoginSuccess(
							localFile.getValue("member_id"), 
							localFile.getValue("member_game_token"));
				}else{
					Bundle params = new Bundle();
					params.putString("game_no", localFile.getValue("game_no"));
					params.putString("spread_channel", localFile.getValue("spread_channel"));
					params.putString("can_dismiss", "true");
					String url = HttpUtils.BASE_URL + "member/login_page?" + HttpUtils.encodeUrl(params);
					NollDialog dialog = new NollDialog(url, NollDialog.LOGIN_MODULE_NAME);
					dialog.show();
				}
			}else{
				// With neither flag set, the login page always opens; a stored member only adds
				// member_username and member_safecode to its query as username and password.
				if(localFile.getValue("member_id") != null){
					Bundle params = new Bundle();
					params.putString("game_no", localFile.getValue("game_no"));
					params.putString("spread_channel", localFile.getValue("spread_channel"));
					params.putString("username", localFile.getValue("member_username"));
					params.putString("password", localFile.getValue("member_safecode"));
					params.putString("can_dismiss", "true");
					String url = HttpUtils.BASE_URL + "member/login_page?" + HttpUtils.encodeUrl(params);
					NollDialog dialog = new NollDialog(url, NollDialog.LOGIN_MODULE_NAME);
					dialog.show();
				}else{
					Bundle params = new Bundle();
					params.putString("game_no", localFile.getValue("game_no"));
					params.putString("spread_channel", localFile.getValue("spread_channel"));
					params.putString("can_dismiss", "true");
					String url = HttpUtils.BASE_URL + "member/login_page?" + HttpUtils.encodeUrl(params);
					NollDialog dialog = new NollDialog(url, NollDialog.LOGIN_MODULE_NAME);
					dialog.show();
				}
			}
		}
	}
	
	
	/**
	 * Checks run in order: initialization, a stored member_id, then the order itself. For example,
	 * a null orderInfo with a logged-in member yields ERROR_CODE_ORDER_ERROR, while the same call
	 * with no member_id yields ERROR_CODE_ORDER_FAILED first.
	 */
	public static void showPaymentView(OrderInfo orderInfo){
		if(!initialized()){
			NollError error = new NollError(NollError.ERROR_CODE_SDK_INITIALITION_ERROR, "SDK未进行初始化");
			if(listener != null) listener.onPaymentError(error);
		}else{
			if(localFile.getValue("member_id") == null){
				NollError error = new NollError(NollError.ERROR_CODE_ORDER_FAILED, "用户未登录");
				listener.onPaymentError(error);
			}else{
				if(orderInfo == null || !orderInfo.checkParams(localFile)){
					NollError error = new NollError(NollError.ERROR_CODE_ORDER_ERROR, "订单参数错误");
					listener.onPaymentError(error);
				}else{
					Bundle bundle = orderInfo.toBundle();
					bundle.putString("member_safecode", localFile.getValue("member_safecode"));
					bundle.putString("can_dismiss", "true");
					String url = HttpUtils.BASE_URL + "payment/order?" + HttpUtils.encodeUrl(bundle);
					NollDialog dialog = new NollDialog(url, NollDialog.PAYMENT_MODULE_NAME);
					dialog.show();
				}
		    }
	   }
	}
	
	/**
	 * Opens the payment list page for the stored member instead of a single order; it needs the
	 * same initialization and login as the order overload.
	 */
	public static void showPaymentView(){
		if(!initialized()){
			NollError error = new NollError(NollError.ERROR_CODE_SDK_INITIALITION_ERROR, "SDK未进行初始化");
			if(listener != null) listener.onPaymentError(error);
		}else{
			if(localFile.getValue("member_id") == null){
				NollError error = new NollError(NollError.ERROR_CODE_ORDER_FAILED, "用户未登录");
				listener.onPaymentError(error);
			}else{
				Bundle bundle = new Bundle();
				bundle.putString("game_no", localFile.getValue("game_no"));
				bundle.putString("member_id", localFile.getValue("member_id"));
				bundle.putString("member_safecode", localFile.getValue("member_safecode"));
				bundle.putString("can_dismiss", "true");
				String url = HttpUtils.BASE_URL + "payment/list_page?" + HttpUtils.encodeUrl(bundle);
				NollDialog dialog = new NollDialog(url, NollDialog.PAYMENT_MODULE_NAME);
				dialog.show();
		    }
		}
	}
	
	
	/**
	 * True only when the flag is set and listener, localFile, ctx and checker are all non-null. An
	 * initSDK that fails its argument check returns before storing them, which keeps every public
	 * method on its error path.
	 */
	protected static boolean initialized(){
		return CalvoLor.initialized && CalvoLor.listener != null && CalvoLor.localFile != null && CalvoLor.ctx != null && CalvoLor.checker != null;
	}
	
	protected static void setInitialized(boolean flag){
		CalvoLor.initialized = flag;
	}
	
	protected static void destroyInit(){
		CalvoLor.initialized = false;
	}
	
	protected static CallbackListener getCallbackListener(){
		return listener;
	}
	
	protected static Checker getChecker(){
		return checker;
	}
	
	protected static LocalFile getLocalFile(){
		return localFile;
	}
	
	/**
	 * NollDialog builds itself on this context, so it stays null until initSDK has passed its
	 * argument checks.
	 */
	protected static Context getContext(){
		return ctx;
	}
	
	protected static boolean getCanCallback(){
		return canCallback;
	}
	
	protected static void setCanCallback(boolean canCallback){
		CalvoLor.canCallback = canCallback;
	}
}
