package com.calvolor.alipay;

public final class AlixId {
	//---------------------------------------------------------
	//
	// request code
	//
	//---------------------------------------------------------
	
	public static final int BASE_ID 					= 0;
	/**
	 * Codes are offsets from BASE_ID: pay is 1, install check is 2.
	 */
	public static final int RQF_PAY							= BASE_ID + 1;
	public static final int RQF_INSTALL_CHECK  = BASE_ID + 2;
	
}
