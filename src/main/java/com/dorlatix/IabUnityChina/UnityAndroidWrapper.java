/*
 * Connects a game to the mm.purchasesdk billing library. Each constructor stores the item to buy
 * and the event handler name, binds an IAPListener to this wrapper, and sets up the shared
 * Purchase singleton with the app id and key. One constructor works from Unity's current activity
 * and the other from a Demo activity. Only the second sets mDemo, which the dialog, finish and
 * purchase methods need, and results from both init and order reach the same listener.
 */
package com.dorlatix.IabUnityChina;

import android.app.Activity;
import android.content.Context;

import com.aspire.demo.Demo;
import com.lanvetor.questtd.MainActivity;
import com.dorlatix.IabUnityChina.util.IAPListener;
import com.unity3d.player.UnityPlayer;

import mm.purchasesdk.Purchase;

/**
 * U3D IAB engine class
 *
 */
public class UnityAndroidWrapper{
	
	private IAPListener mListener;
	private Activity mActivity;
	private Demo mDemo;
	public String productId;
	public String mEventHandler;
	
	private String TAG = "UnityAndroidWrapper";
	/**
	 * Static, so every wrapper shares one instance, and each constructor calls setAppInfo and init
	 * on it again.
	 */
	public static Purchase purchase;
	
	public UnityAndroidWrapper(String appId, String base64EncodedPublicKey,String itemID, String strEventHandler) {
		mActivity = UnityPlayer.currentActivity;
		mEventHandler = strEventHandler;
		productId = itemID;
		mListener = new IAPListener(this);
		
		purchase = Purchase.getInstance();
		
		// Kept in its own try block so init is still attempted when setAppInfo fails. Errors go to
		// Unity as "ErrorMessage".
		try {
			purchase.setAppInfo(appId, base64EncodedPublicKey);
		} catch (Exception e1) {
			MainActivity.SendMessage("ErrorMessage", TAG+"<purchase.setAppInfos> / "+e1.toString());
			e1.printStackTrace();
		}
		
		try {
			// Uses the application context of Unity's current activity, so
			// UnityPlayer.currentActivity must already be set when this constructor runs.
			purchase.init(mActivity.getApplicationContext(), mListener);
		} catch (Exception e) {
			MainActivity.SendMessage("ErrorMessage", TAG+"<purchase.init> / "+e.toString());
			e.printStackTrace();
		}
		
	}
	/**
	 * Constructor for the Demo activity; _demo must be a Demo, or the cast throws
	 * ClassCastException.
	 */
	public UnityAndroidWrapper(Context _demo,  String appId, String base64EncodedPublicKey,String itemID, String strEventHandler) {
		mDemo = (Demo)_demo;
		mEventHandler = strEventHandler;
		productId = itemID;
		mListener = new IAPListener(this);
		
		purchase = Purchase.getInstance();
		
		try {
			purchase.setAppInfo(appId, base64EncodedPublicKey);
		} catch (Exception e1) {
			MainActivity.SendMessage("ErrorMessage", TAG+"<purchase.setAppInfos> / "+e1.toString());
			e1.printStackTrace();
		}
		
		try {
			purchase.init(mDemo.getInstance(), mListener);
		} catch (Exception e) {
			MainActivity.SendMessage("ErrorMessage", TAG+"<purchase.init> / "+e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * This method and dismissProgressDialog, finish and purchase need a wrapper built with the
	 * Demo constructor, because the other constructor leaves mDemo null.
	 */
	public void showProgressDialog()
	{
		mDemo.showProgressDialog();
	}
	public void dismissProgressDialog()
	{
		mDemo.dismissProgressDialog();
	}
	public void finish()
	{
		mDemo.finish();
	}
	
	public void dispose()
	{
	}
	
	public void purchase()
	{

		try {
			// Orders productId through the shared Purchase and reports results to mListener; an
			// exception here is only printed and is not sent to Unity as the init errors are.
			purchase.order(mDemo.getInstance(), productId, mListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
