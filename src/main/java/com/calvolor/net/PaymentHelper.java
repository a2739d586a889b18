/*
 * Handles the results of login and payment flows. Each deal* method takes a Bundle of response
 * values, stores or reports them through the CalvoLor singleton, and returns a boolean. A
 * confirmed payment disables callbacks and passes the order id to the checker. The order id comes
 * either from the bundle's order_id or from the Alipay result text parsed in mHandler. sendAlipay
 * builds the signed order string and starts the payer with mHandler as the reply target. It also
 * shows a progress dialog, which the handler closes when the RQF_PAY result arrives.
 */
package com.calvolor.net;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.calvolor.alipay.AlipaySecureHelper;
import com.calvolor.alipay.AlipaySecurePayer;
import com.calvolor.alipay.AlixId;
import com.calvolor.alipay.BaseHelper;
import com.calvolor.error.NollError;
import com.calvolor.util.LocalFile;
import com.calvolor.util.Util;

import java.net.URLEncoder;

public class PaymentHelper {
	
	// url form
	public static final String URL_LOGIN_ERROR = "http://login_error";
	public static final String URL_ORDER_ERROR = "http://order_error";
	public static final String URL_ALIPAY = "http://alipay";
	
	// path of url
	public static final String PATH_STATUS_SUCCESS="/status/success";
	public static final String PATH_STATUS_FAILED="/status/failed";

	public static final String PATH_MEMBER_CENTER = "/member/center";
	
	/**
	 * Always returns true, and falls back to a fixed default message when error_message is absent.
	 */
	protected boolean dealLoginError(Bundle values) {
		String message =values.getString("error_message");
		if(message==null){
			message="登录失败";
		}
		Util.toast(CalvoLor.getContext(), message);
		return true;
	}
	
	/**
	 * Stores the four member fields before calling onLoginSuccess, so the listener can already
	 * read them from LocalFile; a null bundle value is skipped by setValue and keeps the old
	 * stored value.
	 */
	protected boolean dealLoginSuccess(Bundle values) {
		CalvoLor.getLocalFile().setValue(LocalFile.KEY_MEMBER_ID, values.getString("member_id"));
		CalvoLor.getLocalFile().setValue(LocalFile.KEY_MEMBER_USERNAME, values.getString("member_username"));
		CalvoLor.getLocalFile().setValue(LocalFile.KEY_MEMBER_SAFECODE, values.getString("member_safecode"));
		CalvoLor.getLocalFile().setValue(LocalFile.KEY_MEMBER_GAME_TOKEN, values.getString("member_game_token"));
		CalvoLor.getCallbackListener().onLoginSuccess(values.getString("member_id"), values.getString("member_game_token"));
		return true;
	}
	
	/**
	 * A missing order_id changes nothing but still returns true.
	 */
	protected boolean dealPaymentSuccess(Bundle values) {
		String order_id=values.getString("order_id");
		if(order_id!=null){
			CalvoLor.setCanCallback(false);
			CalvoLor.getChecker().checkTransaction(order_id);
		}
		return true;
	}
	
	/**
	 * Only the exact value "false" in will_redirect gives a toast and true; any other value, or
	 * none, reports ERROR_CODE_ORDER_FAILED to the listener and returns false.
	 */
	protected boolean dealPaymentError(Bundle values) {
		String message =values.getString("error_message");
		String willRedirect =values.getString("will_redirect");
		if(message==null){
			message="交易失败";
		}
		if(willRedirect!=null && willRedirect.equals("false")){
			Util.toast(CalvoLor.getContext(), message);
			return true;
		}
		NollError error= new NollError(NollError.ERROR_CODE_ORDER_FAILED, message);
		CalvoLor.getCallbackListener().onPaymentError(error);
		return false;
	}
	/**
	 * Set by sendAlipay only when the payer starts, and cleared by closeProgress.
	 */
	private ProgressDialog mProgress = null;
	/**
	 * Created without a Looper, so it delivers on the looper of the thread that constructs this
	 * helper.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			String strRet = (String) msg.obj;
			switch (msg.what) {
			case AlixId.RQF_PAY: {
				closeProgress();
				try {
						// Success needs both resultStatus={9000} and success="true" in the result
						// text; anything else, including null, only toasts the failure.
						if(strRet!=null && strRet.contains("resultStatus={9000}") && strRet.contains("success=\"true\"")){
							// extract the order id from the alipay result string
							String start_identity ="out_trade_no=\"";
							// For text containing out_trade_no="A1"&subject=, start lands just
							// past the opening quote and end at the closing quote, giving A1; a
							// missing marker makes substring throw, and the catch shows the raw
							// result in a dialog.
							int start = strRet.indexOf(start_identity);
							start = start+start_identity.length();
							int end = strRet.indexOf("\"&subject=");
							String orderId=strRet.substring(start, end);
							CalvoLor.setCanCallback(false);
							CalvoLor.getChecker().checkTransaction(orderId);
							Util.toast(CalvoLor.getContext(), "支付成功");
						}
						else{
							Util.toast(CalvoLor.getContext(), "支付失败");
						}
					} catch (Exception e) {
						e.printStackTrace();
						BaseHelper.showDialog(CalvoLor.getContext(), "提示", strRet,
								android.R.drawable.ic_dialog_alert);
					}
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Returns false when the payment app isn't detected or data or sign is missing; returns true
	 * once pay was attempted, whatever pay returned.
	 */
	protected boolean sendAlipay(Bundle values) {
		AlipaySecureHelper alipay = new AlipaySecureHelper(CalvoLor.getContext());
		boolean exist = alipay.detectMobile_sp();
		if (exist){
			String data = values.getString("data");
			String sign = values.getString("sign");
			if(data==null || sign==null)
				return false;
			// The encoded signature is quoted and appended with sign_type, e.g.
			// data&sign="<encoded>"&sign_type="RSA".
			sign=URLEncoder.encode(sign);
			String orderInfo = data + "&sign=" + "\"" + sign + "\""
					+ "&" + "sign_type=" + "\"" + "RSA"+"\"";
			AlipaySecurePayer alipayer = new AlipaySecurePayer();
			
			boolean bRet = alipayer.pay(orderInfo, mHandler, AlixId.RQF_PAY, CalvoLor.getContext());
			// The dialog only opens when pay reports it started, so closeProgress may later find
			// nothing to dismiss.
			if (bRet) {
				mProgress = BaseHelper.showProgress(CalvoLor.getContext(), null,
						"正在支付", false, true);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * The null check and reset make repeated calls harmless.
	 */
	void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
