/*
 * Pushes a text message to Android devices through the Baidu push channel client. The constructor
 * reads a comma-separated list of app ids from a UTF-8 properties resource. It builds one client
 * and one title per id, kept in static maps keyed by the numeric id. send decodes the JSON params
 * into MobileParams and picks the client by app id. It then pushes one unicast message per
 * receiver, each written as channelId|userId. Any failing receiver ends the loop with a
 * MessageException, so the receivers after it are not sent.
 */
package com.calnetor.paas.message.agent.adapter.impl;

import com.baidu.yun.channel.auth.ChannelKeyPair;
import com.baidu.yun.channel.client.BaiduChannelClient;
import com.baidu.yun.channel.exception.ChannelClientException;
import com.baidu.yun.channel.exception.ChannelServerException;
import com.baidu.yun.channel.model.PushUnicastMessageRequest;
import com.baidu.yun.core.log.YunLogEvent;
import com.baidu.yun.core.log.YunLogHandler;
import com.calnetor.paas.message.agent.adapter.Adapter;
import com.calnetor.paas.message.agent.exception.MessageException;
import com.calnetor.paas.utility.JsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaiduAdapter implements Adapter {

    private Logger logger = LoggerFactory.getLogger(BaiduAdapter.class);

    /**
     * These maps are static, so a second construction adds to or overwrites the same entries
     * instead of keeping its own set.
     */
    private static final Map<Long, BaiduChannelClient> clients = new HashMap<Long, BaiduChannelClient>();
    private static final Map<Long, String> titles = new HashMap<Long, String>();

    public BaiduAdapter() throws IOException {
        Properties properties = new Properties();
        InputStream inputStream = getClass().getResourceAsStream("/adapter/android.properties");
        properties.load(new InputStreamReader(inputStream, "UTF-8"));
        inputStream.close();

        // Each id must parse as a long, or Long.valueOf throws out of the constructor. For
        // example, android.app=1 makes it read android.app.1.api_key, android.app.1.secret_key and
        // android.app.1.title.
        for(String appId : properties.getProperty(PropertieKeys.APP).split(",")) {
            String apiKey = properties.getProperty(String.format("%s.%s.%s", PropertieKeys.APP, appId, PropertieKeys.API_KEY));
            String secretKey = properties.getProperty(String.format("%s.%s.%s", PropertieKeys.APP, appId, PropertieKeys.SECRET_KEY));
            ChannelKeyPair pair = new ChannelKeyPair(apiKey, secretKey);
            BaiduChannelClient channelClient = new BaiduChannelClient(pair);
            clients.put(Long.valueOf(appId), channelClient);
            titles.put(Long.valueOf(appId), properties.getProperty(String.format("%s.%s.%s", PropertieKeys.APP, appId, PropertieKeys.TITLE)));
        }
    }

    @Override
    public void send(String receivers, String params, String content, int contentType) throws MessageException {
        MobileParams mobileParams = null;
        try {
            mobileParams = JsonUtil.toObject(params, MobileParams.class);
        } catch (IOException e) {
            logger.error("Failed to serialize {}", params, e);
            throw new MessageException("System Error.");
        }

        // An app id that is absent from the properties gives a null client here.
        BaiduChannelClient channelClient = clients.get(mobileParams.getAppId());
        if(channelClient == null) {
            throw new MessageException("Application is not configured");
        }
        // Every call installs a fresh handler on the shared client, which routes the client's log
        // events to debug.
        channelClient.setChannelLogHandler(new YunLogHandler() {
            @Override
            public void onHandle(YunLogEvent event) {
                logger.debug(event.getMessage());
            }
        });

        for(String receiver : receivers.split(",")) {
            try {
                PushUnicastMessageRequest request = new PushUnicastMessageRequest();
                request.setDeviceType(3);
                request.setMessageType(1);
                // A receiver such as 123|abc yields channel id 123 and user id abc. Any other part
                // count is rejected, including 123| because split drops the trailing empty part.
                // That MessageException is not caught by the handlers below.
                String[] parts = receiver.split("\\|");
                if(parts.length != 2) {
                    throw new MessageException("Invalid token.");
                }
                long channelId = Long.parseLong(parts[0]);
                String userId = parts[1];
                request.setChannelId(channelId);
                request.setUserId(userId);
                // The pushed body is JSON holding the configured app title, the content as
                // description and the caller's custom fields.
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("title", titles.get(mobileParams.getAppId()));
                map.put("description", content);
                map.put("custom_content", mobileParams.getCustomFields());
                request.setMessage(JsonUtil.toJson(map));
                channelClient.pushUnicastMessage(request);
            } catch (ChannelClientException | IOException e){
                logger.error("System error.", e);
                throw new MessageException("System error.");
            } catch (ChannelServerException e) {
                String message = String.format("request_id: %d, error_code: %d, error_message: %s", e.getRequestId(), e.getErrorCode(), e.getErrorMsg());
                logger.error(message, e);
                throw new MessageException(message);
            } catch (NumberFormatException e) {
                logger.error("Invalid token.", e);
                throw new MessageException(e.getMessage());
            }
        }
    }

    interface PropertieKeys {
        String APP = "android.app";
        String API_KEY = "api_key";
        String SECRET_KEY = "secret_key";
        String TITLE = "title";
    }
}
