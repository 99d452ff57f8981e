/*
 * Forwards requests to the backend of the app named by the APP_KEY attribute, built on Jetty's
 * proxy servlet. service skips error-page dispatches and local resources and stamps a start time.
 * rewriteURI maps the request to a backend URI. customizeProxyRequest turns prefixed request
 * attributes into headers and rewrites Host. onResponseHeaders copies backend headers, points
 * redirects back through the gateway, can hand error statuses to sendError, and passes websocket
 * upgrades through.
 */
package com.calnetor.paas.gateway.servlet;

import com.calnetor.paas.gateway.model.AppInfo;
import com.calnetor.paas.gateway.util.ConfigManager;
import com.calnetor.paas.gateway.util.GatewayConstant;
import com.calnetor.paas.gateway.util.GatewayConstant.Attributes;
import com.calnetor.paas.gateway.util.GatewayConstant.Headers;
import com.calnetor.paas.gateway.util.LogUtil;
import com.calnetor.paas.gateway.util.SsoUtil;
import com.calnetor.paas.gateway.util.UrlUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 转发所有请求。
 */
public class ProxyServlet extends org.eclipse.jetty.proxy.ProxyServlet {

	private Map<String, String> pageMap = new HashMap<String, String>();

	private Logger logger = LoggerFactory.getLogger(ProxyServlet.class);

	// These are the "hop-by-hop" headers that should not be copied.
	private static final Set<String> HOP_HEADERS;

	static {
		// Names are stored in lower case because onResponseHeaders lowercases each backend header
		// name before looking it up.
		Set<String> hh = new HashSet<String>();
		String[] strings = new String[] {
				"proxy-connection"
				, "connection"
				, "keep-alive"
				, "transfer-encoding"
				, "te"
				, "trailer"
				, "proxy-authorization"
				, "proxy-authenticate"
				, "upgrade"
		};
		for (String s : strings) {
			hh.add(s);
		}
		HOP_HEADERS = hh;
	}

	@Override
	public void init() throws ServletException {
		super.init();
		
		// 超时时间
		int timeout = ConfigManager.getConfig().getTimeout();
		// The configured timeout is in seconds, so 30 becomes 30000 ms for the proxied exchange
		// and for the client's idle and stop timeouts; the client is only available after
		// super.init().
		this.setTimeout(timeout * 1000); // in milliseconds
		this.getHttpClient().setStopTimeout(timeout * 1000);
		this.getHttpClient().setIdleTimeout(timeout * 1000);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// skip error_page.
		if (request.getAttribute("org.eclipse.jetty.server.error_page") != null)
			return;
		
		// skip gateway handler.
		if (GatewayConstant.LOCAL_RESOURCE_APP_KEY.equals(request.getAttribute(Attributes.APP_KEY)))
			return;
		
		// The start time is recorded only for requests that pass both early returns.
		request.setAttribute(Attributes.START_TIME, System.currentTimeMillis());
		
		// 处理请求，生成 proxyRequest, 发送至后端
		super.service(request, response);
	}

	/**
	 * 注意cloud 和 calnetor 的不同url写法
	 */
	protected URI rewriteURI(HttpServletRequest request) {
		String appKey = (String) request.getAttribute(Attributes.APP_KEY);
		if (appKey == null)
			return null; // should not come here.

		// The app is looked up again by key rather than read from APP_INFO; UrlUtil derives the
		// backend path from the URI and query, then builds the final URI.
		AppInfo appInfo = ConfigManager.getAppInfo(appKey);
		String path = UrlUtil.getPath(appInfo, request.getRequestURI(), request.getQueryString());

		return UrlUtil.rewriteURI(appInfo, path);
	}

	protected void customizeProxyRequest(org.eclipse.jetty.client.api.Request proxyRequest, HttpServletRequest request) {
		// keep your Calnetor Header. (such as CalnetorUser)
		// why keep it? because we need send them to the backend.
		request.setAttribute(Headers.REQUEST_ID, UUID.randomUUID().toString());
		// Each attribute whose name starts with REQUEST_ATTRIBUTE_PREFIX, including the request id
		// just set, becomes a same-named header; such attributes must hold Strings because of the
		// cast.
		Enumeration<String> attrNames = request.getAttributeNames();
		while (attrNames.hasMoreElements()) {
			String attrName = attrNames.nextElement();
			if (attrName.startsWith(GatewayConstant.REQUEST_ATTRIBUTE_PREFIX)) {
				proxyRequest.header(attrName, null);// clear any existing value first
				proxyRequest.header(attrName, (String) request.getAttribute(attrName));
			}
		}
		
		AppInfo appInfo = (AppInfo) request.getAttribute(Attributes.APP_INFO);
		try {
			URL url = new URL(appInfo.getAppHost());
			// rewrite host
			proxyRequest.getHeaders().remove("Host");
			StringBuffer host = new StringBuffer();
			host.append(url.getHost());
			// Default ports are dropped: a port of 8080 gives "host:8080", while 443 or no port
			// gives just "host".
			if (url.getPort() != -1 && url.getPort() != 80 && url.getPort() != 443) {
				host.append(":");
				host.append(url.getPort());
			}
			proxyRequest.header("Host", host.toString());
		} catch (MalformedURLException e) {
			logger.error(e.getMessage());
		}

		String upgrade = request.getHeader("Upgrade");
		if ("websocket".equals(upgrade)) {
			// For websocket upgrades, Host is set again from the proxy request's own host and
			// port, with the port always included.
			proxyRequest.getHeaders().remove("Host");
			proxyRequest.header("Host", proxyRequest.getHost() + ":" + proxyRequest.getPort()); // rewrite
																								// host
			proxyRequest.header("Upgrade", upgrade);
			proxyRequest.header("Connection", "upgrade");
		}
	}

