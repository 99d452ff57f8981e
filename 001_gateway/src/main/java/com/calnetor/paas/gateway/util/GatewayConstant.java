/*
 * Holds the constants shared across the gateway: Redis key names, property keys for
 * gateway.properties, request attribute and header names, error texts and log prefixes. The nested
 * classes only group names and have no behaviour.
 */
package com.calnetor.paas.gateway.util;

public class GatewayConstant {

    public static final String SPRING_CONFIG_FILE = "gateway-beans.xml";

    /**
     * A relative path, so ConfigManager's FileInputStream resolves it against the process working
     * directory.
     */
    public static final String PROPERTIES_PATH = "gateway.properties";

    /**
     * Also the first part of the per-app keys: joined with SEPERATOR it forms
     * "gateway.appConfig.<app>", "gateway.appConfig.<app>.ignore" and
     * "gateway.appConfig.<app>.throttling".
     */
    public static final String REDIS_KEY_APPCONFIG = "gateway.appConfig";

    /**
     * Redis set of app names that ConfigManager.isApi checks against.
     */
    public static final String REDIS_KEY_APIAPPS = "gateway.apiApps";

    /**
     * Same text as IGNORE below, which is the suffix ConfigManager appends.
     */
    public static final String REDIS_KEY_IGNORE = "ignore";

    /**
     * Same text as THROTTLING below, which is the suffix ConfigManager appends.
     */
    public static final String REDIS_KEY_THROTTLING = "throttling";

    public static final String TOKEN_COOKIE = "cloud-sso-token";

    public static final String REQUEST_ATTRIBUTE_PREFIX = "Calnetor";

    public static final String REQUEST_ID = "calnetor.requestId";

    /**
     * Joins the parts of Redis keys; the dot is literal key text, not a regex.
     */
    public static final String SEPERATOR = ".";

    public static final String IGNORE = "ignore";

    public static final String THROTTLING = "throttling";

    public static final int BLACKLIST_IP_EXPIRE = 600;

    public static final int PREVENT_COUNT = 1000;

    public static final int PREVENT_TIMEOUT = 10;

    public static final String BLACKLIST_IP_KEY = "blacklist.ip";

    public static final String ANONYMOUS_USER = "Anonymous";

    public static final String LOCAL_RESOURCE_PREFIX = "/errorpage/";

    public static final String LOCAL_RESOURCE_APP_KEY = "gateway.local";

    public static final String LOGOUT_URL = "/logout";

    public static final String LOGOUT_APP_KEY = "gateway.logout";

    /**
     * Includes the space after the scheme, so removing this prefix from an Authorization value
     * leaves only the token.
     */
    public static final String OAUTH2_HEADER_PREFIX = "Bearer ";

    public class ErrorMessages {
        public static final String ERROR = "Error";
        public static final String NEED_LOGIN = "Need login";
        public static final String NEED_PRIVILEGE = "Need privilege";
        public static final String NEED_SECURE_LOGIN = "Need second factor login";
    }

    public class RequestHeaders {
        /**
         * The standard HTTP header that carries a value starting with OAUTH2_HEADER_PREFIX.
         */
        public static final String OAUTH2_TOKEN = "Authorization";
    }

    public class Headers {
        public static final String USER = "CalnetorUser";
        public static final String TENANT = "CalnetorTenant";
        public static final String PRINCIPAL_NAME = "CalnetorPrincipalName";
        public static final String SESSION_KEY = "CalnetorSessionKey";
        public static final String USER_DETAIL = "CalnetorUserPassport";
        public static final String APP_KEY = "CalnetorAppKey";
        public static final String API_NAME = "CalnetorApiName";
        public static final String REQUEST_ID = "CalnetorRequestId";
        public static final String SECOND_FACTOR = "CalnetorSecondFactor";
        public static final String TENANT_NEED_SECOND_FACTOR = "CalnetorTenantNeedSecondFactor";
    }

    /**
     * Keys that ConfigManager reads from gateway.properties; gateway.timeout and
     * gateway.session.timeout are in seconds.
     */
    public class Properties {
        public static final String IS_DEBUG = "gateway.debug";
        public static final String IDP_URL = "gateway.idp.url";
        public static final String HOST = "gateway.host";
        public static final String PORT = "gateway.port";
        public static final String SECURE_PORT = "gateway.secure.port";
        public static final String KEYSTORE_PATH = "gateway.secure.keystore";
        public static final String KEYSTORE_PASS = "gateway.secure.storepass";
        public static final String KEY_PASS = "gateway.secure.keypass";
        public static final String DB_HOST = "gateway.db.host";
        public static final String DB_PORT = "gateway.db.port";
        public static final String DB_USER = "gateway.db.username";
        public static final String DB_PASS = "gateway.db.password";
        public static final String CONN_POOL = "gateway.connection.pool";
        public static final String ROUTE_POOL = "gateway.route.pool";
        public static final String TIMEOUT = "gateway.timeout";
        public static final String LOCK_MAP_SIZE = "gateway.lockmap.size";
        public static final String LOCK_MAP_CLEAR_INTERVAL = "gateway.lockmap.clearInterval";
        public static final String SESSION_TIMEOUT = "gateway.session.timeout";
        public static final String MQ_HOST = "gateway.mq.host";
        public static final String MQ_VHOST = "gateway.mq.vhost";
        public static final String MQ_PORT = "gateway.mq.port";
        public static final String MQ_USERNAME = "gateway.mq.username";
        public static final String MQ_PASSWORD = "gateway.mq.password";
        public static final String CORS_HOSTS = "gateway.cors.hosts";
    }

    /**
     * Servlet request attribute names. LogUtil casts START_TIME to a Long of epoch milliseconds,
     * APP_KEY to a String and USER_SESSION to a UserSession.
     */
    public class Attributes {
        public static final String TOKEN = "calnetor.token";
        public static final String APP_KEY = "calnetor.appKey";
        public static final String APP_INFO = "calnetor.appInfo";
        public static final String START_TIME = "calnetor.startTime";
        public static final String IGNORE = "calnetor.ignore";
        public static final String API_ID = "calnetor.api";
        public static final String DOMAIN = "calnetor.domain";
        public static final String USER_SESSION = "calnetor.userSession";
    }

    /**
     * REQUEST starts each request log line, before the JSON. The two header prefixes hold the same
     * text, so LogUtil selects both request and response headers with one prefix.
     */
    public class LogPrefix {
        public static final String REQUEST = "request:";
        public static final String REQUEST_HEADER = "DYes-Req-";
        public static final String RESPONSE_HEADER = "DYes-Req-";
    }
}
