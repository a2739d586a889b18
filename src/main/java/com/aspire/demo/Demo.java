package com.aspire.demo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorlatix.IabUnityChina.UnityAndroidWrapper;

/**
 * The purchase activity that MainActivity.Purchase starts: it hands the APPID, APPKEY and PAYCODE
 * extras to the MM purchase wrapper, which orders and finishes it.
 */
public class Demo extends Activity
{
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The wrapper gets this activity and the three extras as they are. An extra that the
		// starting intent lacks reaches it as null.
		new UnityAndroidWrapper(this, intent.getStringExtra("APPID"), intent.getStringExtra("APPKEY"),
				intent.getStringExtra("PAYCODE"), null);
	}

	public Context getInstance()
	{
		return this;
	}

	public void showProgressDialog()
	{
		// The dialog is built on the first call and reused afterwards, so repeated calls show the
		// same dialog.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("请稍候...");
		}
		mProgressDialog.show();
	}

	public void dismissProgressDialog()
	{
		// Dismissing before any show does nothing.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
}
