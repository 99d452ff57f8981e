/*
 * Resolves the caller's session from the TOKEN request attribute and publishes the user's identity
 * as request attributes for later handlers. When no session exists, an anonymous one is created
 * under a new token, which is also sent back as a cookie. Anonymous callers are stopped by
 * needLogin unless the URI matches one of the app's ignore patterns. In that case the IGNORE flag
 * tells AuthorizationHandler to skip its check.
 */
package com.calnetor.paas.gateway.handler;

import com.calnetor.paas.gateway.constant.StatusCode;
import com.calnetor.paas.gateway.model.AppInfo;
import com.calnetor.paas.gateway.util.ConfigManager;
import com.calnetor.paas.gateway.util.GatewayConstant.Attributes;
import com.calnetor.paas.gateway.util.GatewayConstant.ErrorMessages;
import com.calnetor.paas.gateway.util.GatewayConstant.Headers;
import com.calnetor.paas.gateway.util.SsoUtil;
import com.calnetor.paas.model.session.UserSession;
import com.calnetor.paas.session.service.PermissionService;
import com.calnetor.paas.session.service.SessionService;
import com.calnetor.paas.utility.JsonUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.calnetor.paas.gateway.util.GatewayConstant.ANONYMOUS_USER;
import static com.calnetor.paas.gateway.util.GatewayConstant.TOKEN_COOKIE;

public class AuthenticationHandler extends AbstractHandler {

  private static final Logger logger = LoggerFactory.getLogger(AuthenticationHandler.class);

  private static final Map<String, Boolean> AUTH_CACHE = new ConcurrentHashMap<String, Boolean>();

  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException {
    AppInfo appInfo = (AppInfo) request.getAttribute(Attributes.APP_INFO);
    String token = (String) request.getAttribute(Attributes.TOKEN);

    boolean ignore = isIgnore(request.getRequestURI(), appInfo);

    if (ignore) {
      // AuthorizationHandler compares this attribute with the string "true".
      request.setAttribute(Attributes.IGNORE, "true");
    }

    UserSession session = SessionService.getSessionByToken(token);

    if (session == null) {
      // The new token is the 32 hex digits of a random UUID, with the dashes removed.
      token = UUID.randomUUID().toString().replace("-", "");
      session = SessionService.createSession(null, ANONYMOUS_USER, token, UserSession.TokenType.WEB);
      setUserToken(response, token);
    }

    // A freshly created session is anonymous, so a visitor without a valid token reaches needLogin
    // on every URI that is not ignored; ignored URIs continue with the anonymous context.
    if (!ignore && ANONYMOUS_USER.equals(session.getPrincipalName())) {
      needLogin(baseRequest, response);
      return;
    }

    setUserContext(baseRequest, session);
  }

  private void setUserToken(HttpServletResponse response, String tokenString) {
    Cookie cookie = new Cookie(TOKEN_COOKIE, tokenString);
    // Path "/" and the configured cloud domain let every host under that domain receive the token;
    // no max age is set, so it is a browser-session cookie.
    cookie.setPath("/");
    cookie.setDomain(ConfigManager.getConfig().getCloudDomain());
    response.addCookie(cookie);
  }

  private void doLogin(Request baseRequest, HttpServletResponse response) throws IOException {

    SsoUtil.removeTokenCookie(response);

    response.sendRedirect(String.format("%s/login?RelayState=%s",
        ConfigManager.getConfig().getIdpUrl(),
        URLEncoder.encode(baseRequest.getRequestURL().toString(), "utf8")));

    baseRequest.setHandled(true);
  }

  public void setUserContext(Request request, UserSession session) throws IOException {
    request.setAttribute(Headers.USER, String.valueOf(session.getUserId()));
    request.setAttribute(Headers.TENANT, String.valueOf(session.getTenantId()));
    request.setAttribute(Headers.PRINCIPAL_NAME, session.getPrincipalName());
    request.setAttribute(Headers.SESSION_KEY, session.getTokenString());
    request.setAttribute(Attributes.USER_SESSION, session);
    // Copies the app key attribute under the header name; a new request id is made for each
    // request.
    request.setAttribute(Headers.APP_KEY, request.getAttribute(Attributes.APP_KEY));
    request.setAttribute(Headers.REQUEST_ID, UUID.randomUUID().toString());
    if (session.getTenantId() > -1) {
      String principalName = session.getPrincipalName();
      String[] userParts = principalName.split("@");
      String domain = userParts[1];
      request.setAttribute(Attributes.DOMAIN, domain);
      request.setAttribute(Headers.TENANT_NEED_SECOND_FACTOR,
          String.valueOf(PermissionService.isSecondFactorRequired(domain)));
    }
    // True while the session's secure expiry, in epoch milliseconds, lies in the future.
    request.setAttribute(Headers.SECOND_FACTOR,
        String.valueOf(session.getSecureExpiry() > System.currentTimeMillis()));
  }

  private void setAnonymousContext() {

  }

  /**
   * Each pattern must match the whole URI (matches, not find); a missing app info or pattern list
   * means nothing is ignored.
   */
  public boolean isIgnore(String uri, AppInfo appInfo) {
    if (appInfo == null || appInfo.getIgnorePattern() == null) {
      return false;
    }

    for (Pattern p : appInfo.getIgnorePattern()) {
      if (p.matcher(uri).matches()) {
        return true;
      }
    }

    return false;
  }

  private void needLogin(Request baseRequest, HttpServletResponse response) throws IOException {

    baseRequest.setHandled(true);
    AppInfo appInfo = (AppInfo) baseRequest.getAttribute(Attributes.APP_INFO);
    // Apps flagged as separated get StatusCode.FORBIDDEN with the login message instead of a login
    // page.
    if (appInfo.isSeperated()) {
      SsoUtil.sendError(baseRequest, response, StatusCode.FORBIDDEN, ErrorMessages.NEED_LOGIN);
      return;
    }

    String accept = baseRequest.getHeader("Accept");
    String[] urlParts = baseRequest.getRequestURL().toString().split("/");
    String host = urlParts[2].replace("gw", "app");
    StringBuffer url = new StringBuffer(urlParts[0]);
    url.append("//");
    url.append(host);
    url.append("/login.html?RelayState=");
    // JSON clients get code -407 and the login URL in the body, with the Referer, or the app name
    // when it is absent, as RelayState; others are redirected with the full request URL plus any
    // non-blank query, URL-encoded, as RelayState.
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
}
