/*
 * Holds one session's identity and timing: the token string with its type and status, the
 * principal name, the user, account and tenant ids, two expiry deadlines and a map of extra string
 * keys. It has no logic, and each field is stored and returned through a getter and setter pair,
 * so callers fill it field by field before it is stored.
 */
package com.calnetor.paas.model.session;

import java.util.Map;

/**
 * A signed-in (or anonymous) session, stored in Redis as a hash of its fields under its token.
 * Expiry and secureExpiry are absolute times in milliseconds.
 */
public class UserSession {
    /**
     * Kinds of token a session can be opened with; SessionExample opens a WEB one.
     */
    public enum TokenType {WEB, REMEMBERED_WEB, OAUTH2, PERMANENT}

    /**
     * VALID is the only status the enum defines.
     */
    public enum TokenStatus {VALID}

    private String tokenString;
    private TokenType type;
    private TokenStatus status;
    private String principalName;
    /**
     * userId is a boxed Long and may be null, while accountId and tenantId are primitives that
     * read 0 when never set.
     */
    private Long userId;
    private long accountId;
    private long tenantId;
    /**
     * Both deadlines are compared against the same millisecond clock as
     * System.currentTimeMillis(); a value of 0 means the field was never set.
     */
    private long expiry;
    private long secureExpiry;
    /**
     * Stays null until set; the getter hands back the stored map itself, so changes made through
     * it alter this session.
     */
    private Map<String, String> sessionKeys;

    public String getTokenString() {
        return tokenString;
    }

    public void setTokenString(String tokenString) {
        this.tokenString = tokenString;
    }

    public TokenType getType() {
        return type;
    }

    public void setType(TokenType type) {
        this.type = type;
    }

    public TokenStatus getStatus() {
        return status;
    }

    public void setStatus(TokenStatus status) {
        this.status = status;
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

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public long getExpiry() {
        return expiry;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public long getSecureExpiry() {
        return secureExpiry;
    }

    public void setSecureExpiry(long secureExpiry) {
        this.secureExpiry = secureExpiry;
    }

    public Map<String, String> getSessionKeys() {
        return sessionKeys;
    }

    public void setSessionKeys(Map<String, String> sessionKeys) {
        this.sessionKeys = sessionKeys;
    }
}
