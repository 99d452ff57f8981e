/*
 * Provides one shared Jetty HttpClient for blocking GET calls. afterPropertiesSet builds and
 * starts the client from ConfigManager's Config, so the Config must be set before this bean
 * initializes. preDestroy stops the client when the context closes.
 */
package com.calnetor.paas.gateway.util;

import javax.annotation.PreDestroy;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class HttpUtil implements InitializingBean {

    private static final Logger logger = LoggerFactory.getLogger(HttpUtil.class);

    private static HttpClient client;

    public static byte[] get(String url) throws Exception {

        // Blocks until the whole response body has been buffered.
        ContentResponse response = client.GET(url);
        if (response.getStatus() == 200) {
            return response.getContent();
        } else {
            // Any status other than 200 is logged and turned into a generic Exception, so the
            // caller never receives that body.
            logger.error("response code not 200 when calling {}", url);
            throw new Exception("Fail execution");
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {

        //default for gateway.timeout is second
        long timeout = ConfigManager.getConfig().getTimeout() * 1000L;

        int maxThreads = ConfigManager.getConfig().getThreadPool();
        client = new HttpClient();
        client.setConnectTimeout(timeout);
        client.setStopTimeout(timeout);
        client.setIdleTimeout(timeout);

        // The client runs on this pool of gateway.threadpool threads.
        QueuedThreadPool qtp = new QueuedThreadPool(maxThreads);
        qtp.setName("api");
        client.setExecutor(qtp);
        client.start();
    }

    @PreDestroy
    public void preDestroy() {

        if (client != null) {
            try {
                // Errors while stopping at shutdown are swallowed.
                client.stop();
            } catch (Exception e) {
                // skip
            }
        }

    }

}
