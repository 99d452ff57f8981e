/*
 * Stand-in for the Baidu channel push SDK's com.baidu.yun.channel.auth.ChannelKeyPair (the SDK is
 * not served by Maven Central): the api key and secret key an app pushes with.
 */
package com.baidu.yun.channel.auth;

public class ChannelKeyPair {

    private final String apiKey;
    private final String secretKey;

    public ChannelKeyPair(String apiKey, String secretKey) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
