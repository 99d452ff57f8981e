/*
 * Prepares each request: it answers CORS preflights, records the token and the target app key as
 * request attributes for later steps, and reloads app configuration on request.
 */
package com.calnetor.paas.gateway.handler;

import com.calnetor.paas.gateway.util.ConfigManager;
import com.calnetor.paas.gateway.util.GatewayConstant.Attributes;
import com.calnetor.paas.gateway.util.GatewayConstant;
import com.calnetor.paas.gateway.util.SsoUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * 确保 token 和 appKey 传递下去。
 */
public class InitialHandler extends AbstractHandler {

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// An OPTIONS request is marked handled and given CORS headers, and the attributes below
		// are still set for it.
		if ("OPTIONS".equals(request.getMethod())) {
			baseRequest.setHandled(true);
			SsoUtil.setCORSHeader(request, response);
		}
		
		String token = SsoUtil.getToken(request);
		request.setAttribute(Attributes.TOKEN, token);

		String appKey = ConfigManager.getAppKey(request.getRequestURI());
		// The logout URL overrides whatever key ConfigManager mapped, so CheckApplicationHandler
		// receives LOGOUT_APP_KEY.
		if (GatewayConstant.LOGOUT_URL.equals(request.getRequestURI())) {
			appKey = GatewayConstant.LOGOUT_APP_KEY;
		}
		request.setAttribute(Attributes.APP_KEY, appKey);
		
		if ("/refreshApps".equals(request.getRequestURI())) {
			ConfigManager.refreshApps();
		}
	}

}
