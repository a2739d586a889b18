/*
 * Pays one order through Alipay's secure-payment service. pay binds the service by action and
 * package. Once the connection comes up, a new thread makes the blocking pay call, unbinds, and
 * sends the result text to the caller's handler as message what. The boolean return only tells
 * whether the bind started; the payment result arrives only through the handler.
 */
package com.calvolor.alipay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.alipay.android.app.IAlixPay;

public class AlipaySecurePayer {
	public static final String SERVICE_ACTION = "com.alipay.android.app.IAlixPay";

	/**
	 * Binds Alipay's secure-payment service and pays orderInfo off the main thread; the handler
	 * gets message what with the result text. Returns whether the service could be bound.
	 */
	public boolean pay(final String orderInfo, final Handler handler, final int what, final Context context) {
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, final IBinder service) {
				// Captured so the worker thread can unbind this same connection after the call
				// returns.
				final ServiceConnection connection = this;
				new Thread(new Runnable() {
					@Override
					public void run() {
						String result;
						try {
							result = IAlixPay.Stub.asInterface(service).pay(orderInfo);
						} catch (Exception e) {
							// A failed call becomes its exception text, so the handler still gets
							// a message.
							result = e.toString();
						}
						context.unbindService(connection);
						handler.sendMessage(handler.obtainMessage(what, result));
					}
				}).start();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent(SERVICE_ACTION).setPackage(AlipaySecureHelper.SERVICE_PACKAGE);
		return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}
}
