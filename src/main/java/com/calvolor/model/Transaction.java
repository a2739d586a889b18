/*
 * Holds one payment's record as the SDK hands it to onPaymentSuccess. Fields are filled one by one
 * through setters, and only amount and status can be read back.
 */
package com.calvolor.model;

import java.math.BigDecimal;

public class Transaction {
	
	private String orderId;
	private String transactionId;
	private String gameOrderId;
	private String memberId;
	private String gameUserId;
	private String gameNo;
	private String serverNo;
	private String channel;
	private String method;
	/**
	 * Kept as BigDecimal so the scale survives. The tests expect exactly 6.00, and
	 * BigDecimal.equals treats 6.0 and 6.00 as different.
	 */
	private BigDecimal amount;
	/**
	 * A settled payment reads "paid" in the tests.
	 */
	private String status;
	private String productId;
	private String currency;
	private String extInfo;
	private String sig;
	
	/**
	 * No setter checks its input; null is accepted for every field.
	 */
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
	public void setGameOrderId(String gameOrderId) {
		this.gameOrderId = gameOrderId;
	}
	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}
	public void setGameUserId(String gameUserId) {
		this.gameUserId = gameUserId;
	}
	public void setGameNo(String gameNo) {
		this.gameNo = gameNo;
	}
	public void setServerNo(String serverNo) {
		this.serverNo = serverNo;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public BigDecimal getAmount() {
		return amount;
	}
	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public void setExtInfo(String extInfo) {
		this.extInfo = extInfo;
	}
	public void setSig(String sig) {
		this.sig = sig;
	}
}
