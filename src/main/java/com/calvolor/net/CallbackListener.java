package com.calvolor.net;

import com.calvolor.error.NollError;
import com.calvolor.model.Transaction;

/**
 * Host callbacks for SDK events. Checker calls them from background threads, except the update
 * dialog buttons, which run on the main thread.
 */
public abstract class CallbackListener {

	public abstract void onInitSDKError(NollError error);
	public abstract void onInitSDKSuccess();
	public abstract void onLoginSuccess(String memberId, String memberToken);
	public abstract void onLoginCancelled();
	public abstract void onLoginError(NollError error);
	public abstract void onPaymentSuccess(Transaction transaction);
	public abstract void onPaymentCancelled();
	public abstract void onPaymentError(NollError error);
	public abstract void onError(Error error);
	public abstract void exitApp();

}
