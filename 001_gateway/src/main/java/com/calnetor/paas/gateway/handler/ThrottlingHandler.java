/*
 * Enforces daily request quotas. For each of the app's throttling patterns that matches the
 * request path, it increments a counter kept per app, pattern, day, user and tenant. It rejects
 * the request once a count passes that pattern's limit. APP_INFO must already be set on the
 * request.
 */
package com.calnetor.paas.gateway.handler;

import com.calnetor.paas.gateway.model.AppInfo;
import com.calnetor.paas.gateway.util.DbUtil;
import com.calnetor.paas.gateway.util.GatewayConstant;
import com.calnetor.paas.gateway.util.GatewayConstant.Attributes;
import com.calnetor.paas.gateway.util.GatewayConstant.Headers;
import com.calnetor.paas.gateway.util.SsoUtil;
import com.calnetor.paas.gateway.util.UrlUtil;
import com.calnetor.paas.utility.StringUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class ThrottlingHandler extends AbstractHandler {

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String appKey = (String) request.getAttribute(Attributes.APP_KEY);
		AppInfo appInfo = (AppInfo) request.getAttribute(Attributes.APP_INFO);

		if (appInfo.getThrottling() != null) {
			String requestUrl = UrlUtil.getPath(appInfo, request.getRequestURI(), request.getQueryString());
			
			String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
			for (Pattern pattern : appInfo.getThrottling().keySet()) {
				if (pattern.matcher(requestUrl).matches()) {
					String userId = (String) request.getAttribute(Headers.USER);
					String tenantId = (String) request.getAttribute(Headers.TENANT);
					StringBuffer key = new StringBuffer(GatewayConstant.THROTTLING);
					key.append(GatewayConstant.SEPERATOR);
					// A missing user or tenant id is formatted as "null", so all such requests
					// share one counter.
					key.append(StringUtil.md5(String.format("%s.%s.%s.%s.%s", appKey, pattern.toString(), today, userId, tenantId)));
					long count = DbUtil.incr(key.toString());
					if (count == 1) {
						long time = new Date().getTime()/1000;
						// Expiry is the next multiple of 86400 seconds, the next UTC midnight: a
						// time of 100000 gives 100000 - 13600 + 86400 = 172800. Only the first
						// increment sets it, so later hits do not push the expiry back.
						time = time - (time % 86400) + 86400;
						DbUtil.expireAt(key.toString(), time);
					}
						
					// With a limit of 3, the fourth call is rejected; the rejection returns at
					// once, so later patterns are not counted.
					if (count > appInfo.getThrottling().get(pattern)) {
						SsoUtil.sendError(baseRequest, response, -402, "Quota exceeded.");
						return;
					}
				}
			}
		}
	}

}
