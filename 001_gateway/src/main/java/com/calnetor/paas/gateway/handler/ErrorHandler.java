/*
 * Turns every error response into an HTTP 200 reply whose JSON Result body carries the real status
 * code and a message, after logging any exception the container attached to the request. A static
 * page cache, shared by every instance, holds files read from the configured resource base.
 */
package com.calnetor.paas.gateway.handler;

import com.calnetor.paas.gateway.model.Result;
import com.calnetor.paas.gateway.util.ConfigManager;
import com.calnetor.paas.gateway.util.SsoUtil;
import com.calnetor.paas.utility.JsonUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorHandler extends ErrorPageErrorHandler {
	private static final Logger logger = LoggerFactory.getLogger(ErrorHandler.class);
	private static final Map<String, String> pageMap = new HashMap<String, String>();

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// handle errors only
		if (response.getStatus() < 400 && request.getAttribute("javax.servlet.error.exception") == null) return;
		
		Throwable th = (Throwable) request.getAttribute("javax.servlet.error.exception");
		if (th != null) logger.error("internal error", th);
		
		Result result = new Result();
		result.setCode(response.getStatus());

		// A message set in the errorMessage attribute wins; otherwise Jetty's standard reason
		// phrase is used, so status 404 gives "Not Found".
		String message = (String) request.getAttribute("errorMessage");
		if (message != null) {
			result.setMessage(message);
		}
		else {
			result.setMessage(HttpStatus.getMessage(response.getStatus()));
		}
		
		SsoUtil.setCORSHeader(request, response);
		
		baseRequest.setHandled(true);
		// The status was already copied into the result, so a 404 reaches the client as HTTP 200
		// with body code 404.
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(JsonUtil.toJson(result));
		response.flushBuffer();
	}
	
	private String loadErrorPage(String error_page) throws IOException {
		// Paths are normalised to start with "/", so "err.html" and "/err.html" share one cache
		// entry; null or empty reads are not cached and are read again on the next call.
		if (!error_page.startsWith("/")) { error_page = "/" + error_page; }
		String pageStr = pageMap.get(error_page);
		if (pageStr != null) return pageStr;
		
		pageStr = SsoUtil.readFileAsString(ConfigManager.getConfig().getResourceBase() + error_page);
		if (pageStr != null && !pageStr.isEmpty()) {
			pageMap.put(error_page, pageStr);
		}
		
		return pageStr;
	}
}
