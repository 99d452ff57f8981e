package com.calnetor.paas.gateway.util;

import com.calnetor.paas.gateway.model.AppInfo;

import java.net.URI;

public class UrlUtil {

    public static String getPath(AppInfo appInfo, String url, String queryString) {

        String path = null;
        if (appInfo == null || appInfo.getAppHost() == null
                || appInfo.getAppName() == null) {
            return path;
        }
        // Skips "/<appName>", e.g. app "foo" and url "/foo/bar" give "/bar"; ignore, permission
        // and throttling patterns match this path, leading "/" included.
        int truncPos = appInfo.getAppName().length() + 1;
        path = "";
        // A url no longer than the prefix gives an empty path.
        if (url.length() > truncPos) {
            path = url.substring(truncPos);
        }

        if (queryString != null) {
            path = path + "?" + queryString;
        }

        return path;
    }

    public static URI rewriteURI(AppInfo appInfo, String path) {

        // appHost ends with "/" and the path starts with one; normalize collapses the doubled
        // slash and dot segments.
        return URI.create(appInfo.getAppHost() + path).normalize();

    }

}
