/*
 * A thread that listens on the "refresh_app" fanout exchange and rebuilds ConfigManager's app
 * table for every message it receives. The constructor reads the MQ settings from Config, so the
 * Config must be set before it runs. start() runs consume on the new thread.
 */
package com.calnetor.paas.gateway.util;

import com.calnetor.paas.utility.exceptions.MissingParameterException;
import com.calnetor.paas.utility.mq.Callback;
import com.calnetor.paas.utility.mq.MQUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RefreshAppConsumer provides services to consume app refresh request from mq
 *
 */
public class RefreshAppConsumer extends Thread {

	private static final Logger logger = LoggerFactory.getLogger(RefreshAppConsumer.class);

	private MQUtil mqUtil;

	public RefreshAppConsumer() {

		Map<String, String> params = new HashMap<String, String>();
		params.put("host", ConfigManager.getConfig().getMqHost());
		params.put("port", ConfigManager.getConfig().getMqPort());
		params.put("username", ConfigManager.getConfig().getMqUsername());
		params.put("password", ConfigManager.getConfig().getMqPassword());
		params.put("vhost", ConfigManager.getConfig().getMqVHost());

		try {
			this.mqUtil = new MQUtil(params);
		} catch (MissingParameterException e) {
			logger.error(e.getMessage());
			// A missing MQ setting ends the whole JVM, not only this thread.
			System.exit(1);
		}

	}

	@Override
	public void run() {
		consume();
	}

	public void consume() {

		Callback callback = new Callback() {

			// The message text is ignored; any message triggers a full reload from Redis.
			@Override
			public void callback(String message) {

				//force to refresh apps config by cleaning old app instances
				//and reloading them from db
				ConfigManager.refreshApps();

			}
		};

		// A fanout exchange delivers each message to every queue bound to it, so each bound
		// consumer reloads its apps.
		mqUtil.consumeForExchange("refresh_app", "fanout", callback, true);
	}

}
