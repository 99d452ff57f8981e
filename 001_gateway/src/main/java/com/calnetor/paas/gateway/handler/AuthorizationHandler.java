/*
 * Decides whether the session's account may call the requested path and method of an app instance,
 * using per-tenant permission rules cached in two static maps. handle skips requests flagged
 * IGNORE, derives the path with UrlUtil.getPath and turns a non-success code into an error
 * response. isAuthorized gets a timestamp for the tenant from PermissionService and reloads the
 * rule list only when that timestamp is newer than the cached one. The first rule that matches
 * both method and path then decides through its black and white lists. No rules, or no matching
 * rule, allow the request.
 */
package com.calnetor.paas.gateway.handler;

import com.calnetor.paas.gateway.constant.StatusCode;
import com.calnetor.paas.gateway.model.AppInfo;
import com.calnetor.paas.gateway.util.GatewayConstant.Attributes;
import com.calnetor.paas.gateway.util.GatewayConstant.ErrorMessages;
import com.calnetor.paas.gateway.util.SsoUtil;
import com.calnetor.paas.gateway.util.UrlUtil;
import com.calnetor.paas.model.session.Permission;
import com.calnetor.paas.model.session.UserSession;
import com.calnetor.paas.model.usermaster.db.Operation;
import com.calnetor.paas.session.service.PermissionService;
import com.calnetor.paas.session.service.SessionService;
import com.calnetor.paas.utility.JsonUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class AuthorizationHandler extends AbstractHandler {

  /**
   * Maps instance name to tenant domain to the timestamp of the rule list last loaded for that
   * pair; ensureCache fills missing entries with 0.
   */
  private static final Map<String, Map<String, Long>> TENANT_PERMISSION_TIMESTAMPS =
      new ConcurrentHashMap<>();

  private static final Map<String, List<Permission>> PERMISSION_MAP =
      Collections.synchronizedMap(new HashMap<String, List<Permission>>());

  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException {

    // AuthenticationHandler sets this to "true" for URIs matching the app's ignore patterns.
    boolean ignore = "true".equals(request.getAttribute(Attributes.IGNORE));

    if(ignore) {
      return;
    }

    AppInfo appInfo = (AppInfo) request.getAttribute(Attributes.APP_INFO);

    UserSession userSession = (UserSession) request.getAttribute(Attributes.USER_SESSION);
    String instanceName = (String) request.getAttribute(Attributes.APP_KEY);
    // Upper-cased so it can equal Operation.Method enum names.
    String method = request.getMethod().toUpperCase();

    String url = UrlUtil.getPath(appInfo, request.getRequestURI(), null);
    // AuthenticationHandler sets DOMAIN only for sessions with a tenant id above -1, so it may be
    // null here.
    String domain = (String) request.getAttribute(Attributes.DOMAIN);

    int code = isAuthorized(instanceName, domain, url, method, userSession);

    // Non-success codes answer through SsoUtil.sendError; SUCCESS writes nothing and leaves the
    // request to later handlers.
    switch (code) {
      case StatusCode.SECOND_FACTOR_REQUIRED:
        SsoUtil.sendError(baseRequest, response, StatusCode.SECOND_FACTOR_REQUIRED,
            ErrorMessages.NEED_SECURE_LOGIN);
        break;
      case StatusCode.FORBIDDEN:
        SsoUtil.sendError(baseRequest, response, StatusCode.FORBIDDEN, ErrorMessages.NEED_PRIVILEGE);
        break;
      case StatusCode.SUCCESS:
        break;
    }
  }

  private void secureLogin(Request baseRequest, HttpServletResponse response) throws IOException {

    baseRequest.setHandled(true);
    AppInfo appInfo = (AppInfo) baseRequest.getAttribute(Attributes.APP_INFO);
    if (appInfo.isSeperated()) {
      SsoUtil.sendError(baseRequest, response, StatusCode.SECOND_FACTOR_REQUIRED,
          ErrorMessages.NEED_SECURE_LOGIN);
      return;
    }

    String accept = baseRequest.getHeader("Accept");
    String[] urlParts = baseRequest.getRequestURL().toString().split("/");
    String host = urlParts[2].replace("gw", "app");
    StringBuffer url = new StringBuffer(urlParts[0]);
    url.append("//");
    url.append(host);
    url.append("/secureLogin.html?RelayState=");
    if (accept != null && accept.contains("application/json")) {
      String referer = baseRequest.getHeader("Referer");
      if (referer == null) {
        referer = appInfo.getAppName();
      }
      url.append(referer);
      Map<String, Object> message = new HashMap<String, Object>();
      message.put("code", -407);
      message.put("redirectUrl", url.toString());
      response.getWriter().write(JsonUtil.toJson(message));
      response.getWriter().flush();
    } else {
      StringBuffer redirectUrl = new StringBuffer(baseRequest.getRequestURL());
      if (baseRequest.getQueryString() != null && !"".equals(baseRequest.getQueryString().trim())) {
        redirectUrl.append("?");
        redirectUrl.append(baseRequest.getQueryString());
      }
      url.append(URLEncoder.encode(redirectUrl.toString(), "UTF-8"));
      response.sendRedirect(url.toString());
    }
  }



  private int isAuthorized(String instanceName, String tenantDomain, String url, String method,
      UserSession userSession) throws IOException {
    String principalName = userSession.getPrincipalName();
    // Turned into a string so it can be compared with the string ids in the account lists.
    String accountId = String.valueOf(userSession.getAccountId());

    Long timestamp = PermissionService.isTenantAccessable(instanceName, tenantDomain);

    // A null timestamp is taken as no access to the instance for this tenant.
    if (timestamp == null) {
      return StatusCode.FORBIDDEN;
    }

    // Makes both map levels exist, so the lookup and unboxing in the comparison below cannot hit a
    // null entry.
    ensureCache(instanceName, tenantDomain);

    boolean needSecondFactor = false;
    String permissionKey = String.format("%s@%s", instanceName, tenantDomain);
    List<Permission> permissionList;
    // reload the tenant's permissions only when they changed since the cached timestamp
    if (timestamp > TENANT_PERMISSION_TIMESTAMPS.get(instanceName)
        .get(tenantDomain)) {
      // Example: the cached value starts at 0; a service timestamp of 1500 loads the list and
      // stores 1500, and later requests that see 1500 read PERMISSION_MAP until the timestamp
      // grows.
      permissionList = PermissionService.getPermission(instanceName, tenantDomain);
      PERMISSION_MAP.put(permissionKey, permissionList);
      TENANT_PERMISSION_TIMESTAMPS.get(instanceName)
          .put(tenantDomain, timestamp);
    } else {
      permissionList = PERMISSION_MAP.get(permissionKey);
    }

    // A null list, whether the service returned it or nothing was ever cached for this key, grants
    // access.
    if(permissionList == null) {
      return StatusCode.SUCCESS;
    }

    // Rules are tried in list order, and only the first one that fits decides. A rule fits when
    // its method (or ALL) matches and its regex matches the whole path; e.g. GET "/orders/1" fits
    // a GET or ALL rule with pattern "/orders/.*".
    for (Permission permission : permissionList) {
      if (permission.getMethod() == Operation.Method.ALL || permission.getMethod().name()
          .equals(method)) {
        if (url.matches(permission.getUrlPattern())) {
          Set<String> roles = null;
          Set<String> orgs = null;

          // Roles and organizations are looked up only when the rule has role or org lists;
          // SessionService is asked first, and a null answer falls back to the user-master loader.
          // If they stay null, the role or org lists are skipped below.
          if (permission.getRoleWhiteList() != null || permission.getRoleBlackList() != null) {
            roles = SessionService.getAccountRole(principalName);
            if(roles == null) {
              roles = loadAccountRoleFromUserMaster(principalName);
            }
          }
          if (permission.getOrgWhiteList() != null || permission.getOrgBlackList() != null) {
            orgs = SessionService.getAccountOrganization(principalName);
            if(orgs == null) {
              orgs = loadAccountOrgFromUserMaster(principalName);
            }
          }

          // Every black list is checked before any white list, so an account that is both
          // blacklisted and whitelisted is denied.
          if (permission.getAccountBlackList() != null) {
            for (String id : permission.getAccountBlackList()) {
              if (accountId.equals(id)) {
                return StatusCode.FORBIDDEN;
              }
            }
          }

          if (permission.getRoleBlackList() != null && roles != null) {
            for (String id : permission.getRoleBlackList()) {
              if (roles.contains(id)) {
                return StatusCode.FORBIDDEN;
              }
            }
          }

          if (permission.getOrgBlackList() != null && orgs != null) {
            for (String id : permission.getOrgBlackList()) {
              if (orgs.contains(id)) {
                return StatusCode.FORBIDDEN;
              }
            }
          }

          if (permission.getAccountWhiteList() != null) {
            for (String id : permission.getAccountWhiteList()) {
              if (accountId.equals(id)) {
                return StatusCode.SUCCESS;
              }
            }
          }

          if (permission.getRoleWhiteList() != null && roles != null) {
            for (String id : permission.getRoleWhiteList()) {
              if (roles.contains(id)) {
                return StatusCode.SUCCESS;
              }
            }
          }

          if (permission.getOrgWhiteList() != null && orgs != null) {
            for (String id : permission.getOrgWhiteList()) {
              if (orgs.contains(id)) {
                return StatusCode.SUCCESS;
              }
            }
          }

          // A matching rule whose white lists are absent, or don't contain the caller, denies.
          return StatusCode.FORBIDDEN;
        }
      }
    }

    // No rule matched this method and path, so access is allowed.
    return StatusCode.SUCCESS;
  }

  private Set<String> loadAccountOrgFromUserMaster(String principalName) {
    return null;
  }

  private Set<String> loadAccountRoleFromUserMaster(String principalName) {
    return null;
  }

  private void isAccessable() {

  }

  private void ensureCache(String instanceName, String tenantDomain) {
    // Checked without locking; the synchronized init methods check again before writing, so they
    // don't overwrite an entry they find present under the lock.
    if (TENANT_PERMISSION_TIMESTAMPS.get(instanceName) == null) {
      initTimestampMap(instanceName);
    }
    Map<String, Long> timestampMap = TENANT_PERMISSION_TIMESTAMPS.get(instanceName);
    if (timestampMap.get(tenantDomain) == null) {
      initTenantPermissionTimestamp(timestampMap, tenantDomain);
    }
  }

  private synchronized void initTimestampMap(String instanceName) {
    if (TENANT_PERMISSION_TIMESTAMPS.get(instanceName) == null) {
      Map<String, Long> timestampMap = new ConcurrentHashMap<>();
      TENANT_PERMISSION_TIMESTAMPS.put(instanceName, timestampMap);
    }
  }

  private synchronized void initTenantPermissionTimestamp(Map<String, Long> timestampMap,
      String tenantDomain) {
    if (timestampMap.get(tenantDomain) == null) {
      // 0 is below any positive service timestamp, so the first request for a tenant loads its
      // rules.
      timestampMap.put(tenantDomain, 0L);
    }
  }

  private synchronized void loadTenantPermissionFromUserMaster(String instanceName) {

  }

}
