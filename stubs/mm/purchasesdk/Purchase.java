/*
 * Stand-in for China Mobile's MM billing SDK (not rebuilt). It answers on the main thread and,
 * as a billing stand-in, leaves every order unpaid unless a test's own call to setPaid(true)
 * says otherwise.
 */
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

public class Purchase {
	public static final int INIT_OK = 100;
	public static final int INIT_FAILED = 101;
	public static final int ORDER_OK = 102;
	public static final int ORDER_UNPAID = 103;

	private static Purchase instance;

	private String appId;
	private String appKey;
	private boolean paid = false;

	public static synchronized Purchase getInstance() {
		if (instance == null) {
			instance = new Purchase();
		}
		return instance;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public void setAppInfo(String appId, String appKey) {
		this.appId = appId;
		this.appKey = appKey;
	}

	public void init(Context context, final OnPurchaseListener listener) {
		final int code = (appId != null && appKey != null) ? INIT_OK : INIT_FAILED;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onInitFinish(code);
			}
		});
	}

	public void order(Context context, String paycode, final OnPurchaseListener listener) {
		final int code = paid ? ORDER_OK : ORDER_UNPAID;
		final HashMap<String, String> map = new HashMap<String, String>();
		map.put("Paycode", paycode);
		map.put("OrderId", UUID.randomUUID().toString().replace("-", ""));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onBillingFinish(code, map);
			}
		});
	}
}
