package com.calvolor.net;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calvolor.error.NollError;
import com.calvolor.model.HttpResponse;
import com.calvolor.model.Transaction;
import com.calvolor.util.HttpUtils;
import com.calvolor.util.Util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts each server call on its own new thread and reports the results through CalvoLor's
 * listener.
 */
public class Checker {

	public static int TRANS_SUCCESS = 1;
	private String orderId;
	
	/**
	 * Bound to the main looper so the update dialog is built on the UI thread; worker threads only
	 * post data here.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (msg.what == TRANS_SUCCESS) {
				Map<String, String> data = (Map<String, String>) msg.obj;
				String latestVersion = data.get("latest_version");
				String updateDesc = data.get("update_desc");
				String fileUrl = data.get("file_url");
				// update_kind must be present and numeric, or this throws on the main thread.
				int updateKind = Integer.parseInt(data.get("update_kind"));
				String filename = data.get("filename");
				// Default name is game_no followed by the version, e.g. "G1" and "2.0" give
				// "G12.0.apk".
				if (filename == null) {
					filename = CalvoLor.getLocalFile().getValue("game_no") + latestVersion + ".apk";
				}
				updateDialog("发现新版本", updateDesc, fileUrl, updateKind, filename);
			}
		}

	};
	
	protected void checkUpdate() {
		new Thread(new UpdateGameRunnable()).start();
	}
	
	protected void runActivate() {
		new Thread(new ActivateGameRunnable()).start();
	}
	
	protected void runAutoAdd() {
		new Thread(new AutoAddRunnable()).start();
	}
	
	protected void runLogin() {
		new Thread(new GameUserLoginRunnable()).start();
	}
	
	/**
	 * orderId sits in a shared field that the runnable reads later. A second call before the first
	 * poll finishes overwrites it.
	 */
	protected void checkTransaction(String orderId) {
		this.orderId = orderId;
		new Thread(new CheckTransactionRunnable()).start();
	}
	
