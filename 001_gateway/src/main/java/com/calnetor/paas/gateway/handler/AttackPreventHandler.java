/*
 * Rate-limits requests per session token with counters kept through DbUtil. A token whose
 * blacklist key holds "1" gets StatusCode.FORBIDDEN. Otherwise the request bumps the counter for
 * the current time bucket, and going past PREVENT_COUNT flags the token with BLACKLIST_IP_EXPIRE
 * as the flag's expiry. Requests without a token are neither checked nor counted.
 */
package com.calnetor.paas.gateway.handler;

import com.calnetor.paas.gateway.constant.StatusCode;
import com.calnetor.paas.gateway.util.DbUtil;
import com.calnetor.paas.gateway.util.GatewayConstant.Attributes;
import com.calnetor.paas.gateway.util.GatewayConstant.ErrorMessages;
import com.calnetor.paas.gateway.util.SsoUtil;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

import static com.calnetor.paas.gateway.util.GatewayConstant.BLACKLIST_IP_EXPIRE;
import static com.calnetor.paas.gateway.util.GatewayConstant.BLACKLIST_IP_KEY;
import static com.calnetor.paas.gateway.util.GatewayConstant.PREVENT_COUNT;
import static com.calnetor.paas.gateway.util.GatewayConstant.PREVENT_TIMEOUT;
import static com.calnetor.paas.gateway.util.GatewayConstant.SEPERATOR;

public class AttackPreventHandler extends AbstractHandler {

  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException {
    String token = (String) request.getAttribute(Attributes.TOKEN);

    if (token != null) {
      String blackListKey = BLACKLIST_IP_KEY + SEPERATOR + token;
      String blackListed = DbUtil.get(blackListKey);
      if ("1".equals(blackListed)) {
        SsoUtil.sendError(baseRequest, response, StatusCode.FORBIDDEN, ErrorMessages.NEED_PRIVILEGE);
        return;
      }

      // count requests per token in 10-second buckets; too many blacklists the token for 10 minutes
      int now = (int) (new Date().getTime() / 1000);
      // Floors the epoch second to the start of its bucket: with a timeout of 10, 1234567 maps to
      // 1234560, so all requests in that window share one key.
      int timestamp = now - (now % PREVENT_TIMEOUT);
      String key = token + SEPERATOR + timestamp;
      long count = DbUtil.incr(key);
      // Each hit resets the key's expiry to PREVENT_TIMEOUT, so a bucket key is dropped at most
      // that long after its last request.
      DbUtil.expire(key, PREVENT_TIMEOUT);
      // The request that crosses the limit still passes; blocking starts with the next one,
      // through the blacklist check above.
      if (count > PREVENT_COUNT) {
        DbUtil.set(blackListKey, "1");
        DbUtil.expire(blackListKey, BLACKLIST_IP_EXPIRE);
      }
    }
  }
}
