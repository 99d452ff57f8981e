/*
 * Integration test on the app-config Redis database that reads the keys directly to check what
 * createApp wrote. It expects the name in the gateway.appConfig set, a hash under
 * gateway.appConfig.<name> with name, host and both flags as "1" or "0", and the ignore patterns
 * as a set under the hash key plus ".ignore". removeApp must delete both keys. The finally block
 * clears the name and both keys even when an assertion fails.
 */
package com.calnetor.paas.session.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.calnetor.paas.session.utils.ConfigManager;

import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class AppServiceTest {

    @Test
    public void createAndRemoveApp() {
        // A random suffix keeps the keys apart from real apps and from other runs.
        String app = "app" + UUID.randomUUID().toString().replace("-", "");
        String key = "gateway.appConfig." + app;
        try (Jedis jedis = new Jedis(ConfigManager.get(ConfigManager.REDIS_HOST),
                ConfigManager.getInteger(ConfigManager.REDIS_PORT))) {
            // Reads must target the same database that createApp writes to, so select comes first.
            jedis.select(ConfigManager.getInteger(ConfigManager.REDIS_DATABASE_APP_CONFIG));
            try {
                AppService.createApp(app, "http://127.0.0.1:9/", true, false, asList("/public/.*", "/health"));
                assertTrue(jedis.sismember("gateway.appConfig", app));
                Map<String, String> hash = jedis.hgetAll(key);
                assertEquals(app, hash.get("appName"));
                assertEquals("http://127.0.0.1:9/", hash.get("appHost"));
                // The third argument true is stored as "1" and the fourth, false, as "0".
                assertEquals("1", hash.get("wrapRemoteError"));
                assertEquals("0", hash.get("seperated"));
                assertEquals(new HashSet<>(asList("/public/.*", "/health")), jedis.smembers(key + ".ignore"));

                AppService.removeApp(app);
                assertFalse(jedis.exists(key));
                assertFalse(jedis.exists(key + ".ignore"));
                // the name stays in the app set; the gateway skips an app without its hash
                assertTrue(jedis.sismember("gateway.appConfig", app));
            } finally {
                jedis.srem("gateway.appConfig", app);
                jedis.del(key, key + ".ignore");
            }
        }
    }
}