	@Override
	protected Request addViaHeader(Request proxyRequest) {
		super.addViaHeader(proxyRequest);
		return proxyRequest;
	}

	@Override
	protected void addXForwardedHeaders(Request proxyRequest, HttpServletRequest request) {
		super.addXForwardedHeaders(proxyRequest, request);
	}

	@Override
	protected void onResponseFailure(HttpServletRequest request, HttpServletResponse response,
			org.eclipse.jetty.client.api.Response proxyResponse, Throwable failure) {
		// Logs the exchange and its cause before the parent builds the failure response.
		LogUtil.logRequest(request, proxyResponse);
		logger.error("Proxy failed.", failure);
		super.onResponseFailure(request, response, proxyResponse, failure);
	}

	protected void onResponseHeaders(HttpServletRequest request, HttpServletResponse response,
			org.eclipse.jetty.client.api.Response proxyResponse) {
		LogUtil.logRequest(request, proxyResponse);
		
		// Hop-by-hop headers are skipped, and a header whose filtered value is null or blank is
		// dropped.
		for (HttpField field : proxyResponse.getHeaders()) {
			String headerName = field.getName();
			String lowerHeaderName = headerName.toLowerCase(Locale.ENGLISH);
			if (HOP_HEADERS.contains(lowerHeaderName))
				continue;

			String newHeaderValue = filterResponseHeader(request, headerName, field.getValue());

			if (newHeaderValue == null || newHeaderValue.trim().length() == 0)
				continue;
			
			if (headerName.equals("Set-Cookie")) {
				// a new cloud-sso-token cookie replaces the cookies set so far
				if (newHeaderValue.startsWith(GatewayConstant.TOKEN_COOKIE)) {
					response.setHeader("Set-Cookie", null);
				}
			} else {
				// A non-cookie header replaces any value already on the response, so when the
				// backend repeats a header, only its last value remains.
				if (response.getHeaderNames().contains(headerName)) {
					response.setHeader(headerName, null);
				}
			}
			
			response.addHeader(headerName, newHeaderValue);
		}
		
		//判断status code
		int status = response.getStatus();
		if (status >= 300) {
			String appKey = (String) request.getAttribute(Attributes.APP_KEY);
			// Redirect and error handling applies only to apps ConfigManager knows; other keys
			// fall through to the steps below.
			if (appKey != null && ConfigManager.getAppInfo(appKey) != null) {
				AppInfo appInfo = ConfigManager.getAppInfo(appKey);
				if (status == 301 || status == 302) {
					try {
						// fix Location.
						try {
							String location = proxyResponse.getHeaders().get("Location");
							if (location == null) {
								// A redirect without a Location header becomes a 404.
								response.sendError(HttpServletResponse.SC_NOT_FOUND);
							} else {
								URL requestURL = new URL(request.getRequestURL().toString());
								StringBuffer currentLocation = new StringBuffer(requestURL.getProtocol());
								currentLocation.append("://");
								currentLocation.append(requestURL.getHost());
								if (requestURL.getPort() != -1 && requestURL.getPort() != 80 && requestURL.getPort() != 443) {
									currentLocation.append(":");
									currentLocation.append(requestURL.getPort());
								}
								currentLocation.append("/");
								currentLocation.append(appInfo.getAppName());
								if (appInfo.getAppHost().endsWith("/")) {
									currentLocation.append("/");
								}
								location = location.replace(appInfo.getAppHost(), currentLocation.toString());
								response.setHeader("Location", location);
							}
						} catch (IOException e) {
							logger.error(e.getMessage());
						}
					} catch (Throwable e) {
						logger.error("Location rewrite failed.", e);
					}
					// Every 301 or 302 returns here, without the websocket, Server or CORS steps.
					return;
				}

				// 处理错误码：包装错误信息
				if (status >= 400 && appInfo.isWrapRemoteError()) {
					try {
						try {
							// The same status is handed to the container's error handling; with
							// wrapping off, the backend's error reply passes on.
							response.sendError(response.getStatus());
						} catch (Exception ex) {
							logger.error(ex.getMessage());
						}
					} catch (Throwable e) {
					}
					return;
				}
			}
		}
		
		//websocket
		String upgrade = proxyResponse.getHeaders().get("Upgrade");
		// Upgrade and Connection were skipped as hop-by-hop in the copy loop, so they are set here
		// along with the accept key.
		if ("websocket".equals(upgrade)) {
			response.setHeader("Upgrade", upgrade);
			response.setHeader("Connection", "upgrade");
			response.setHeader("Sec-WebSocket-Accept", proxyResponse.getHeaders().get("Sec-WebSocket-Accept"));
			return;
		}
		
		// This overwrites any Server header copied from the backend.
		response.setHeader("Server", "CloudGateway");
		
		// CORS
		SsoUtil.setCORSHeader(request, response);
	}

	@Override
	protected void onResponseContent(HttpServletRequest request, HttpServletResponse response,
			org.eclipse.jetty.client.api.Response proxyResponse, byte[] buffer, int offset, int length,
			Callback callback) {
		super.onResponseContent(request, response, proxyResponse, buffer, offset, length, callback);
	}

}
