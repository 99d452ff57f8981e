/*
 * Asks a remote authorization service whether the current principal may call an API request, for
 * apps that ConfigManager marks as APIs. handle strips the app prefix from the URI and adds the
 * query string. getAuthorization sends principal and path, URL-encoded, as a GET to the configured
 * auth URL and parses the JSON Result. Code 1 stores the returned API id on the request; other
 * codes become error responses or ServletExceptions.
 */
package com.calnetor.paas.gateway.handler;

import com.calnetor.paas.gateway.constant.StatusCode;
import com.calnetor.paas.gateway.model.Result;
import com.calnetor.paas.gateway.util.ConfigManager;
import com.calnetor.paas.gateway.util.GatewayConstant.Attributes;
import com.calnetor.paas.gateway.util.GatewayConstant.ErrorMessages;
import com.calnetor.paas.gateway.util.GatewayConstant.Headers;
import com.calnetor.paas.gateway.util.HttpUtil;
import com.calnetor.paas.gateway.util.SsoUtil;
import com.calnetor.paas.utility.JsonUtil;
import com.calnetor.paas.utility.StringUtil;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiAuthorizationHandler extends AbstractHandler {

  private static final Logger logger = LoggerFactory.getLogger(ApiAuthorizationHandler.class);

  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException {
    String app = (String) request.getAttribute(Attributes.APP_KEY);
    if (!ConfigManager.isApi(app)) {
      return;
    }

    String principalName = (String) request.getAttribute(Headers.PRINCIPAL_NAME);
    // Drops "/" plus the app key from the URI, so app "orders" with URI "/orders/v1/list" gives
    // "/v1/list"; non-API apps have already returned above untouched.
    String url = request.getRequestURI().substring(app.length() + 1);
    if (!StringUtil.isBlank(request.getQueryString())) {
      url = url + "?" + request.getQueryString();
    }
    Result authResult = null;
    try {
      authResult = getAuthorization(principalName, url);
    } catch (Exception e) {
      throw new ServletException("Error when getting authorization for api: " + url);
    }
    if (authResult == null) {
      // A null parse result is treated like a failed call.
      throw new ServletException("Error when getting authorization for api: " + url);
    }

    logger.info("api auth result code: {} for {}, url={}", authResult.getCode(), principalName, url);

    // Codes come from the auth service, except -4096, which getAuthorization produces itself;
    // unlisted codes, 0 included, answer with StatusCode.FORBIDDEN.
    switch (authResult.getCode()) {
      case 1:
        // authorized: the api id is returned as data
        if (authResult.getData() == null || authResult.getData().isNull()) {
          throw new ServletException("No api id returned for api: " + url);
        }
        // API_ID is the value ApiStatisticHandler counts against the principal.
        request.setAttribute(Attributes.API_ID, authResult.getData().asText());
        break;
      case -22:
      case -21:
      case -20:
      case -2:
        SsoUtil.sendError(baseRequest, response, HttpServletResponse.SC_BAD_REQUEST,
            "invalid param");
        break;
      case -5:
      case -4:
        throw new ServletException("Api Server error");
      case -4096:
        SsoUtil.sendError(baseRequest, response, HttpServletResponse.SC_BAD_REQUEST,
            "parameters too long");
        break;
      case -10:
      case -3:
        SsoUtil.sendError(baseRequest, response, HttpServletResponse.SC_NOT_FOUND, "Not found");
        break;
      default:
        SsoUtil.sendError(baseRequest, response, StatusCode.FORBIDDEN, ErrorMessages.NEED_PRIVILEGE);
        break;
    }

  }

  private Result getAuthorization(String principalName, String url) throws Exception {
    // Both values are URL-encoded before the length check, so encoding growth counts toward the
    // limit: "/v1/list?a=1" becomes "%2Fv1%2Flist%3Fa%3D1".
    String authUrl = String.format("%s?user=%s&param=%s",
        ConfigManager.getConfig().getApiAuthUrl(),
        URLEncoder.encode(principalName, "utf8"), URLEncoder.encode(url, "utf8"));
    if(authUrl.length() >= 4096) {
      // request url too long; reported as -4096 without calling the auth server
      Result result = new Result();
      result.setCode(-4096);
      return result;
    }
    byte[] bodyBytes = HttpUtil.get(authUrl);
    // The body is decoded as UTF-8 and mapped onto Result; failures from HttpUtil.get or the parse
    // propagate to handle, which turns them into a ServletException.
    String resultJson = new String(bodyBytes, "utf8");
    Result result = JsonUtil.toObject(resultJson, Result.class);
    return result;
  }
}
