package com.calvolor.error;

/**
 * Error handed to CallbackListener error methods: a numeric code from the 100 to 106 range below,
 * plus a message.
 */
public class NollError {
	
	public static final int ERROR_CODE_LOGIN_FAILED = 100;
	public static final int ERROR_CODE_LOGIN_CANCELLED = 101;
	public static final int ERROR_CODE_ORDER_ERROR = 102;
	public static final int ERROR_CODE_ORDER_CANCELLED = 103;
	public static final int ERROR_CODE_ORDER_FAILED = 104;
	public static final int ERROR_CODE_SDK_INITIALITION_ERROR = 105;
	public static final int ERROR_CODE_MEMBER_CREATE_FAILED = 106;
	
	/**
	 * User-facing message texts. Callers pair them with codes; this class does not tie them
	 * together.
	 */
	public static final String SDK_NOT_INITIALIZED = "SDK未进行初始化";
	public static final String ORDER_INFO_ERROR = "订单参数错误";
	public static final String CREATE_USER_FAILED = "创建角色失败";
	public static final String MEMBER_NOT_LOGIN = "用户未登录";
	public static final String LOGIN_ERROR = "登录失败";
	public static final String PAYMENT_ERROR = "交易失败";

	private int errorCode;
	private String errorMessage;
	
	
	public NollError(int errorCode, String errorMessage) {
		super();
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
}
