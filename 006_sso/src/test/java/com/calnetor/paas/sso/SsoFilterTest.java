/*
 * Checks that SsoFilter fills SsoContext from the gateway headers for as long as the chain runs
 * and empties it afterwards, including when the chain throws, and that missing or -1 ids count as
 * anonymous. Requests are dynamic proxies that answer only getHeader; each chain is a lambda that
 * records or asserts what SsoContext holds while it runs.
 */
package com.calnetor.paas.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class SsoFilterTest {

    /**
     * getHeader returns the map's value, or null for an absent header; the handler returns null
     * for any other method, so the filter is exercised only through header reads.
     */
    private static HttpServletRequest request(Map<String, String> headers) {
        return (HttpServletRequest) Proxy.newProxyInstance(SsoFilterTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getHeader".equals(method.getName()) ? headers.get(args[0]) : null);
    }

    /**
     * All four getters must give null once doFilter has returned.
     */
    private static void assertCleared() {
        assertNull(SsoContext.getPrincipalName());
        assertNull(SsoContext.getSessionKey());
        assertNull(SsoContext.getUserId());
        assertNull(SsoContext.getTenantId());
    }

    @Test
    public void gatewayHeadersFillTheContextForTheRequestOnly() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put(SsoConstant.HEADER_PRINCIPAL, "alice@example.org");
        headers.put(SsoConstant.HEADER_SESSION_KEY, "token-1");
        headers.put(SsoConstant.HEADER_USER, "12");
        headers.put(SsoConstant.HEADER_TENANT, "3");
        StringBuilder seen = new StringBuilder();
        FilterChain chain = (req, res) -> seen.append(SsoContext.getPrincipalName()).append(' ')
                .append(SsoContext.getSessionKey()).append(' ').append(SsoContext.getUserId())
                .append(' ').append(SsoContext.getTenantId());

        // The response is null because the chain here never touches it.
        new SsoFilter().doFilter(request(headers), null, chain);

        // Inside the chain the context holds the header values, with userId 12 and tenantId 3.
        assertEquals("alice@example.org token-1 12 3", seen.toString());
        assertCleared();
    }

    @Test
    public void anonymousVisitAndAFailingChainStillClear() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put(SsoConstant.HEADER_USER, "-1");
        headers.put(SsoConstant.HEADER_TENANT, "-1");
        FilterChain chain = (req, res) -> {
            assertTrue(SsoContext.isAnonymous());
            throw new ServletException("app failed");
        };
        // The exception from the chain reaches the caller, and assertCleared after it shows the
        // context was emptied anyway.
        assertThrows(ServletException.class, () -> new SsoFilter().doFilter(request(headers), null, chain));
        assertCleared();
    }

    @Test
    public void requestWithoutIdHeadersIsAnonymous() throws Exception {
        StringBuilder seen = new StringBuilder();
        // A request with no headers at all also reads as anonymous inside the chain.
        new SsoFilter().doFilter(request(new HashMap<>()), null, (req, res) -> seen.append(SsoContext.isAnonymous()));
        assertEquals("true", seen.toString());
    }
}
