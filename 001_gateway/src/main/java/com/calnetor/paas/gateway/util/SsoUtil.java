/*
 * Static helpers that the gateway's handlers call for each request: reading the session token,
 * writing a JSON error answer, adding CORS headers for configured origins, clearing the token
 * cookie and finding the client's address. The CORS and cookie helpers call
 * ConfigManager.getConfig() every time they run, so the configuration must be loaded first.
 * sendError calls setCORSHeader itself, so a caller on an allowed origin can read error bodies as
 * well as normal answers.
 */
package com.calnetor.paas.gateway.util;

import com.calnetor.paas.gateway.model.Result;
import com.calnetor.paas.gateway.util.GatewayConstant.RequestHeaders;
import com.calnetor.paas.utility.FileUtil;
import com.calnetor.paas.utility.JsonUtil;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

import static com.calnetor.paas.gateway.util.GatewayConstant.OAUTH2_HEADER_PREFIX;
import static com.calnetor.paas.gateway.util.GatewayConstant.TOKEN_COOKIE;

/**
 * Token, cookie, CORS and error-answer helpers shared by the handlers.
 */
public class SsoUtil {

    /**
     * The token of the cloud-sso-token cookie, else of an "Authorization: Bearer" header; null
     * when neither is sent.
     */
    public static String getToken(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        // The servlet API returns null, not an empty array, when the request carries no cookies.
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // The cookie takes precedence: when both the cookie and the header are sent, the
                // header is never read.
                if (TOKEN_COOKIE.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        String header = request.getHeader(RequestHeaders.OAUTH2_TOKEN);
        if (header != null && header.startsWith(OAUTH2_HEADER_PREFIX)) {
            // Cuts off the prefix and trims the rest, so the prefix followed by extra spaces and
            // "abc" yields "abc".
            return header.substring(OAUTH2_HEADER_PREFIX.length()).trim();
        }
        return null;
    }

    /**
     * Answers the request with the JSON body ErrorHandler writes, e.g. {"code":-403,...}, and
     * ends the handler chain.
     */
    public static void sendError(Request baseRequest, HttpServletResponse response, int code,
            String message) throws IOException {
        Result result = new Result();
        result.setCode(code);
        result.setMessage(message);

        setCORSHeader(baseRequest, response);
        // Marks the Jetty request as handled so that later handlers in the chain leave it alone.
        baseRequest.setHandled(true);
        // The status is always 200 and the failure is carried only in the JSON code, which is why
        // the tests read the code and not the status.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(JsonUtil.toJson(result));
        response.flushBuffer();
    }

    /**
     * Allows the request's Origin when it is one of the comma-separated corsHosts, e.g.
     * "http://app.example.com,https://app.example.com".
     */
    public static void setCORSHeader(HttpServletRequest request, HttpServletResponse response) {
        String origin = request.getHeader("Origin");
        String corsHosts = ConfigManager.getConfig().getCorsHosts();
        // Without an Origin header or configured hosts, no CORS header is added, and a browser
        // will not let a cross-origin page read the answer.
        if (origin == null || corsHosts == null) {
            return;
        }
        for (String host : corsHosts.split(",")) {
            // Only the configured entry is trimmed; the origin is compared as sent, including its
            // scheme and port.
            if (host.trim().equals(origin)) {
                response.setHeader("Access-Control-Allow-Origin", origin);
                response.setHeader("Access-Control-Allow-Credentials", "true");
                response.setHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, PATCH, OPTIONS");
                String headers = request.getHeader("Access-Control-Request-Headers");
                if (headers != null) {
                    // Echoes back the headers the preflight asked for instead of a fixed list, so
                    // any requested header is allowed.
                    response.setHeader("Access-Control-Allow-Headers", headers);
                }
                return;
            }
        }
    }

    public static void removeTokenCookie(HttpServletResponse response) {
        Cookie cookie = new Cookie(TOKEN_COOKIE, "");
        cookie.setPath("/");
        cookie.setDomain(ConfigManager.getConfig().getCloudDomain());
        // A max age of 0 tells the browser to delete the cookie at once.
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }

    /**
     * The first address of X-Forwarded-For, else X-Real-IP, else the peer's address.
     */
    public static String getClientIpAddr(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        // The value "unknown", in any letter case, falls through to the next source.
        if (ip != null && !ip.isEmpty() && !"unknown".equalsIgnoreCase(ip)) {
            // Only the first entry of the list is kept, e.g. "a, b" gives "a".
            return ip.split(",")[0].trim();
        }
        ip = request.getHeader("X-Real-IP");
        if (ip != null && !ip.isEmpty() && !"unknown".equalsIgnoreCase(ip)) {
            return ip;
        }
        return request.getRemoteAddr();
    }

    public static String readFileAsString(String path) throws IOException {
        return FileUtil.readFileAsString(path);
    }
}
