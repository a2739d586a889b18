package com.dorlatix.IabUnityChina.util;

import android.util.Log;

import com.lanvetor.questtd.Consts;
import com.lanvetor.questtd.MainActivity;
import com.dorlatix.IabUnityChina.UnityAndroidWrapper;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;

/**
 * Forwards purchase SDK events to the Unity object "PurchaseReceiver" as JSON text.
 */
public class IAPListener implements OnPurchaseListener{
    private final String TAG = "IAPListener";
    private UnityAndroidWrapper wrapper = null;

    public IAPListener()
    {
        super();
    }

    /**
     * onBillingFinish and onInitFinish dereference wrapper, so use this constructor whenever those
     * callbacks can fire.
     */
    public IAPListener(UnityAndroidWrapper wrapper){
        super();
        this.wrapper = wrapper;
    }

    public void onAfterApply() {
    }

    public void onAfterDownload() {
    }

    public void onBeforeApply() {
    }

    public void onBeforeDownload() {
    }

    public void onBillingFinish(int code, HashMap arg1) {
        if (Consts.DEBUG()) {
            Log.d(TAG, "billing finish, status code = " + code );
        }
        if (Consts.DEBUG()) {
            Log.i(TAG, "code : " + code + " / " + ConvertHashMapToString(arg1));
        }

        HashMap<String, String> sign = new HashMap<String, String>();
        sign.put("LeftDay", "LeftDay");
        sign.put("OrderId", "OrderId");
        sign.put("Paycode", "Paycode");
        sign.put("TradeID", "TradeID");

        // ret is always "true", even for failing codes, so the receiver must read code. The sign
        // entries are fixed labels, not values from arg1.
        MainActivity.SendMessage("PurchaseReceiver", "{\"code\":\"" + code + "\",\"ret\":\"true\",\"desc\":\"" + ConvertHashMapToString(arg1) + "\",\"sign\":\"" + sign.toString() + "\"}");
        wrapper.finish();
    }

    /**
     * The purchase starts once init finishes, whatever its code.
     */
    public void onInitFinish(int code) {
        if (Consts.DEBUG()) {
            Log.d(TAG, "Init finish, status code = " + code);
        }
        wrapper.purchase();
    }

    /**
     * Returns null for a null map, because the exception is swallowed.
     */
    public String ConvertHashMapToString(HashMap map) {
        String stringMap = null;

        try {
            stringMap = map.toString();
        } catch (Exception e) {
        }

        return stringMap;

    }
    public void onQueryFinish(int code, HashMap arg1) {
        if (Consts.DEBUG()) {
            Log.d(TAG, "license finish, status code = " + code);
        }
    }

}
