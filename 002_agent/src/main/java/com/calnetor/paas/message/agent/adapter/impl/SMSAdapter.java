/*
 * Sends a plain-text SMS by posting a URL-encoded form to a configured HTTP endpoint, carrying the
 * account credentials, the mobile numbers and the content. The endpoint, username and password
 * come through setters and must be set before send. The response body is read as a numeric code.
 * Zero or above means accepted, and a negative code maps to a known error text. A non-numeric body
 * becomes the error message itself.
 */
package com.calnetor.paas.message.agent.adapter.impl;

import com.calnetor.paas.message.agent.adapter.Adapter;
import com.calnetor.paas.message.agent.exception.MessageException;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class SMSAdapter implements Adapter {
	private String endpoint;
	private String username;
	private String password;
	/**
	 * Maps the gateway's response codes, held as strings, to error texts. The entry for 0 is never
	 * looked up, because codes of zero or above return early.
	 */
	private static final Map<String, String> ERROR_MESSAGES = new HashMap<String, String>();

	static {
		ERROR_MESSAGES.put("0", "提交成功");
		ERROR_MESSAGES.put("-1", "账号未注册");
		ERROR_MESSAGES.put("-2", "其他错误");
		ERROR_MESSAGES.put("-3", "帐号或密码错误");
		ERROR_MESSAGES.put("-4", "一次提交信息不能超过10000个手机号码，号码逗号隔开");
		ERROR_MESSAGES.put("-5", "余额不足，请先充值");
		ERROR_MESSAGES.put("-6", "定时发送时间不是有效的时间格式");
		ERROR_MESSAGES.put("-8", "发送内容需在3到250字之间");
		ERROR_MESSAGES.put("-9", "发送号码为空");
	}

	@Override
	public void send(String receiver, String title, String content, int contentType) throws MessageException {
		// Only content type 0 is accepted.
		if(contentType != 0) {
			throw new MessageException("短信内容只能为纯文本");
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("CorpID", username);
		params.put("Pwd", password);
		params.put("Mobile", receiver);
		params.put("Content", content);
		params.put("Cell", "");
		params.put("SendTime", "");

		StringBuffer paramsString = new StringBuffer();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			paramsString.append(encodeFormValue(entry.getKey()));
			paramsString.append("=");
			paramsString.append(encodeFormValue(entry.getValue()));
			paramsString.append("&");
		}
		// Drops the trailing &. The map always holds six entries, so the buffer is never empty,
		// and the field order follows HashMap iteration.
		paramsString.setLength(paramsString.length() - 1);
		HttpRequest request = HttpRequest.post(endpoint).send(paramsString.toString().getBytes(Charset.forName("UTF-8")));

		String body = request.body();
		try {
			long code = Long.parseLong(body);
			if(code >= 0) {
				return;
			}
			// The lookup uses the raw body, so a body like -07 parses as a number but finds no
			// entry and falls back to the unknown-error text.
			String errorMessage = ERROR_MESSAGES.get(body);
			if(errorMessage == null) {
				errorMessage = "未知错误";
			}

			throw new MessageException(errorMessage);
		} catch (NumberFormatException e) {
			throw new MessageException(body);
		}
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	private static String encodeFormValue(String value) {
		try {
			// A null value is encoded as the text null, because String.valueOf receives it as an
			// Object.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}


}
