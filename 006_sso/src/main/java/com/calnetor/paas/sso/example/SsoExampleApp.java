/*
 * A small web app behind the gateway: SsoFilter in front of a servlet that answers what SsoContext
 * holds for the request. Its port comes from sso-example.properties.
 */
package com.calnetor.paas.sso.example;

import com.calnetor.paas.sso.SsoContext;
import com.calnetor.paas.sso.SsoFilter;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class SsoExampleApp {

    /**
     * Writes back the method, URI and the four SsoContext values as plain text, so a request
     * through the gateway shows what SsoFilter put in the context.
     */
    public static class ContextServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.setContentType("text/plain;charset=utf-8");
            response.getWriter().println(request.getMethod() + " " + request.getRequestURI()
                    + "\nprincipalName=" + SsoContext.getPrincipalName()
                    + "\nsessionKey=" + SsoContext.getSessionKey()
                    + "\nuserId=" + SsoContext.getUserId()
                    + "\ntenantId=" + SsoContext.getTenantId());
        }
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        // The settings file is read from the root of the classpath.
        try (InputStream in = SsoExampleApp.class.getResourceAsStream("/sso-example.properties")) {
            settings.load(in);
        }
        // The port property is parsed as an int and the server listens on it.
        Server server = new Server(Integer.parseInt(settings.getProperty("port")));
        ServletContextHandler context = new ServletContextHandler();
        // The filter is mapped to every path for REQUEST dispatches only, so it wraps each
        // incoming request before the servlet runs.
        context.addFilter(SsoFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new ContextServlet()), "/*");
        server.setHandler(context);
        server.start();
        // join blocks main until the server stops.
        server.join();
    }
}
