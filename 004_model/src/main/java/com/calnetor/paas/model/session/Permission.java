/*
 * Holds the access rules for one operation of one instance under one tenant domain: a URL pattern,
 * a method value, a last-update number and sets of white and black lists. All lists live in one
 * map keyed by "IDENTITY@TYPE" strings. The named accessors use fixed keys, while getAuthList and
 * setAuthList either build the key from the two Authorization enums or take it as given. A list
 * that was never set reads back as null.
 */
package com.calnetor.paas.model.session;

import com.calnetor.paas.model.usermaster.db.Authorization;
import com.calnetor.paas.model.usermaster.db.Operation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Permission {
    /**
     * Keys follow the same identity@type form that setAuthList builds; if identityType.name() is
     * "ACCOUNT" and type.name() is "WHITE_LIST", the key is "ACCOUNT@WHITE_LIST", the same entry
     * the account white-list accessors use.
     */
    public static final String ACCOUNT_WHITE_LIST="ACCOUNT@WHITE_LIST";
    public static final String ACCOUNT_BLACK_LIST="ACCOUNT@BLACK_LIST";
    public static final String ROLE_BLACK_LIST="ROLE@BLACK_LIST";
    public static final String ROLE_WHITE_LIST="ROLE@WHITE_LIST";
    /**
     * Enum-built keys reach the two organization entries only when identityType.name() is exactly
     * "ORGANIATION".
     */
    public static final String ORG_WHITE_LIST="ORGANIATION@WHITE_LIST";
    public static final String ORG_BLACK_LIST="ORGANIATION@BLACK_LIST";

    private String operationId;
    private String instanceName;
    private String tenantDomain;
    private String urlPattern;
    private Operation.Method method;
    private long lastUpdate;
    /**
     * Created with the object, so the map itself is never null; put replaces any list already
     * under a key, and a null list may be stored.
     */
    private Map<String, List<String>> authMap = new HashMap<>();

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getTenantDomain() {
        return tenantDomain;
    }

    public void setTenantDomain(String tenantDomain) {
        this.tenantDomain = tenantDomain;
    }


    public String getUrlPattern() {
        return urlPattern;
    }

    public void setUrlPattern(String urlPattern) {
        this.urlPattern = urlPattern;
    }

    public Operation.Method getMethod() {
        return method;
    }

    public void setMethod(Operation.Method method) {
        this.method = method;
    }

    /**
     * Returns the stored list itself, not a copy, or null if no list was ever put under this key.
     */
    public List<String> getAccountWhiteList(){
        return authMap.get(ACCOUNT_WHITE_LIST);
    }
    public void setAccountWhiteList(List<String> accountWhiteList) {
        authMap.put(ACCOUNT_WHITE_LIST, accountWhiteList);
    }

    public List<String> getAccountBlackList() {
        return authMap.get(ACCOUNT_BLACK_LIST);
    }


    public void setAccountBlackList(List<String> accountBlackList) {
        authMap.put(ACCOUNT_BLACK_LIST, accountBlackList);
    }

    public List<String> getRoleWhiteList() {
        return authMap.get(ROLE_WHITE_LIST);
    }

    public void setRoleWhiteList(List<String> roleWhiteList) {
        authMap.put(ROLE_WHITE_LIST, roleWhiteList);
    }

    public List<String> getRoleBlackList() {
        return authMap.get(ROLE_BLACK_LIST);
    }

    public void setRoleBlackList(List<String> roleBlackList) {
        authMap.put(ROLE_BLACK_LIST, roleBlackList);
    }

    public List<String> getOrgWhiteList() {
        return authMap.get(ORG_WHITE_LIST);
    }

    public void setOrgWhiteList(List<String> orgWhiteList) {
        authMap.put(ORG_WHITE_LIST, orgWhiteList);
    }

    public List<String> getOrgBlackList() {
        return authMap.get(ORG_BLACK_LIST);
    }

    public void setOrgBlackList(List<String> orgBlackList) {
        authMap.put(ORG_BLACK_LIST, orgBlackList);
    }

    /**
     * The key is built from name() on both enums, so a null identityType or type throws
     * NullPointerException before the map is read.
     */
    public List<String> getAuthList(Authorization.IdentityType identityType, Authorization.Type type) {
        return authMap.get(identityType.name()+"@"+type.name());
    }

    public void setAuthList(Authorization.IdentityType identityType, Authorization.Type type, List<String> authList) {
        authMap.put(identityType.name()+"@"+type.name(), authList);
    }

    /**
     * Takes the key as given with no format check, so it can reach entries outside the six named
     * ones.
     */
    public List<String> getAuthList(String key) {
        return authMap.get(key);
    }

    public void setAuthList(String key, List<String> authList) {
        authMap.put(key, authList);
    }


    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
