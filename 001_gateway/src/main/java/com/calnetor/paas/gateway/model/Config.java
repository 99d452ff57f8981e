/*
 * Carries the gateway's environment settings as plain bean properties with no checks or defaults
 * of their own, so an unset int reads 0 and an unset string reads null. Handlers and helpers read
 * them through ConfigManager.getConfig(). The tests set gateway.statsd.port and
 * gateway.api.auth.url as system properties before they build the Spring context, so those values
 * are in place when the context loads.
 */
package com.calnetor.paas.gateway.model;

/**
 * The gateway's environment settings, filled by Spring from gateway.properties.
 */
public class Config {
    /**
     * Base address of the identity provider; logout redirects to it with "/logout?RelayState=..."
     * appended, which the logout test checks.
     */
    private String idpUrl;
    private String host;
    private int port;
    private int securePort;
    private String dbHost;
    private String dbUsername;
    private String dbPassword;
    private String keystorePath;
    private String keystorePass;
    private String keyPass;
    private int timeout;
    private int threadPool;
    private int lockMapSize;
    private int clearLockInterval;
    /**
     * The only long among the numeric settings; nothing here sets its unit, so callers decide how
     * to read it.
     */
    private long sessionTimeout;
    private boolean debug;
    /**
     * Comma-separated origins that SsoUtil.setCORSHeader compares exactly after trimming each
     * entry; a null value turns CORS headers off entirely.
     */
    private String corsHosts;
    /**
     * Domain put on the cleared token cookie in SsoUtil.removeTokenCookie; a browser deletes a
     * cookie only when the domain and path match the ones it was issued with.
     */
    private String cloudDomain;
    /**
     * Endpoint asked about requests to api apps; the tests point it at a local server's "/auth"
     * path.
     */
    private String apiAuthUrl;
    private String resourceBase;
    private String mqHost;
    /**
     * Held as a string, so callers parse it, as the tests do with Integer.parseInt; a non-numeric
     * value fails at that point, not when the settings load.
     */
    private String mqPort;
    private String mqVHost;
    private String mqUsername;
    private String mqPassword;
    private String statsdHost;
    /**
     * UDP port that counters are sent to; the tests bind a local socket there and expect lines
     * such as "gateway.<app>.<tenant>:1|c".
     */
    private int statsdPort;

    public String getIdpUrl() {
        return idpUrl;
    }

    public void setIdpUrl(String idpUrl) {
        this.idpUrl = idpUrl;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getSecurePort() {
        return securePort;
    }

    public void setSecurePort(int securePort) {
        this.securePort = securePort;
    }

    public String getDbHost() {
        return dbHost;
    }

    public void setDbHost(String dbHost) {
        this.dbHost = dbHost;
    }

    public String getDbUsername() {
        return dbUsername;
    }

    public void setDbUsername(String dbUsername) {
        this.dbUsername = dbUsername;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    public String getKeystorePath() {
        return keystorePath;
    }

    public void setKeystorePath(String keystorePath) {
        this.keystorePath = keystorePath;
    }

    public String getKeystorePass() {
        return keystorePass;
    }

    public void setKeystorePass(String keystorePass) {
        this.keystorePass = keystorePass;
    }

    public String getKeyPass() {
        return keyPass;
    }

    public void setKeyPass(String keyPass) {
        this.keyPass = keyPass;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getThreadPool() {
        return threadPool;
    }

    public void setThreadPool(int threadPool) {
        this.threadPool = threadPool;
    }

    public int getLockMapSize() {
        return lockMapSize;
    }

    public void setLockMapSize(int lockMapSize) {
        this.lockMapSize = lockMapSize;
    }

    public int getClearLockInterval() {
        return clearLockInterval;
    }

    public void setClearLockInterval(int clearLockInterval) {
        this.clearLockInterval = clearLockInterval;
    }

    public long getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getCorsHosts() {
        return corsHosts;
    }

    public void setCorsHosts(String corsHosts) {
        this.corsHosts = corsHosts;
    }

    public String getCloudDomain() {
        return cloudDomain;
    }

    public void setCloudDomain(String cloudDomain) {
        this.cloudDomain = cloudDomain;
    }

    public String getApiAuthUrl() {
        return apiAuthUrl;
    }

    public void setApiAuthUrl(String apiAuthUrl) {
        this.apiAuthUrl = apiAuthUrl;
    }

    public String getResourceBase() {
        return resourceBase;
    }

    public void setResourceBase(String resourceBase) {
        this.resourceBase = resourceBase;
    }

    public String getMqHost() {
        return mqHost;
    }

    public void setMqHost(String mqHost) {
        this.mqHost = mqHost;
    }

    public String getMqPort() {
        return mqPort;
    }

    public void setMqPort(String mqPort) {
        this.mqPort = mqPort;
    }

    public String getMqVHost() {
        return mqVHost;
    }

    public void setMqVHost(String mqVHost) {
        this.mqVHost = mqVHost;
    }

    public String getMqUsername() {
        return mqUsername;
    }

    public void setMqUsername(String mqUsername) {
        this.mqUsername = mqUsername;
    }

    public String getMqPassword() {
        return mqPassword;
    }

    public void setMqPassword(String mqPassword) {
        this.mqPassword = mqPassword;
    }

    public String getStatsdHost() {
        return statsdHost;
    }

    public void setStatsdHost(String statsdHost) {
        this.statsdHost = statsdHost;
    }

    public int getStatsdPort() {
        return statsdPort;
    }

    public void setStatsdPort(int statsdPort) {
        this.statsdPort = statsdPort;
    }
}
