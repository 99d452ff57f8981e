/*
 * Publishes logout notices on the same fanout exchange that LogoutConsumer listens to. The MQ
 * helper is built once in a static block from the same configuration keys the consumer uses. A
 * missing parameter ends the process, so just loading this class needs valid MQ settings.
 */
package com.calnetor.paas.session.mq;

import com.calnetor.paas.model.session.Message;
import com.calnetor.paas.session.constants.MQConstants;
import com.calnetor.paas.session.utils.ConfigManager;
import com.calnetor.paas.session.utils.JsonUtil;
import com.calnetor.paas.utility.exceptions.MissingParameterException;
import com.calnetor.paas.utility.mq.MQUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Publisher {
	private static final Logger logger = LoggerFactory.getLogger(Publisher.class);
	private static MQUtil mqUtil = null;
	
	static {
		Map<String, String> params = new HashMap<>();
		params.put("host", ConfigManager.get(ConfigManager.MQ_HOST));
		params.put("port", ConfigManager.get(ConfigManager.MQ_PORT));
		params.put("username", ConfigManager.get(ConfigManager.MQ_USERNAME));
		params.put("password", ConfigManager.get(ConfigManager.MQ_PASSWORD));
		params.put("vhost", ConfigManager.get(ConfigManager.MQ_VHOST));
		try {
			mqUtil = new MQUtil(params);
		} catch (MissingParameterException e) {
			logger.error(e.getMessage());
			System.exit(1);
		}
	}
	
	/**
	 * Wraps the token as the data of a logout-action message and sends it as JSON. A publish
	 * failure is only logged, so callers never see an error.
	 */
	public static void broadcastLogout(String token)
	{
		Message message = new Message();
		message.setAction(MQConstants.LOGOUT_ACTION);
		message.setData(token);
		try {
			mqUtil.publishToExchange(MQConstants.QUEUE_NAME, "fanout", JsonUtil.toJson(message));
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
	}
}
