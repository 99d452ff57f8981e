/*
 * Shared names and codes for the single sign-on module: the request header names that SsoFilter
 * reads into SsoContext, a tenant name, a consumer path, and the enums and content types used to
 * classify outcomes and response formats.
 */
package com.calnetor.paas.sso;

public class SsoConstant {

	public final static String HEADER_USER = "CalnetorUser";

	public final static String HEADER_SESSION_KEY = "CalnetorSessionKey";
	
	public final static String HEADER_PRINCIPAL = "CalnetorPrincipalName";

	public final static String HEADER_TENANT = "CalnetorTenant";

	public final static String HEADER_APP_KEY = "CalnetorAppKey";	
	
	public final static String SUPER_TENANT = "carbon.super";

	public final static String CONSUMER_URL = "/consumer";
	
	/**
	 * Each outcome has a fixed integer from getCode; VALID is the only positive one, and every
	 * other value is negative.
	 */
	public enum ProcessResult {
		VALID (200),
		INVALID (-405),
		EXPIRED (-404),		
		TIMEOUT (-408),
		SERVERERROR (-409),
		REDIRECT (-407);
		
		private int code;
		private ProcessResult(int code) {
			this.code = code;
		}
		public int getCode() {
			return code;
		}
	}

	public enum AcceptType {
		Json,
		Jsonp,
		Xml,
		Other
	}
	
	public final static String CONTENT_TYPE_JSON = "application/json";
	/**
	 * JSONP is accepted under several media types, so it alone is an array rather than a single
	 * string.
	 */
	public final static String[] CONTENT_TYPE_JSONP = { "application/javascript", "application/x-javascript", "text/javascript" };
	public final static String CONTENT_TYPE_XML = "text/xml"; 
	
	
	public final static String RELAY_STATE = "RelayState";
	
}
