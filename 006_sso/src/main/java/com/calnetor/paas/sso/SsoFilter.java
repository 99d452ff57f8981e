/*
 * Servlet filter that copies the identity headers of each HTTP request into SsoContext, passes the
 * request down the chain and then wipes the context whatever the outcome. Code further down the
 * chain can therefore read the caller through SsoContext's getters without reading headers itself.
 */
package com.calnetor.paas.sso;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SsoFilter implements Filter{
	
	private final static Logger logger = LoggerFactory.getLogger(SsoFilter.class);
    
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        String principalName = request.getHeader(SsoConstant.HEADER_PRINCIPAL);
		String sessionKey = request.getHeader(SsoConstant.HEADER_SESSION_KEY);
		String userId = request.getHeader(SsoConstant.HEADER_USER);
		String tenantId = request.getHeader(SsoConstant.HEADER_TENANT);
		
		try {
		    SsoContext.setPrincipalName(principalName);
		    SsoContext.setSessionKey(sessionKey);
			// When a numeric header is absent its slot stays unset, so getUserId or getTenantId
			// returns null. A non-numeric value makes Integer.valueOf throw NumberFormatException
			// before the chain runs, and the finally block still clears whatever was already set.
			if(userId != null)
				SsoContext.setUserId(Integer.valueOf(userId));

			if(tenantId != null)
				SsoContext.setTenantId(Integer.valueOf(tenantId));		
		
			chain.doFilter(request, response);
		} finally {
			// pooled threads must not carry one request's identity into the next
			SsoContext.clearRequestInfo();
		}
	}

	@Override
	public void destroy() {
	}	

}
