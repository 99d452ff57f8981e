/*
 * Holds one proxied app's settings as plain fields with no logic of their own: the backend host
 * requests are sent to, two behaviour flags and two path-pattern collections that other code
 * reads.
 */
package com.calnetor.paas.gateway.model;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * An app behind the gateway, as AppService writes it to redis; Dozer reads "1"/"0" as the flags.
 */
public class AppInfo {
    private String appName;
    private String appHost;
    private boolean wrapRemoteError;
    private boolean seperated;
    /**
     * In the tests each app is created with "/public/.*", and paths under it are served to
     * visitors who have not logged in.
     */
    private List<Pattern> ignorePattern;
    /**
     * Maps a path pattern to a count; the tests give "/quota/.*" the value 2, and the third such
     * request in a day is refused with -402.
     */
    private Map<Pattern, Integer> throttling;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppHost() {
        return appHost;
    }

    public void setAppHost(String appHost) {
        this.appHost = appHost;
    }

    public boolean isWrapRemoteError() {
        return wrapRemoteError;
    }

    public void setWrapRemoteError(boolean wrapRemoteError) {
        this.wrapRemoteError = wrapRemoteError;
    }

    public boolean isSeperated() {
        return seperated;
    }

    public void setSeperated(boolean seperated) {
        this.seperated = seperated;
    }

    public List<Pattern> getIgnorePattern() {
        return ignorePattern;
    }

    public void setIgnorePattern(List<Pattern> ignorePattern) {
        this.ignorePattern = ignorePattern;
    }

    public Map<Pattern, Integer> getThrottling() {
        return throttling;
    }

    public void setThrottling(Map<Pattern, Integer> throttling) {
        this.throttling = throttling;
    }
}
