package com.calvolor.alipay;

import android.content.Context;
import android.content.pm.PackageManager;

public class AlipaySecureHelper {
	/** The package of Alipay's secure-payment app, whose service AlipaySecurePayer binds. */
	public static final String SERVICE_PACKAGE = "com.alipay.android.app";

	private Context mContext;

	public AlipaySecureHelper(Context context) {
		this.mContext = context;
	}

	/** Whether Alipay's secure-payment app is installed. */
	public boolean detectMobile_sp() {
		try {
			mContext.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
