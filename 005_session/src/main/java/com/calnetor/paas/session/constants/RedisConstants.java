/*
 * Redis key separator, and the session map field that is not stored.
 */
package com.calnetor.paas.session.constants;

public interface RedisConstants {
	public static final String SEPERATOR=".";
	public static final String SESSION_KEYS = "sessionKeys";
	
}
