/*
 * Sends Apple push notifications for the configured apps. The constructor loads ios.properties and
 * reads the base URL of the badge endpoint. It also builds a pooled APNS service per
 * comma-separated app id, from per-app certificate path, password and production keys. send
 * decodes the JSON params into MobileParams and builds one alert payload with the content, the
 * default sound and any custom fields. For each receiver it then sets a badge, checks the payload
 * size and pushes an enhanced notification. The same payload builder is reused for every receiver,
 * with only its badge changed.
 */
package com.calnetor.paas.message.agent.adapter.impl;

import com.calnetor.paas.message.agent.adapter.Adapter;
import com.calnetor.paas.message.agent.exception.MessageException;
import com.calnetor.paas.utility.JsonUtil;
import com.github.kevinsawicki.http.HttpRequest;
import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsService;
import com.notnoop.apns.EnhancedApnsNotification;
import com.notnoop.apns.PayloadBuilder;
import com.notnoop.apns.ReconnectPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOSPushAdapter implements Adapter {
    private static final Logger logger = LoggerFactory.getLogger(IOSPushAdapter.class);
    private String mobileMasterBaseUrl;
    /**
     * Formatted with base URL, token and app id, so base B, token t and app 5 give
     * B/tokens/t/app/5/badge_increase.
     */
    private static final String BADGE_INCREASE_URL = "%s/tokens/%s/app/%d/badge_increase";

    public IOSPushAdapter() throws IOException {
        Properties properties = new Properties();
        try (InputStream inputStream = getClass().getResourceAsStream("/adapter/ios.properties")) {
            properties.load(new InputStreamReader(inputStream, "UTF-8"));
        }
        mobileMasterBaseUrl = properties.getProperty(PropertiesKey.MOBILE_MASTER_ENDPOINT);

        for (String appId : properties.getProperty(PropertiesKey.APP).split(",")) {
            String certPath = properties.getProperty(String.format("%s.%s.%s", PropertiesKey.APP, appId, PropertiesKey.CERT_PATH_SUFFIX));
            String certPassword = properties.getProperty(String.format("%s.%s.%s", PropertiesKey.APP, appId, PropertiesKey.CERT_PASSWORD_SUFFIX));
            String certProduction = properties.getProperty(String.format("%s.%s.%s", PropertiesKey.APP, appId, PropertiesKey.CERT_PRODUDCTION_SUFFIX));
            // Any value other than true, ignoring case, selects the sandbox destination, and a
            // missing key counts as such a value.
            boolean certProdctionBoolean = Boolean.parseBoolean(certProduction);
            ApnsService service = APNS.newService()
                    .withCert(certPath, certPassword).withAppleDestination(certProdctionBoolean)
                    .withReconnectPolicy(ReconnectPolicy.Provided.EVERY_HALF_HOUR).asPool(10).build();
            services.put(Long.valueOf(appId), service);
        }
    }

    /**
     * This map is static and filled by the constructor, so every instance shares it. It is
     * declared after the constructor but is still initialized before any constructor runs.
     */
    private static final Map<Long, ApnsService> services = new HashMap<Long, ApnsService>();

    @Override
    public void send(String receivers, String params, String content, int contentType) throws MessageException {
        MobileParams mobileParams = null;
        try {
            mobileParams = JsonUtil.toObject(params, MobileParams.class);
        } catch (IOException e) {
            logger.error("Failed to serialize {}", params, e);
            throw new MessageException("System Error.");
        }

        PayloadBuilder payloadBuilder = APNS.newPayload().alertBody(content).sound("default");

        if(mobileParams.getCustomFields() != null) {
            payloadBuilder.customFields(mobileParams.getCustomFields());
        }

        ApnsService service = services.get(mobileParams.getAppId());
        if(service == null) {
            throw new MessageException("Application is not configured");
        }

        for(String receiver : receivers.split(",")) {
            // A receiver is a token, optionally followed by |count. With a count the badge is
            // count plus one, so abc|4 gives 5, and the badge endpoint gets a PUT whose status is
            // not checked. Without a count the badge is 1. A non-numeric count throws
            // NumberFormatException, which is not wrapped in MessageException.
            String[] parts = receiver.split("\\|");
            String token = parts[0];
            int badge = 1;
            if(parts.length == 2) {
                badge = Integer.parseInt(parts[1]) + 1;
                String url = String.format(BADGE_INCREASE_URL, mobileMasterBaseUrl, token, mobileParams.getAppId());
                HttpRequest.put(url).code();
            }

            payloadBuilder.badge(badge);
            String payload = payloadBuilder.build();
            try {
                // A payload over 256 UTF-8 bytes stops the whole send with MessageException, and
                // this check runs after that receiver's badge PUT.
                if (payload.getBytes("UTF-8").length > 256) {
                    throw new MessageException("Payload is to large.");
                }
            } catch (UnsupportedEncodingException e) {
                logger.error("Unexpected error.", e);
            }
            try {
                // Each notification gets a new incrementing identifier and an expiry of
                // Integer.MAX_VALUE, and the identifier is logged after the push.
                EnhancedApnsNotification notification = new EnhancedApnsNotification(EnhancedApnsNotification.INCREMENT_ID(), Integer.MAX_VALUE, token, payload);
                service.push(notification);
                logger.info(String.valueOf(notification.getIdentifier()));
            } catch (Exception ex) {
                logger.error("Unexpected error.", ex);
                throw new MessageException(ex.getMessage());
            }

        }
    }

    interface PropertiesKey {
        String APP = "ios.app";
        String CERT_PATH_SUFFIX = "cert.path";
        String CERT_PASSWORD_SUFFIX = "cert.password";
        String CERT_PRODUDCTION_SUFFIX = "cert.production";
        String MOBILE_MASTER_ENDPOINT = "ios.endpoints.mobilemaster";
    }
}
