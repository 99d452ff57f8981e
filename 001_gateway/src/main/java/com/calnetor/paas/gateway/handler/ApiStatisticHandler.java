package com.calnetor.paas.gateway.handler;

import com.calnetor.paas.gateway.util.ConfigManager;
import com.calnetor.paas.gateway.util.DbUtil;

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
    String app = (String) request.getAttribute("calnetor.appKey");
    if (!ConfigManager.isApi(app)) {
      return;
    }

    String appId = (String) request.getAttribute("calnetor.api");

    String principalName = (String) request.getAttribute("CalnetorPrincipalName");
    DbUtil.hincr(DbUtil.RedisDb.STATISTIC, principalName, appId.toString());

  }

}
