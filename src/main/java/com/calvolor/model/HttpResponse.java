package com.calvolor.model;

import com.calvolor.util.Util;

import java.util.Map;

public class HttpResponse {
	
	private int errorCode;
	private String errorMessage;
	private Map<String, String> data;

	/**
	 * Parses the raw body into a key/value map. A missing error_code counts as failure (400), so
	 * only an explicit 0 means success. A non-numeric value throws NumberFormatException.
	 */
	public HttpResponse(String str) {
		super();
		this.data = Util.str2Map(str);
		if (this.data.containsKey("error_code")) {
			this.errorCode = Integer.parseInt(this.data.get("error_code"));
		} else {
			this.errorCode = 400;
		}
		if (this.data.containsKey("error_message")) {
			this.errorMessage = this.data.get("error_message");
		} else {
			this.errorMessage = "unknown error";
		}
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public Map<String, String> getData() {
		return data;
	}
	
	
}
