/*
 * Writes and deletes gateway application settings in the app-config Redis database. createApp adds
 * the app name to a set of all apps, stores the app's fields as a hash, and stores its ignore list
 * as a set. All keys are built by appending to one shared prefix.
 */
package com.calnetor.paas.session.service;

import static com.calnetor.paas.session.utils.RedisUtil.Database.APP_CONFIG;

import com.calnetor.paas.session.utils.RedisUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppService {
    private static final Logger log = LoggerFactory.getLogger(AppService.class);
    
    private static final String APPCONFIG_PREFIX = "gateway.appConfig";
    
    private static final String SEPARATOR = ".";
    
    private static final String IGNORE = "ignore";
    
    public static void createApp(String appName, String appHost, 
    		boolean wrapRemoteError, boolean seperated, List<String> ignores) {
    	Map<String, Object> map = new HashMap<>();
    	map.put("appName", appName);
    	map.put("appHost", appHost);
    	// The flags are stored as the strings "1" and "0", not as booleans.
    	map.put("wrapRemoteError", wrapRemoteError ? "1" : "0");
    	map.put("seperated", seperated ? "1" : "0");
    	
    	StringBuilder key = new StringBuilder(APPCONFIG_PREFIX);
    	RedisUtil.setAdd(APP_CONFIG, key.toString(), appName);
    	
    	// The builder is extended in place. For an app named shop the three keys are
    	// gateway.appConfig, gateway.appConfig.shop and gateway.appConfig.shop.ignore.
    	key.append(SEPARATOR).append(appName);
    	RedisUtil.hashSetAll(APP_CONFIG, key.toString(), map);
    	
    	key.append(SEPARATOR).append(IGNORE);
    	RedisUtil.setAddAll(APP_CONFIG, key.toString(), ignores);
    }
    
    public static void removeApp(String appName) {
    	StringBuilder key = new StringBuilder(APPCONFIG_PREFIX);
    	key.append(SEPARATOR).append(appName);
    	RedisUtil.del(APP_CONFIG, key.toString());
    	
    	key.append(SEPARATOR).append(IGNORE);
    	RedisUtil.del(APP_CONFIG, key.toString());
    }

    
    
}
