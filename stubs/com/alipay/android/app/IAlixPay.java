/*
 * Stand-in for the interface of Alipay's secure-payment service (not rebuilt): the one call that
 * takes the order info and returns the result text. Stub.asInterface hands back a local binder.
 */
package com.alipay.android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAlixPay extends IInterface {
	String DESCRIPTOR = "com.alipay.android.app.IAlixPay";

	String pay(String orderInfo) throws RemoteException;

	abstract class Stub extends Binder implements IAlixPay {
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IAlixPay asInterface(IBinder binder) {
			// A remote binder gives null here; AIDL's generated Stub would wrap it in a proxy.
			return binder == null ? null : (IAlixPay) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
