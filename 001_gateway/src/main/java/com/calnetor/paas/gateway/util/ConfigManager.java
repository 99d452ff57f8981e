/*
 * Keeps the gateway's app routing table and its shared settings in static fields. The app table is
 * read from Redis through DbUtil on first use: getAppKey, getAppInfo and isApi each trigger
 * loadAppConfig while their field is still null, and refreshApps empties the table and loads it
 * again. Each AppInfo has its host normalized and its ignore and throttling regexes compiled once,
 * at load time. The common Config has to be installed with setConfig, or by loadCommonConfig,
 * before DbUtil, HttpUtil, LogUtil or RefreshAppConsumer read it, because getConfig returns null
 * until then.
 */
package com.calnetor.paas.gateway.util;

import com.calnetor.paas.gateway.model.AppInfo;
import com.calnetor.paas.gateway.model.Config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.calnetor.paas.gateway.util.GatewayConstant.IGNORE;
import static com.calnetor.paas.gateway.util.GatewayConstant.PROPERTIES_PATH;
import static com.calnetor.paas.gateway.util.GatewayConstant.REDIS_KEY_APIAPPS;
import static com.calnetor.paas.gateway.util.GatewayConstant.REDIS_KEY_APPCONFIG;
import static com.calnetor.paas.gateway.util.GatewayConstant.SEPERATOR;
import static com.calnetor.paas.gateway.util.GatewayConstant.THROTTLING;

/**
 * config manager for static config of environment and app mapping
 *
 */
public class ConfigManager
{
    private static final Logger logger = LoggerFactory.getLogger(ConfigManager.class);

    /**
     * Keyed by lowercased app name. It is volatile so that a table swapped in by loadAppConfig is
     * seen by threads that read without taking the lock.
     */
    private static volatile Map<String, AppInfo> appConfigMap = null;
    /**
     * Null until setConfig or loadCommonConfig assigns it.
     */
    private static Config commonConfig = null;
    /**
     * App names from the gateway.apiApps set; it is assigned in the same load as the app table.
     */
    private static Set<String> apiSet = null;

    public static Config getConfig() {
        return commonConfig;
    }

    /**
     * get app name based on request uri
     * @param uri get by request.getRequestURI();
     * @return app name
     */
    public static String getAppKey(String uri) {
        if (appConfigMap == null) {
            loadAppConfig();
        }
        // uri begin with /
        if (uri.startsWith("/")) {
            uri = uri.substring(1);
        }
        // Returns the first key that matches, and a key only matches at a boundary: "foo/bar",
        // "foo?x=1", "foo.x" and "foo" all give "foo", but "foobar" gives nothing. If two keys
        // match, such as "foo" and "foo.v2" for "foo.v2/x", the map's iteration order decides
        // which one wins. Keys are lowercase, so a URI with an uppercase app segment never
        // matches.
        for (String prefix : appConfigMap.keySet()) {
            if (uri.startsWith(prefix)) {
                if (uri.length() == prefix.length()) {
                    return prefix;
                }
                char c = uri.charAt(prefix.length());
                if (c == '/' || c == '?' || c == '.') {
                    return prefix;
                }
            }
        }

        // No app owns this URI, so callers get null.
        return null;
    }

    public static boolean isApi(String app) {
        if (apiSet == null) {
            loadAppConfig();
        }
        // Checked against the names exactly as stored in gateway.apiApps, not against the
        // lowercased table keys.
        return apiSet.contains(app);
    }

    public static AppInfo getAppInfo(String appKey) {
        if (appConfigMap == null) {
            loadAppConfig();
        }

        AppInfo appInfo = null;
        // A null key returns null instead of reaching ConcurrentHashMap.get, which rejects null
        // keys.
        if (appKey != null) {
            appInfo = appConfigMap.get(appKey);
        }
        return appInfo;
    }

    /*
     * force reload app config from db.
     */
    public static void refreshApps() {
        //reset
        appConfigMap.clear();
        // The reload happens because loadAppConfig treats an empty table the same as a null one.
        loadAppConfig();
    }

