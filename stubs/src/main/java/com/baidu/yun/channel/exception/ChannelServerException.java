/*
 * Stand-in for the Baidu channel push SDK's com.baidu.yun.channel.exception.ChannelServerException:
 * a push refused by the channel server, with its request id and error code.
 */
package com.baidu.yun.channel.exception;

public class ChannelServerException extends Exception {

    private final long requestId;
    private final int errorCode;
    private final String errorMsg;

    public ChannelServerException(long requestId, int errorCode, String errorMsg) {
        super(String.format("request_id: %d, error_code: %d, error_message: %s", requestId, errorCode, errorMsg));
        this.requestId = requestId;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public long getRequestId() {
        return requestId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