	/**
	 * On cancel, updateKind 0 completes initialization and 1 exits the app. Any other value only
	 * closes the dialog and leaves init unfinished.
	 */
	private void updateDialog(String title, String msg, final String fileUrl, final int updateKind, final String filename) {
		AlertDialog.Builder builder = new AlertDialog.Builder(CalvoLor.getContext());
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setPositiveButton("确认", 
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UpdateManager updateManager = new UpdateManager();
						updateManager.downloadApk(fileUrl, updateKind, filename);
					}
				});
		
		builder.setNegativeButton("取消", 
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (updateKind == 0) {
							dialog.dismiss();
							CalvoLor.setInitialized(true);
							CalvoLor.getCallbackListener().onInitSDKSuccess();
						} else if (updateKind == 1) {
							CalvoLor.getCallbackListener().exitApp();
						}
					}
				});
		
		builder.create().show();
	}
	
	private class UpdateGameRunnable implements Runnable {

		@Override
		public void run() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("game_no", CalvoLor.getLocalFile().getValue("game_no"));
			params.put("game_version", CalvoLor.getLocalFile().getValue("game_version"));
			// Initialization succeeds only when error_code is 0. Every path below either reports
			// success or hands off to the update dialog.
			HttpResponse response = new HttpResponse(HttpUtils.postRequest(HttpUtils.BASE_URL + "game_server/check", params));
			if (response.getErrorCode() == 0) {
				//获取版本网络版本号，与缓存中的游戏版本号进行比较
				
				if (Util.autoUpdate) { //是否自动更新
					String versionStr = response.getData().get("latest_version");
					// Any difference from the cached version triggers the prompt, not only a
					// higher one.
					if (versionStr != null && !versionStr.equals(CalvoLor.getLocalFile().getValue("game_version"))) {
						Message msg = mHandler.obtainMessage(TRANS_SUCCESS);
						msg.obj = response.getData();
						mHandler.sendMessage(msg);
					} else {
						CalvoLor.setInitialized(true);
						CalvoLor.getCallbackListener().onInitSDKSuccess();
					}
				} else {
					CalvoLor.setInitialized(true);
					CalvoLor.getCallbackListener().onInitSDKSuccess();
				}
			} else {
				NollError error = new NollError(NollError.ERROR_CODE_SDK_INITIALITION_ERROR, "游戏验证失败");
				CalvoLor.getCallbackListener().onInitSDKError(error);
				// The listener is notified before the initialized flag is cleared.
				CalvoLor.setInitialized(false);
			}
		}
		
	}
	
	private class AutoAddRunnable implements Runnable {

		@Override
		public void run() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("game_no", CalvoLor.getLocalFile().getValue("game_no"));
			params.put("spread_channel", CalvoLor.getLocalFile().getValue("spread_channel"));
			HttpResponse response = new HttpResponse(HttpUtils.getRequest(HttpUtils.BASE_URL + "member/auto_add", params));
			// Account fields are cached before the listener is told. Later login, transaction and
			// checkParams calls read member_id from the cache.
			if (response.getErrorCode() == 0) {
				//登陆成功
				CalvoLor.getLocalFile().setValue("member_id", response.getData().get("member_id"));
				CalvoLor.getLocalFile().setValue("member_username", response.getData().get("member_username"));
				CalvoLor.getLocalFile().setValue("member_safecode", response.getData().get("member_safecode"));
				CalvoLor.getLocalFile().setValue("member_game_token", response.getData().get("member_game_token"));
				CalvoLor.getCallbackListener().onLoginSuccess(response.getData().get("member_id"), response.getData().get("member_game_token"));
			} else {
				//登陆错误
				NollError error = new NollError(NollError.ERROR_CODE_LOGIN_FAILED, response.getErrorMessage());
				CalvoLor.getCallbackListener().onLoginError(error);
			}
		}
		
	}
	
	private class ActivateGameRunnable implements Runnable {

		@Override
		public void run() {
			// Activation runs once per install. The flag is set only when the server returns 0, so
			// a failed attempt is retried on the next call.
			if (CalvoLor.getLocalFile().getValue("activate_flag") == null) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("game_no", CalvoLor.getLocalFile().getValue("game_no"));
				params.put("game_version", CalvoLor.getLocalFile().getValue("game_version"));
				params.put("sdk_version", "1.0");
				params.put("device_code", CalvoLor.getLocalFile().getValue("device_code"));
				params.put("spread_channel", CalvoLor.getLocalFile().getValue("spread_channel"));
				params.put("device_name", CalvoLor.getLocalFile().getValue("device_name"));
				params.put("service_provider", CalvoLor.getLocalFile().getValue("service_provider"));
				params.put("os_version", CalvoLor.getLocalFile().getValue("os_version"));
				params.put("phone", CalvoLor.getLocalFile().getValue("phone"));
				HttpResponse response = new HttpResponse(HttpUtils.postRequest(HttpUtils.BASE_URL + "activate_user/add", params));
				if (response.getErrorCode() == 0) {
					CalvoLor.getLocalFile().setValue("activate_flag", "yes");
				}
			}
		}
		
	}
	
	private class GameUserLoginRunnable implements Runnable {

		@Override
		public void run() {
			// Skipped until auto-add has stored a member_id. The response is ignored.
			if (CalvoLor.getLocalFile().getValue("member_id") != null) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("device_code", CalvoLor.getLocalFile().getValue("device_code"));
				params.put("game_no", CalvoLor.getLocalFile().getValue("game_no"));
				params.put("member_id", CalvoLor.getLocalFile().getValue("member_id"));
				HttpUtils.postRequest(HttpUtils.BASE_URL + "game_user/login", params);
			}
		}
		
	}
	
	private class CheckTransactionRunnable implements Runnable {

		@Override
		public void run() {
			Transaction transaction = null;
			int retryTimes = 0;
			
			// poll up to 5 times, waiting one second longer before each retry
			do {
				try {
					// Sleeps 0, 1, 2, 3 and 4 seconds on passes one to five, at most 10 seconds in
					// total. An interrupt skips only that wait.
					Thread.sleep(1000 * retryTimes);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("order_id", orderId);
				params.put("member_id", CalvoLor.getLocalFile().getValue("member_id"));
				params.put("member_safecode", CalvoLor.getLocalFile().getValue("member_safecode"));
				
				HttpResponse response = new HttpResponse(HttpUtils.postRequest(HttpUtils.BASE_URL + "payment/transaction", params));
				if (response.getErrorCode() == 0) {
					//成功
					transaction = new Transaction();
					transaction.setOrderId(orderId);
					transaction.setTransactionId(response.getData().get("transaction_id"));
					transaction.setGameOrderId(response.getData().get("game_order_id"));
					transaction.setMemberId(response.getData().get("member_id"));
					transaction.setGameUserId(response.getData().get("game_user_id"));
					transaction.setGameNo(response.getData().get("game_no"));
					transaction.setServerNo(response.getData().get("server_no"));
					transaction.setChannel(response.getData().get("channel"));
					transaction.setMethod(response.getData().get("method"));
					// A missing amount makes new BigDecimal throw, ending the poll.
					transaction.setAmount(new BigDecimal(response.getData().get("amount")));
					transaction.setStatus(response.getData().get("status"));
					transaction.setProductId(response.getData().get("product_id"));
					transaction.setCurrency(response.getData().get("currency"));
					transaction.setExtInfo(response.getData().get("ext_info"));
					transaction.setSig(response.getData().get("sig"));
				}
				retryTimes += 1;
			} while ((transaction == null) && (retryTimes < 5));
			
			// After five failed polls no callback fires at all: neither onPaymentError nor
			// onPaymentCancelled.
			if (transaction != null) {
				CalvoLor.getCallbackListener().onPaymentSuccess(transaction);
			}
		}
		
	}
}
