/*
 * Stand-in for the Baidu channel push SDK's com.baidu.yun.channel.client.BaiduChannelClient (the
 * SDK is not served by Maven Central and its push servers can't be reached here). A push is checked
 * the way the channel server checks it and, when accepted, handed to the log handler instead of a
 * phone.
 */
package com.baidu.yun.channel.client;

import com.baidu.yun.channel.auth.ChannelKeyPair;
import com.baidu.yun.channel.exception.ChannelClientException;
import com.baidu.yun.channel.exception.ChannelServerException;
import com.baidu.yun.channel.model.PushUnicastMessageRequest;
import com.baidu.yun.core.log.YunLogEvent;
import com.baidu.yun.core.log.YunLogHandler;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaiduChannelClient {

    private static final Logger logger = LoggerFactory.getLogger(BaiduChannelClient.class);

    /** The server's code for a request whose parameters are not valid. */
    private static final int PARAMS_NOT_VALID = 30602;

    private static final AtomicLong requestIds = new AtomicLong();

    private final ChannelKeyPair pair;
    private YunLogHandler logHandler;

    public BaiduChannelClient(ChannelKeyPair pair) {
        this.pair = pair;
    }

    public void setChannelLogHandler(YunLogHandler logHandler) {
        this.logHandler = logHandler;
    }

    public void pushUnicastMessage(PushUnicastMessageRequest request) throws ChannelClientException, ChannelServerException {
        if (isBlank(pair.getApiKey()) || isBlank(pair.getSecretKey())) {
            throw new ChannelClientException("api key and secret key are required");
        }
        if (request.getChannelId() == null || request.getUserId() == null || request.getMessage() == null) {
            throw new ChannelClientException("channel_id, user_id and messages are required");
        }
        long requestId = requestIds.incrementAndGet();
        String message = request.getMessage().trim();
        if (request.getChannelId() <= 0 || isBlank(request.getUserId())) {
            throw new ChannelServerException(requestId, PARAMS_NOT_VALID, "Request Params Not Valid: channel_id or user_id");
        }
        // Messages of type 1 are notifications, a JSON object.
        if (Integer.valueOf(1).equals(request.getMessageType()) && !(message.startsWith("{") && message.endsWith("}"))) {
            throw new ChannelServerException(requestId, PARAMS_NOT_VALID, "Request Params Not Valid: messages");
        }
        String line = String.format("request_id: %d, api_key: %s, pushed to channel %d user %s: %s",
                requestId, pair.getApiKey(), request.getChannelId(), request.getUserId(), message);
        logger.info(line);
        if (logHandler != null) {
            logHandler.onHandle(new YunLogEvent(line));
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
