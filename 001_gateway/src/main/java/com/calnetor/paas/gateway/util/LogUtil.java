/*
 * Writes one structured log line and one StatsD counter per proxied request. logRequest collects
 * request data, user-session data and selected headers into a map, logs the map as JSON after the
 * "request:" prefix, then increments a counter per app and tenant. The StatsD client is built in
 * the static initializer when the class first loads, so ConfigManager's Config must be set before
 * that.
 */
package com.calnetor.paas.gateway.util;

import com.calnetor.paas.gateway.util.GatewayConstant.Attributes;
import com.calnetor.paas.gateway.util.GatewayConstant.LogPrefix;
import com.calnetor.paas.model.session.UserSession;
import com.calnetor.paas.utility.JsonUtil;
import com.timgroup.statsd.NonBlockingStatsDClient;
import com.timgroup.statsd.StatsDClient;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpFields;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.calnetor.paas.gateway.util.GatewayConstant.ANONYMOUS_USER;

/**
 * utility for logging
 *
 */
public class LogUtil {

    private static final Logger logger = LoggerFactory.getLogger(LogUtil.class);

    /**
     * Shared by all threads and created once in the static block.
     */
    private static StatsDClient statsd;

    /*
     * init statsd client
     */
    static {
        if (statsd == null) {
            // Every metric name sent through this client gets the "gateway" prefix.
            statsd = new NonBlockingStatsDClient("gateway", ConfigManager.getConfig().getStatsdHost(),
                    ConfigManager.getConfig().getStatsdPort());
        }
    }

    /**
     * log request using logback and record metric to statsd
     */
    public static void logRequest(HttpServletRequest request, Response proxyResponse) {

        // The identity hash of the request object, so it only tells apart requests handled at the
        // same time; it is not a stored id.
        int requestId = System.identityHashCode(request);
        // START_TIME must be a Long in epoch milliseconds set earlier in the request; if it is
        // missing, unboxing fails.
        long duration = System.currentTimeMillis() - (Long) request.getAttribute(Attributes.START_TIME);

        String appName = (String)request.getAttribute(Attributes.APP_KEY);

        // Ids of -1 and the anonymous name mark requests without a user session.
        long userId = -1;
        long tenantId = -1;
        String principalName = ANONYMOUS_USER;

        // populate user session data to log
        UserSession session = (UserSession) request.getAttribute(Attributes.USER_SESSION);
        if (session != null) {
            userId = session.getUserId();
            tenantId = session.getTenantId();
            principalName = session.getPrincipalName();
        }

        // message for logging
        Map<String, Object> message = new HashMap<>();

        message.put("request_id", requestId);
        message.put("tenant_id", tenantId);
        message.put("user_id", userId);
        message.put("principal_name", principalName);
        message.put("request_uri", request.getRequestURI());
        message.put("query_string", request.getQueryString());
        message.put("app_name", appName);
        // real_ip is the client address as SsoUtil.getClientIpAddr reports it; proxy_ip is the
        // address of the direct peer.
        message.put("real_ip", SsoUtil.getClientIpAddr(request));
        message.put("proxy_ip", request.getRemoteAddr());
        message.put("duration", duration);
        message.put("method", request.getMethod().toUpperCase());
        message.put("user_agent", request.getHeader("User-Agent"));

        // append developer headers
        Enumeration<String> headerNames = request.getHeaderNames();
        // Copies only headers whose names start with the developer prefix, keeping their own names
        // as keys.
        while(headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            if (headerName.startsWith(LogPrefix.REQUEST_HEADER)) {
                String header = request.getHeader(headerName);
                message.put(headerName, header);
            }
        }

        // append developer headers in response
        if (proxyResponse != null) {
            // Skipped when there is no proxy response. A response header with the same name as a
            // copied request header overwrites it in the map.
            HttpFields headers = proxyResponse.getHeaders();
            for (HttpField header : headers) {
                String headerName = header.getName();
                if (headerName.startsWith(LogPrefix.RESPONSE_HEADER)) {
                    message.put(headerName, header.getValue());
                }
            }
        }

        try {
            logger.info(LogPrefix.REQUEST + JsonUtil.toJson(message));
        } catch (IOException e) {
            // A JSON failure loses only the log line; the counter below is still incremented.
            logger.warn("Json decode error");
        }

        // Metric name is app.tenant, e.g. "foo.7", so one counter adds up each tenant's requests.
        String statsdMessage = String.format("%s.%d",
                appName, tenantId);

        // With the client prefix the metric name becomes, for example, "gateway.foo.7". An
        // anonymous request counts under "foo.-1", and a missing app key gives "null.-1".
        statsd.incrementCounter(statsdMessage);
    }
}
