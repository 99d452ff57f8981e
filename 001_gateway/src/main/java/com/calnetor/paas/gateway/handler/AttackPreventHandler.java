package com.calnetor.paas.gateway.handler;

import com.calnetor.paas.gateway.constant.StatusCode;
import com.calnetor.paas.gateway.util.DbUtil;
import com.calnetor.paas.gateway.util.SsoUtil;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class AttackPreventHandler extends AbstractHandler {

  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException {
    String token = (String) request.getAttribute("calnetor.token");

    if (token != null) {
      String blackListKey = "blacklist.ip." + token;
      String blackListed = DbUtil.get(blackListKey);
      if ("1".equals(blackListed)) {
        SsoUtil.sendError(baseRequest, response, StatusCode.FORBIDDEN, "Need privilege");
        return;
      }

      // count requests per token in 10-second buckets; too many blacklists the token for 10 minutes
      int now = (int) (new Date().getTime() / 1000);
      int timestamp = now - (now % 10);
      String key = token + "." + timestamp;
      long count = DbUtil.incr(key);
      DbUtil.expire(key, 10);
      if (count > 1000) {
        DbUtil.set(blackListKey, "1");
        DbUtil.expire(blackListKey, 600);
      }
    }
  }
}
