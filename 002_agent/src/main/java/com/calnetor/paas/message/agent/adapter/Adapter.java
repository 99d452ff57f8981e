/*
 * Common contract through which each channel adapter sends a message, signalling failure with
 * MessageException.
 */
package com.calnetor.paas.message.agent.adapter;

import com.calnetor.paas.message.agent.exception.MessageException;

public interface Adapter {
	/*
	 * 发送消息
	 */
	public void send(String to, String title, String content, int contentType) throws MessageException;
}
