/*
 * Holds the session module's configuration in one static Properties table, filled when the class
 * is first loaded. Built-in defaults are set first, then session.properties from the thread's
 * context class loader is loaded over them, so entries in the file override defaults. The public
 * constants are the property keys, which callers pass to get for the raw string or to getInteger
 * for a number. An IOException while loading logs an error and ends the JVM with exit status 1.
 */
package com.calnetor.paas.session.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigManager {
    private static final Logger logger = LoggerFactory.getLogger(ConfigManager.class);
    /**
     * Shared by both static accessors and written only during class initialization; after that it
     * is only read.
     */
    private static Properties config = new Properties();

    public static final String LOCKMAP_SIZE="session.lockmap.size";
    public static final String LOCKMAP_CLEARINTERVAL="session.lockmap.clearInterval";

    public static final String WEB_EXPIRE = "session.web.expire";
    public static final String REMEMBERED_WEB_EXPIRE_DAYS = "session.remember.expire.days";
    public static final String TOKEN_EXPIRE = "session.token.expire";

    public static final String REDIS_HOST = "session.redis.host";
    public static final String REDIS_PORT = "session.redis.port";
    public static final String REDIS_DATABASE = "session.redis.database";
    public static final String REDIS_DATABASE_APP_CONFIG = "session.redis.database.appConfig";
    public static final String REDIS_DATABASE_SESSION_INFO = "session.redis.database.session";
    public static final String REDIS_DATABASE_PERMISSION = "session.redis.database.permission";
    public static final String REDIS_PASSWORD = "session.redis.password";
    public static final String REDIS_TIMEOUT = "session.redis.timeout";
    public static final String REDIS_MAXTOTOTAL = "session.redis.maxTotal";
    public static final String REDIS_MAXIDLE = "session.redis.maxIdle";
    public static final String REDIS_MAXWAIT = "session.redis.maxWait";

    public static final String MQ_HOST = "session.mq.host";
    public static final String MQ_PORT = "session.mq.port";
    public static final String MQ_VHOST = "session.mq.vhost";
    public static final String MQ_USERNAME = "session.mq.username";
    public static final String MQ_PASSWORD = "session.mq.password";

    public static final String CACHE_SIZE = "session.cache.size";
    public static final String EXPIRE_WINDOW = "session.expire.window";

    public static final String SECURE_EXPIRE = "session.secure.expire";

    static {
        // Defaults must come before load, because load replaces the value of every key present in
        // the file; reversing the order would let defaults overwrite configured values.
        initDefaultConfig();

        try {
            // The context class loader of whichever thread first touches this class is used, so
            // the file must be on that loader's classpath.
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            InputStream input = classLoader.getResourceAsStream("session.properties");
            if (input == null) {
                throw new FileNotFoundException("session.properties");
            }
            config.load(input);
            input.close();
        } catch (IOException e) {
            logger.debug(e.getMessage());
            logger.error("Cannot find session.properties in context");
            System.exit(1);
        }
    }

    /**
     * Keys with no default here, such as the Redis host and all MQ settings, return null from get
     * unless the properties file supplies them.
     */
    private static void initDefaultConfig() {
        config.setProperty(LOCKMAP_SIZE, "5000");
        config.setProperty(LOCKMAP_CLEARINTERVAL, "300000");

        config.setProperty(WEB_EXPIRE, "7200");
        config.setProperty(REMEMBERED_WEB_EXPIRE_DAYS, "30");
        config.setProperty(TOKEN_EXPIRE, "7200");

        config.setProperty(REDIS_PORT, "6379");
        config.setProperty(REDIS_PASSWORD, "");
        config.setProperty(REDIS_DATABASE, "0");
        config.setProperty(REDIS_DATABASE_APP_CONFIG, "0");
        config.setProperty(REDIS_DATABASE_SESSION_INFO, "1");
        config.setProperty(REDIS_DATABASE_PERMISSION, "2");
        config.setProperty(REDIS_TIMEOUT, "60");
        config.setProperty(REDIS_MAXTOTOTAL, "100");
        config.setProperty(REDIS_MAXIDLE, "5");
        config.setProperty(REDIS_MAXWAIT, "10000");

        config.setProperty(CACHE_SIZE, "5000"); // # cached entries
        config.setProperty(EXPIRE_WINDOW, "2");
        config.setProperty(SECURE_EXPIRE, "900"); // secure expire time
    }

    public static String get(String key) {
        return config.getProperty(key);
    }

    /**
     * Parses the stored string as a decimal int; a key with no default and no file entry, or a
     * non-numeric value, makes the Integer constructor throw NumberFormatException.
     */
    public static Integer getInteger(String key) {
        return new Integer(config.getProperty(key));
    }
}
