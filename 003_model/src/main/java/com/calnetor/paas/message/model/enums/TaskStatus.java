/*
 * Integer status codes for a whole task, numbered from 1, unlike the sub-task codes that start at
 * 0.
 */
package com.calnetor.paas.message.model.enums;

public interface TaskStatus {
    final static int SENDING = 1;
    final static int SENT = 2;
    final static int FAIL = 3;
    final static int PARTIALLY_FAIL = 4;
}
