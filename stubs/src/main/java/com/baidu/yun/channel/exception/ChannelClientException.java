/*
 * Stand-in for the Baidu channel push SDK's com.baidu.yun.channel.exception.ChannelClientException:
 * a push refused on the client side before it is sent.
 */
package com.baidu.yun.channel.exception;

public class ChannelClientException extends Exception {

    public ChannelClientException(String message) {
        super(message);
    }
}
