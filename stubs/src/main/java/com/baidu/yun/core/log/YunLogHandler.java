/*
 * Stand-in for the Baidu channel push SDK's com.baidu.yun.core.log.YunLogHandler: receives the
 * client's log events.
 */
package com.baidu.yun.core.log;

public interface YunLogHandler {

    void onHandle(YunLogEvent event);
}
