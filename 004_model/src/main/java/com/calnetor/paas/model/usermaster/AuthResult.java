/*
 * Carries the outcome of one authentication attempt: a result status, the principal name, an
 * issued token, a user id, a tenant id and the matched account. It is a plain holder with no logic
 * beyond getAccountId. That method derives the account id from the attached account, which is
 * itself excluded from JSON.
 */
package com.calnetor.paas.model.usermaster;

import com.calnetor.paas.model.usermaster.db.Account;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * NON_NULL drops unset object fields such as token, userId or result from JSON, but the primitive
 * tenantId and the derived accountId are always written.
 */
@JsonInclude(value= JsonInclude.Include.NON_NULL)
public class AuthResult {
	public enum AuthResultType {
        SUCCESS,//认证成功
        FAIL,//认证失败
        INVALID,//无效的用户名，密码错误
        NOTEXIST,//不存在的用户名
        LOCKED,//被锁定用户名
        NEED_LOGIN, // 需要登陆
        CERTIFICATOR_ERROR, // 认证出错
        CODE_REQUIRED, // 验证码需要
        INVALID_CODE, // 验证码错误
        ERROR_CODE, // 验证码认证次数已用完
        LOGIN_TOKEN_REQUIRED, // 登陆时需要long token
        INVALID_LOGIN_TOKEN, // 登陆时long token无效
    }
	
	/**
	 * default tenant Id
	 */
	private long tenantId = 0; 
	
	/**
	 * Excluded from JSON, so only its id reaches output, through getAccountId.
	 */
	@JsonIgnore
	private Account account;
	
	private AuthResultType result;
	
	private String principalName;
	
	private Token token;
	
	private Long userId;
	
	public AuthResult(){}
	
	public AuthResultType getResult() {
		return result;
	}
	
	public void setResult(AuthResultType result) {
		this.result = result;
	}
	
	public String getPrincipalName() {
		return principalName;
	}
	
	public void setPrincipalName(String principalName) {
		this.principalName = principalName;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Token getToken() {
		return token;
	}

	public void setToken(Token token) {
		this.token = token;
	}

	public long getTenantId() {
		return tenantId;
	}

	public void setTenantId(long tenantId) {
		this.tenantId = tenantId;
	}
	
	/**
	 * Reads the id from the attached account and returns 0 when none is set, so 0 also stands for
	 * "no account".
	 */
	public long getAccountId() {
		if(this.account != null) {
			return this.account.getId();
		}
		return 0;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}
}
