/*
 * Stand-in for the Baidu channel push SDK's com.baidu.yun.channel.model.PushUnicastMessageRequest:
 * a push to one device, named by channel id and user id.
 */
package com.baidu.yun.channel.model;

public class PushUnicastMessageRequest {

    private Integer deviceType;
    private Integer messageType;
    private Long channelId;
    private String userId;
    private String message;

    public Integer getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(Integer deviceType) {
        this.deviceType = deviceType;
    }

    public Integer getMessageType() {
        return messageType;
    }

    public void setMessageType(Integer messageType) {
        this.messageType = messageType;
    }

    public Long getChannelId() {
        return channelId;
    }

    public void setChannelId(Long channelId) {
        this.channelId = channelId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