    /**
     * Synchronized, with the state checked again inside, so concurrent first callers load only
     * once; a later caller finds the filled table and returns.
     */
    private static synchronized void loadAppConfig() {

        //load app configs from db into appConfigMap.
        if (appConfigMap == null || appConfigMap.isEmpty()) {
            // A new map is filled first and then swapped in, so readers never see a partial
            // table.
            Map<String, AppInfo> loadedMap = new ConcurrentHashMap<String, AppInfo>();

            // gateway.appConfig
            String keyPrefix = REDIS_KEY_APPCONFIG;
            // The gateway.appConfig set lists app names. Each app has a hash at
            // "gateway.appConfig.<app>" that holds its AppInfo fields.
            Set<String> apps = DbUtil.getSetValues(keyPrefix);
            for (String app : apps) {
                try {
                    StringBuffer appKey = new StringBuffer();
                    appKey.append(keyPrefix);
                    appKey.append(SEPERATOR);
                    appKey.append(app);
                    Map<Object, Object> appInfoMap = DbUtil.getMapValue(appKey.toString());
                    if (appInfoMap == null || appInfoMap.size() == 0) {
                        // An app without a hash is skipped, so no URI routes to it.
                        continue;
                    }

                    // Dozer copies the hash fields onto the AppInfo properties with matching
                    // names.
                    AppInfo appInfo = MapUtil.toObject(appInfoMap, AppInfo.class);
                    appInfo.setAppName(app);
                    // is a valid appInfo
                    if (appInfo != null && appInfo.getAppHost() != null) {
                        // fix host for trailing "/"
                        String appHost = appInfo.getAppHost();
                        if (!appHost.endsWith("/")) {
                            appInfo.setAppHost(appHost + "/");
                        }

                        String prefix = appInfo.getAppName();
                        // The table key is lowercased, but the ignore prefix below keeps the app
                        // name's original case.
                        prefix = prefix.toLowerCase();

                        // ignore pattern for ingress
                        StringBuffer ignoreKey = new StringBuffer();
                        ignoreKey.append(keyPrefix);
                        ignoreKey.append(SEPERATOR);
                        ignoreKey.append(app);
                        ignoreKey.append(SEPERATOR);
                        ignoreKey.append(IGNORE);
                        // Set at "gateway.appConfig.<app>.ignore" that holds regex suffixes.
                        Set<String> ignores = DbUtil.getSetValues(ignoreKey.toString());

                        // load app whitelist
                        if (ignores.size() > 0) {
                            appInfo.setIgnorePattern(translateIgnorePatterns("/" + appInfo.getAppName(), ignores));
                        }

                        // throttling config
                        StringBuffer throttlingKey = new StringBuffer();
                        throttlingKey.append(keyPrefix);
                        throttlingKey.append(SEPERATOR);
                        throttlingKey.append(app);
                        throttlingKey.append(SEPERATOR);
                        throttlingKey.append(THROTTLING);
                        // Hash at "gateway.appConfig.<app>.throttling" that maps a path regex to
                        // an integer value.
                        Map<Object, Object> throttling = DbUtil.getMapValue(throttlingKey.toString());

                        // parse throttling config into regex
                        Map<Pattern, Integer> compiledThrottling = new HashMap<>();
                        for (Object key : throttling.keySet()) {
                            Object value = throttling.get(key);
                            // An invalid regex or a non-integer value throws here, and the catch
                            // below then drops the whole app from the table.
                            compiledThrottling.put(Pattern.compile(key.toString()), Integer.parseInt(value.toString()));
                        }

                        // load app throttling
                        appInfo.setThrottling(compiledThrottling);

                        loadedMap.put(prefix, appInfo);
                    }
                } catch (Exception e) {
                    // A failure affects only this app; the loop goes on to load the remaining
                    // apps.
                    logger.error(String.format("Load app config failed: %s, please check redis db.", app), e);
                }
            }

            // The swap happens after every app has been tried, so a load that partly fails still
            // publishes the apps that succeeded.
            appConfigMap = loadedMap;

            // gateway.apiApps
            keyPrefix = REDIS_KEY_APIAPPS;
            Set<String> apis = DbUtil.getSetValues(keyPrefix);
            apiSet = null;
            if (apis != null) {
                // A null result becomes an empty set, so isApi always has a set to query after a
                // load.
                apiSet = apis;
            } else
                apiSet = new HashSet<>();
        }
    }

