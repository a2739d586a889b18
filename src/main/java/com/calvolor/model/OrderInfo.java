package com.calvolor.model;

import android.os.Bundle;

import com.calvolor.util.LocalFile;

import java.math.BigDecimal;

/**
 * Order parameters set by the game before payment; checkParams must pass before they are used.
 */
public class OrderInfo {
	
	private String gameOrderId;
	private String memberId;
	private String gameNo;
	private String serverNo;
	private String productId;
	private String productName;
	private int productNum;
	private String productDesc;
	private BigDecimal amount;
	private String currency;
	private String extInfo;
	
	public String getGameOrderId() {
		return gameOrderId;
	}
	public void setGameOrderId(String gameOrderId) {
		this.gameOrderId = gameOrderId;
	}
	public String getMemberId() {
		return memberId;
	}
	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}
	public String getGameNo() {
		return gameNo;
	}
	public void setGameNo(String gameNo) {
		this.gameNo = gameNo;
	}
	public String getServerNo() {
		return serverNo;
	}
	public void setServerNo(String serverNo) {
		this.serverNo = serverNo;
	}
	public String getProductId() {
		return productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public String getProductName() {
		return productName;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}
	public int getProductNum() {
		return productNum;
	}
	public void setProductNum(int productNum) {
		this.productNum = productNum;
	}
	public String getProductDesc() {
		return productDesc;
	}
	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}
	public BigDecimal getAmount() {
		return amount;
	}
	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public String getExtInfo() {
		return extInfo;
	}
	public void setExtInfo(String extInfo) {
		this.extInfo = extInfo;
	}
	/**
	 * Every value is stored as a string. product_num goes through Integer.toString, and
	 * order_amount is left out entirely when amount is null.
	 */
	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("game_order_id", this.gameOrderId);
		bundle.putString("member_id", this.memberId);
		bundle.putString("game_no", this.gameNo);
		bundle.putString("server_no", this.serverNo);
		bundle.putString("product_id", this.productId);
		bundle.putString("product_name", this.productName);
		bundle.putString("product_num", Integer.toString(this.productNum));
		bundle.putString("product_desc", this.productDesc);
		if (this.amount != null) {
			bundle.putString("order_amount", this.amount.toString());
		}
		bundle.putString("order_currency", this.currency);
		bundle.putString("order_ext", this.extInfo);
		return bundle;
	}
	
	/**
	 * Returns true only when all required fields are set, quantity and amount are positive, and
	 * member_id and game_no match the stored values in localFile. productDesc and extInfo are
	 * optional.
	 */
	public boolean checkParams(LocalFile localFile) {
		boolean check = true;
		if (this.gameOrderId == null) {
			check = false;
		}
		if (this.memberId == null) {
			check = false;
		}
		if (this.gameNo == null) {
			check = false;
		}
		if (this.serverNo == null) {
			check = false;
		}
		if (this.productId == null) {
			check = false;
		}
		if (this.productName == null) {
			check = false;
		}
		if (this.productNum <= 0) {
			check = false;
		}
		if (this.amount == null || this.amount.doubleValue() <= 0) {
			check = false;
		}
		if (this.currency == null) {
			check = false;
		}
		// These equality checks run only after every null check has passed, so memberId and gameNo
		// are known to be non-null here.
		if (check && !this.memberId.equals(localFile.getValue("member_id"))) {
			check = false;
		}
		if (check && !this.gameNo.equals(localFile.getValue("game_no"))) {
			check = false;
		}
		return check;
	}
	
	
}
