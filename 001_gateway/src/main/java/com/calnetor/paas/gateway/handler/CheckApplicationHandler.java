/*
 * Checks the app key that an earlier step stored on the request and decides whether the request
 * may go on. A missing key, or one that ConfigManager cannot resolve, gets a 404 "Not found"
 * through SsoUtil.sendError. The logout key ends the session and redirects to the identity
 * provider. Any other key has its AppInfo stored as the APP_INFO attribute for later steps.
 */
package com.calnetor.paas.gateway.handler;

import com.calnetor.paas.gateway.model.AppInfo;
import com.calnetor.paas.gateway.util.ConfigManager;
import com.calnetor.paas.gateway.util.GatewayConstant.Attributes;
import com.calnetor.paas.gateway.util.SsoUtil;
import com.calnetor.paas.session.service.SessionService;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.calnetor.paas.gateway.util.GatewayConstant.LOGOUT_APP_KEY;

/**
 * 检查该请求是否有效，若无效则不做转发。
 */
public class CheckApplicationHandler extends AbstractHandler {
	private static final Logger logger = LoggerFactory.getLogger(CheckApplicationHandler.class);

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// The key is read from a request attribute, so this handler must run after the step that
		// sets APP_KEY, as InitialHandler does.
		String appKey = (String) request.getAttribute(Attributes.APP_KEY);
		if (appKey == null) {
			SsoUtil.sendError(baseRequest, response, HttpServletResponse.SC_NOT_FOUND, "Not found");
			return;
		}
		
		if (LOGOUT_APP_KEY.equals(appKey)) {
			doLogout(baseRequest, response, (String) request.getAttribute(Attributes.TOKEN));
			return;
		}
		
		AppInfo appInfo = ConfigManager.getAppInfo(appKey);
		if (appInfo == null) {
			SsoUtil.sendError(baseRequest, response, HttpServletResponse.SC_NOT_FOUND, "Not found");
		}
		else {
			request.setAttribute(Attributes.APP_INFO, appInfo);
		}
	}
	
	private void doLogout(Request baseRequest, HttpServletResponse response, String token) throws IOException {
		// A null or empty token skips session removal, but the redirect still happens.
		if (token != null && !token.isEmpty()) {
			SessionService.removeSession(token);
		}
		
		// RelayState is URL-encoded as UTF-8 and becomes the only query parameter; without it the
		// redirect goes to plain "<idpUrl>/logout".
		String relayState = "";
		if (baseRequest.getParameter("RelayState") != null) {
			relayState = "?RelayState=" + URLEncoder.encode(baseRequest.getParameter("RelayState"), "utf8");
		}
		response.sendRedirect(String.format("%s/logout%s", ConfigManager.getConfig().getIdpUrl(), relayState));
		baseRequest.setHandled(true);
	}

}
