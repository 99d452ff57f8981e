/*
 * Runs a background thread that listens for session broadcasts and deletes logged-out tokens from
 * the session store. The constructor builds an MQ helper from the configured host, port,
 * credentials and virtual host, and ends the process if a parameter is missing. run then registers
 * a callback on the session exchange with type fanout. Each message is parsed from JSON. Only
 * messages whose action equals the logout action remove the token carried in the message data.
 */
package com.calnetor.paas.session.mq;

import com.calnetor.paas.model.session.Message;
import com.calnetor.paas.session.constants.MQConstants;
import com.calnetor.paas.session.service.SessionService;
import com.calnetor.paas.session.utils.ConfigManager;
import com.calnetor.paas.session.utils.JsonUtil;
import com.calnetor.paas.utility.exceptions.MissingParameterException;
import com.calnetor.paas.utility.mq.Callback;
import com.calnetor.paas.utility.mq.MQUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoutConsumer extends Thread {
	private static final Logger logger = LoggerFactory.getLogger(LogoutConsumer.class);
	private MQUtil mqUtil;

	public LogoutConsumer() {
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
	
	@Override
	public void run(){
		startConsumer();
	}

	private class LogoutCallback implements Callback {
		@Override
		public void callback(String msg) {
			Message message = null;
			try {
				message = JsonUtil.toObject(msg, Message.class);
				//TODO if session not found in current node, simply ignored (as logged out)?  or check in db?
				if (MQConstants.LOGOUT_ACTION.equals(message.getAction()))
					SessionService.removeSessionCache(message.getData());
			} catch (IOException e) {
				// A malformed message is logged and dropped, so the consumer keeps running.
				logger.info(e.getMessage());
			}
		}
	}

	private void startConsumer(){
		mqUtil.consumeForExchange(MQConstants.QUEUE_NAME, "fanout", new LogoutCallback(), true);
	}

}
