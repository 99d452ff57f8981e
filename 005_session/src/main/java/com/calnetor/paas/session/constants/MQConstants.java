/*
 * Queue name and action strings used in the session messages on the message broker.
 */
package com.calnetor.paas.session.constants;

public interface MQConstants {
	public static final String QUEUE_NAME="session_queue";
	public static final String LOGOUT_ACTION="logout";
	public static final String UPDATE_ACTION="update";
}
