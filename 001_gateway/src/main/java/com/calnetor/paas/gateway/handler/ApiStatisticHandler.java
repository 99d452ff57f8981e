/*
 * Counts API calls per principal: for API apps it increments, in the STATISTIC Redis database, a
 * hash field named by the API id under the principal's key.
 */
package com.calnetor.paas.gateway.handler;

import com.calnetor.paas.gateway.util.ConfigManager;
import com.calnetor.paas.gateway.util.DbUtil;
import com.calnetor.paas.gateway.util.GatewayConstant.Attributes;
import com.calnetor.paas.gateway.util.GatewayConstant.Headers;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class ApiStatisticHandler extends AbstractHandler {

  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException {
    String app = (String) request.getAttribute(Attributes.APP_KEY);
    if (!ConfigManager.isApi(app)) {
      return;
    }

    // Set by ApiAuthorizationHandler on an authorized call, so this handler relies on running
    // after it in the chain.
    String appId = (String) request.getAttribute(Attributes.API_ID);

    String principalName = (String) request.getAttribute(Headers.PRINCIPAL_NAME);
    DbUtil.hincr(DbUtil.RedisDb.STATISTIC, principalName, appId);

  }

}
