/* Stand-in for the listener of China Mobile's MM billing SDK (not rebuilt): the calls Purchase makes. */
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {
	void onInitFinish(int code);

	void onBillingFinish(int code, HashMap map);
}
