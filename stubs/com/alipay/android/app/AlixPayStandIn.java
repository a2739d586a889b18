/*
 * Stand-in for Alipay's secure-payment service binder (not rebuilt). As a billing stand-in it
 * answers unpaid unless a test's own call to setPaid(true) says otherwise; a paid answer carries
 * the order info it was given.
 */
package com.alipay.android.app;

public class AlixPayStandIn extends IAlixPay.Stub {
	private volatile boolean paid = false;

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	@Override
	public String pay(String orderInfo) {
		if (!paid) {
			return "resultStatus={6001};memo={not paid};result={}";
		}
		return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
	}
}
