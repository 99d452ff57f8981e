/*
 * Integer status codes a sub-task can hold, numbered 0 to 3 from pending to fail.
 */
package com.calnetor.paas.message.model.enums;

public interface SubTaskStatus {
    public final static int PENDING = 0;
    public final static int PROCESSING = 1;
    public final static int SUCCESS = 2;
    public final static int FAIL = 3;


}
