/*
 * Holds the identity of the request being served on the current thread in four ThreadLocal slots:
 * principal name, session key, user id and tenant id. SsoFilter fills them from headers before the
 * rest of the chain runs and clears them afterwards, so application code reads them through the
 * public static getters during that window. The setters and removers are protected, which leaves
 * writes to this package and to subclasses.
 */
package com.calnetor.paas.sso;

public class SsoContext {

	private static final ThreadLocal<String>  accountHolder = new ThreadLocal<String>();
	private static final ThreadLocal<String>  tokenHolder = new ThreadLocal<String>();
	private static final ThreadLocal<Integer> tenantHolder = new ThreadLocal<Integer>();
	private static final ThreadLocal<Integer> userHolder = new ThreadLocal<Integer>();
	
	public static String getPrincipalName() {
		return accountHolder.get();
	}
	
	protected static void setPrincipalName(String principalName) {
		accountHolder.set(principalName);
	}	
	
	public static String getSessionKey() {
		return tokenHolder.get();
	}
		
	protected static void setSessionKey(String sessionKey) {
		tokenHolder.set(sessionKey);
	}	
	
	public static Integer getUserId() {
		return userHolder.get();
	}
		
	protected static void setUserId(Integer userId) {
		userHolder.set(userId);
	}	
	
	protected static void removeSessionKey() {
		tokenHolder.remove();
	}
	
	protected static void removePricipalName() {
		accountHolder.remove();
	}	
		
	protected static void removeTenantId() {
		tenantHolder.remove();
	}
	
	protected static void removeUserId() {
		userHolder.remove();
	}
		
	protected static void clearRequestInfo() {
		removeUserId();
		removePricipalName();
		removeSessionKey();
		removeTenantId();
	}
	
	public static Integer getTenantId() {
		return tenantHolder.get();
	}
	
	protected static void setTenantId(Integer tenantId) {
		tenantHolder.set(tenantId);
	}
	
	/**
	 * Example: user -1 with no tenant gives true, while user 5 with tenant -1 gives false, because
	 * both values must be missing or -1.
	 */
	public static boolean isAnonymous() {
		Integer userId = getUserId();
		Integer tenantId = getTenantId();
		// a request without user or tenant headers carries no signed-in user either
		return (userId == null || -1 == userId) && (tenantId == null || -1 == tenantId); 
	}
	
}