    /**
     * to compiled regex pattern
     */
    private static List<Pattern> translateIgnorePatterns(String entryPrefix, Set<String> ignores) {
        // Puts the entry prefix in front as literal regex text. For example, "/foo" and
        // "/static/.*" give "/foo/static/.*", so each pattern includes the app segment.
        List<Pattern> patternList = new ArrayList<>();
        for (String ignoreStr : ignores) {
            Pattern p = Pattern.compile(entryPrefix + ignoreStr);
            if (p != null)
                patternList.add(p);
        }
        return patternList;
    }

    /**
     * Reads gateway.properties once. If the file cannot be read, the error is logged and
     * commonConfig stays null.
     */
    private static synchronized void loadCommonConfig() {
        //load configs from .properties file
        if (commonConfig == null) {
            Properties prop = new Properties();
            try {
                InputStream in = new FileInputStream(PROPERTIES_PATH);
                prop.load(in);
            } catch (IOException e) {
                logger.error("Error when reading config file from path :" + PROPERTIES_PATH, e);
                return;
            }

            commonConfig = new Config();

            commonConfig.setIdpUrl((String) prop.get(GatewayConstant.Properties.IDP_URL));
            commonConfig.setHost((String) prop.get(GatewayConstant.Properties.HOST));
            // Integer.valueOf throws NumberFormatException when the entry is missing or not
            // numeric, and this method does not catch it. The same applies to the other numeric
            // keys below.
            commonConfig.setPort(Integer.valueOf((String)prop.get(GatewayConstant.Properties.PORT)));
            commonConfig.setSecurePort(Integer.valueOf((String)prop.get(GatewayConstant.Properties.SECURE_PORT)));
            commonConfig.setDbHost((String) prop.get(GatewayConstant.Properties.DB_HOST));
            commonConfig.setDbPassword((String) prop.get(GatewayConstant.Properties.DB_PASS));
            commonConfig.setDbUsername((String) prop.get(GatewayConstant.Properties.DB_USER));
            commonConfig.setKeystorePath((String) prop.get(GatewayConstant.Properties.KEYSTORE_PATH));
            commonConfig.setKeystorePass((String) prop.get(GatewayConstant.Properties.KEYSTORE_PASS));
            commonConfig.setKeyPass((String) prop.get(GatewayConstant.Properties.KEY_PASS));
            //default for gateway.timeout is second
            commonConfig.setTimeout(Integer.valueOf((String)prop.get(GatewayConstant.Properties.TIMEOUT)));
            commonConfig.setLockMapSize(Integer.valueOf((String)prop.get(GatewayConstant.Properties.LOCK_MAP_SIZE)));
            commonConfig.setClearLockInterval(Integer.valueOf((String)prop.get(GatewayConstant.Properties.LOCK_MAP_CLEAR_INTERVAL)));
            // Value in seconds; DbUtil uses it as the Redis TTL for session values.
            commonConfig.setSessionTimeout(Long.valueOf((String)prop.get(GatewayConstant.Properties.SESSION_TIMEOUT)));
            // gateway.debug
            commonConfig.setDebug(Boolean.valueOf((String)prop.get(GatewayConstant.Properties.IS_DEBUG)));

            // getProperty returns null when the key is absent.
            commonConfig.setCorsHosts(prop.getProperty(GatewayConstant.Properties.CORS_HOSTS));
        }
    }

    public static void reloadAppConfig() {
        // Empties the table but does not reload it. The lazy getters only check for null, so
        // lookups find no app until refreshApps runs.
        appConfigMap.clear();
    }

    public static void setConfig(Config config) {
        // Installs the Config that the other utilities read; call it before any of them uses
        // getConfig.
        commonConfig = config;
    }

}
