/*
 * Stand-in for the Baidu channel push SDK's com.baidu.yun.core.log.YunLogEvent: one log line the
 * client hands to its log handler.
 */
package com.baidu.yun.core.log;

public class YunLogEvent {

    private final String message;

    public YunLogEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
