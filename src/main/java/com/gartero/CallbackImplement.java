/*
 * Reacts to the CalvoLor SDK callbacks that MainActivity registers through CalvoLor.initSDK, so
 * that a successful init leads straight into member login.
 */
package com.gartero;

import android.util.Log;

import com.lanvetor.questtd.Consts;
import com.calvolor.error.NollError;
import com.calvolor.model.Transaction;
import com.calvolor.net.CallbackListener;
import com.calvolor.net.CalvoLor;

/**
 * Receives CalvoLor SDK events. Only init success triggers an action; every other callback just
 * logs when debug is on.
 */
public class CallbackImplement extends CallbackListener
{

	@Override
	public void onInitSDKError(NollError error)
	{
		
		// Every callback here logs at error level under the tag "callback", success events
		// included, so filter on the tag rather than on the level.
		if( Consts.DEBUG() ) Log.e("callback", "init sdk error: errorCode=" + error.getErrorCode() + ",errorMessage=" + error.getErrorMessage());
	}

	/**
	 * Cancelled login and cancelled payment are ignored, with no log and no message to the game.
	 */
	@Override
	public void onLoginCancelled()
	{
		
	}

	@Override
	public void onPaymentCancelled()
	{
		
		
	}

	@Override
	public void onInitSDKSuccess()
	{
		
		if( Consts.DEBUG() ) Log.e("callback", "init sdk success" );
		
		// Member login is started only from this callback, so it always follows a successful
		// initSDK.
		CalvoLor.memberLogin(true,false);
	}

	@Override
	public void onLoginSuccess(String memberId, String safeCode)
	{
		
		if( Consts.DEBUG() ) Log.e("callback", "login success: memberId=" + memberId  + ",safecode=" + safeCode);
	}

	@Override
	public void onLoginError(NollError error)
	{
		
		if( Consts.DEBUG() ) Log.e("callback", "login error: errorCode=" + error.getErrorCode() + ",errorMessage=" + error.getErrorMessage());
	}

	@Override
	public void onPaymentSuccess(Transaction transaction)
	{
		
		// Success is only logged, and nothing here tells Unity that the payment went through.
		if( Consts.DEBUG() ) Log.e("callback", "payment success: status=" + transaction.getStatus() + ", amount=" + transaction.getAmount());
	}

	@Override
	public void onPaymentError(NollError error)
	{
		
		if( Consts.DEBUG() ) Log.e("callback", "payment error: errorCode=" + error.getErrorCode() + ",errorMessage=" + error.getErrorMessage());
	}

	@Override
	public void onError(Error error)
	{
		
		if( Consts.DEBUG() ) Log.e("callback", "error=" + error.getLocalizedMessage());
	}

	@Override
	public void exitApp()
	{
		
		if( Consts.DEBUG() ) Log.e("callback", "exit app" );
	}

}
