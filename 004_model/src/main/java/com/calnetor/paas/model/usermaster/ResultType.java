/*
 * Lists the outcomes of an operation, pairing a readable message with a numeric code. SUCCESS is 0
 * and every other constant is negative, with input problems in the -100s and server-side failures
 * at -500 and -501.
 */
package com.calnetor.paas.model.usermaster;

public enum ResultType {

	SUCCESS("Success",0),
	
	INVALID_INPUT("Invalid Input", -100),
	INVALID_FORMAT("Invalid data format", -102),
	INVALID_PASSWORD("Invalid Password", -101),
	INVALID_RECORD("Invalid Record", -103),
	INVALID_VERIFY_CODE("Invalide verify code", -105),
	
	DUPLICATED_VALUE("Duplicated Value", -110),
	
	NOT_EXIST("Not exist", -120),
	
	CANNOT_IMPLEMENT("Cannot implement",-130),
	
	USER_DENIED("User didn't grant access.",-202),
	
	REDIRECT("Redirect",-407),
	
	INTERNAL_ERROR("Internal Error", -500),
	REMOTE_ERROR("Remote Error",-501);
	
	private String message;
	private int code;
	
	/**
	 * Message and code are fixed per constant here, and no setter changes them afterwards.
	 */
	ResultType(String message, int code) {
		this.message = message;
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public int getCode() {
		return code;
	}
	
}
