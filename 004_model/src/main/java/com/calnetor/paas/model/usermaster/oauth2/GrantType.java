package com.calnetor.paas.model.usermaster.oauth2;

import java.util.HashMap;
import java.util.Map;

public enum GrantType {
	AUTHORIZATION_CODE("authorization_code"),

	PASSWORD("password"),
	
	USER_PERMANENT("permanent"),
	
	REFRESH_TOKEN("refresh_token"),
	
	REFRESH_PERMANENT("refresh_permanent"), // from permanent to new Permanent
	ANONYMOUS("anonymous"), // assign token without an account
	
	WECHATCORP("wechat_corp"),
    
    WECHAT("wechat");

	private String paramField;

	GrantType(String paramField) {
		this.paramField = paramField;
	}

	public String getParamField() {
		return paramField;
	}

	/**
	 * Built lazily on first lookup and then only read; volatile, so a reader that sees the map sees
	 * it filled.
	 */
	private static volatile Map<String, GrantType> fieldMap = null;

	/**
	 * Returns null for an unknown or null paramField, since HashMap allows a null key and none is
	 * stored.
	 */
	public static GrantType getGrantTypeByParamField(String paramField) {
		if (fieldMap == null) {
			generateFieldMap();
		}
		return fieldMap.get(paramField);
	}

	/**
	 * Synchronized with a re-check so concurrent first callers build the map only once.
	 */
	private static synchronized void generateFieldMap() {
		if (fieldMap != null) {
			return;
		}
		// fill the map completely before publishing it to unsynchronized readers
		Map<String, GrantType> map = new HashMap<>();
		for (GrantType grantType : GrantType.values()) {
			map.put(grantType.getParamField(), grantType);
		}
		fieldMap = map;
	}
}
