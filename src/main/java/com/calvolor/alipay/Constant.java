package com.calvolor.alipay;

public class Constant
{
	/**
	 * Fixed plugin package file name and server endpoint for Alipay.
	 */
	public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin_20120428msp.apk";
	public static final String server_url = "https://msp.alipay.com/x.htm";
}
