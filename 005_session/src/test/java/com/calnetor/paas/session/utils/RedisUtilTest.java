/*
 * Checks two RedisUtil behaviours on a live Redis: that expireOnlyLonger with -1 leaves a key with
 * no expiry, and that calls failing on cut connections do not use up the pool. A separate Jedis
 * connection on the session-info database reads TTLs and kills the other clients' connections;
 * cleanUp deletes the three keys the tests use.
 */
package com.calnetor.paas.session.utils;

import static com.calnetor.paas.session.utils.RedisUtil.Database.SESSION_INFO;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.ClientKillParams;

/**
 * Runs on the Redis named in session.properties, with keys unique to the run.
 */
public class RedisUtilTest {
    /**
     * A UUID suffix keeps keys of separate runs apart; the set and hash calls use key+"set" and
     * key+"hash".
     */
    private final String key = "redisutil" + UUID.randomUUID();
    private final Jedis jedis = new Jedis(ConfigManager.get(ConfigManager.REDIS_HOST),
            ConfigManager.getInteger(ConfigManager.REDIS_PORT));

    {
        jedis.select(ConfigManager.getInteger(ConfigManager.REDIS_DATABASE_SESSION_INFO));
    }

    @After
    public void cleanUp() {
        jedis.del(key, key + "set", key + "hash");
        jedis.close();
    }

    @Test
    public void expireOfMinusOneKeepsTheKeyWithoutExpiry() {
        RedisUtil.setValue(SESSION_INFO, key, "v");
        RedisUtil.expire(SESSION_INFO, key, 100);
        RedisUtil.expireOnlyLonger(SESSION_INFO, key, -1);
        assertEquals("v", RedisUtil.getValue(SESSION_INFO, key));
        // The 100 s TTL set just before is replaced by no expiry, which Redis reports as -1.
        assertEquals(-1L, jedis.ttl(key).longValue());
    }

    /** The pooled connections are cut before each call, more times than the pool has connections. */
    @Test
    public void connectionErrorsGiveTheConnectionBackToThePool() {
        // Selects every normal client connection except this test's own, which takes in the
        // connections held by RedisUtil's pool.
        ClientKillParams others = ClientKillParams.clientKillParams().type(ClientKillParams.Type.NORMAL)
                .skipMe(ClientKillParams.SkipMe.YES);
        // Runs one round more than REDIS_MAXTOTOTAL; each RedisUtil call here must return without
        // throwing, and the final set and get succeed only if the pool still has a connection to
        // hand out.
        for (int i = 0; i <= ConfigManager.getInteger(ConfigManager.REDIS_MAXTOTOTAL); i++) {
            jedis.clientKill(others);
            RedisUtil.setValue(SESSION_INFO, key, "v");
            jedis.clientKill(others);
            RedisUtil.getValue(SESSION_INFO, key);
            jedis.clientKill(others);
            RedisUtil.setAdd(SESSION_INFO, key + "set", "v");
            jedis.clientKill(others);
            RedisUtil.setGetAll(SESSION_INFO, key + "set");
            jedis.clientKill(others);
            RedisUtil.hashSetAll(SESSION_INFO, key + "hash", Collections.singletonMap("f", "v"));
        }
        RedisUtil.setValue(SESSION_INFO, key, "after");
        assertEquals("after", RedisUtil.getValue(SESSION_INFO, key));
    }
}
