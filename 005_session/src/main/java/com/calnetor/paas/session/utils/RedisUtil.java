/*
 * Gives static, pooled access to one Redis server split into three logical databases, one per
 * Database constant. The static initializer reads host, port, timeout, password, pool limits and
 * database numbers from ConfigManager and registers one JedisPool per constant. Each public method
 * follows one pattern: look up the pool, borrow a connection, run one or two commands, and give
 * the connection back on success. On a caught error it logs, returns the connection as broken and
 * falls back to null, false or no effect, so reads give the same result for a missing key as for a
 * caught error.
 */
package com.calnetor.paas.session.utils;

import com.calnetor.paas.utility.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisException;

public class RedisUtil {
    /**
     * Each constant gets its own pool bound to a database number from ConfigManager; by default
     * APP_CONFIG uses 0, SESSION_INFO 1 and PERMISSION 2.
     */
    public enum Database {APP_CONFIG, SESSION_INFO, PERMISSION };

    private static final Logger logger = LoggerFactory.getLogger(RedisUtil.class);
    private static final Map<Database, JedisPool> jedisPools = new HashMap<>();

    static {
        // One pool config is shared by all three pools, but the limits apply to each pool
        // separately: with the defaults, each pool allows up to 100 connections, keeps 5 idle and
        // waits up to 10000 ms for a free one.
        JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
        jedisPoolConfig.setMaxIdle(ConfigManager.getInteger(ConfigManager.REDIS_MAXIDLE));
        jedisPoolConfig.setMaxTotal(ConfigManager.getInteger(ConfigManager.REDIS_MAXTOTOTAL));
        jedisPoolConfig.setMaxWaitMillis(ConfigManager.getInteger(ConfigManager.REDIS_MAXWAIT));

        String host = ConfigManager.get(ConfigManager.REDIS_HOST);
        int port = ConfigManager.getInteger(ConfigManager.REDIS_PORT);
        int timeout = ConfigManager.getInteger(ConfigManager.REDIS_TIMEOUT);
        String password = ConfigManager.get(ConfigManager.REDIS_PASSWORD);

        // A blank password becomes null, so the pool connects without sending AUTH.
        if (StringUtil.isBlank(password)) {
            password = null;
        }

        // The three pools differ only in the database index that their connections select.
        JedisPool jedisPool = new JedisPool(jedisPoolConfig, host, port, timeout, password, ConfigManager.getInteger(ConfigManager.REDIS_DATABASE_APP_CONFIG));
        jedisPools.put(Database.APP_CONFIG, jedisPool);

        jedisPool = new JedisPool(jedisPoolConfig, host, port, timeout, password, ConfigManager.getInteger(ConfigManager.REDIS_DATABASE_SESSION_INFO));
        jedisPools.put(Database.SESSION_INFO, jedisPool);

        jedisPool = new JedisPool(jedisPoolConfig, host, port, timeout, password, ConfigManager.getInteger(ConfigManager.REDIS_DATABASE_PERMISSION));
        jedisPools.put(Database.PERMISSION, jedisPool);
    }

    public static void setAdd(Database database, String key, String value) {
        JedisPool jedisPool = getJedisPool(database);
        Jedis jedis = jedisPool.getResource();
        try {
            jedis.sadd(key, value);
            // The connection goes back to the pool only after the command succeeds; the catch
            // hands it back as broken instead, so the pool discards it.
            jedisPool.returnResource(jedis);
        } catch (JedisException e) {
            logger.info(String.format("Redis error, key %s can not be set.", key));
            logger.error(e.getMessage());
            jedisPool.returnBrokenResource(jedis);
        }
    }

    public static void setAddAll(Database database, String key, List<String> values) {
        JedisPool jedisPool = getJedisPool(database);
        Jedis jedis = jedisPool.getResource();
        try {
            // The array sized to the list lets toArray fill it in place, and SADD adds all members
            // in one command. An empty list sends SADD with no members, which Redis rejects, and
            // that error lands in the catch.
            String[] strArrays = new String[values.size()];
            jedis.sadd(key, values.toArray(strArrays));
            jedisPool.returnResource(jedis);
        } catch (JedisException e) {
            logger.info(String.format("Redis error, key %s can not be set.", key));
            logger.error(e.getMessage());
            jedisPool.returnBrokenResource(jedis);
        }
    }

    public static Set<String> setGetAll(Database database, String key) {
        JedisPool jedisPool = getJedisPool(database);
        Jedis jedis = jedisPool.getResource();
        Set<String> result = null;
        try {
            // Returns null rather than an empty set when the key is absent; the EXISTS check costs
            // one round trip before SMEMBERS.
            if (jedis.exists(key)) {
                result = jedis.smembers(key);
            }
            jedisPool.returnResource(jedis);
        } catch (JedisException e) {
            logger.info(String.format("Redis error, key %s can not be set.", key));
            logger.error(e.getMessage());
            jedisPool.returnBrokenResource(jedis);
        }
        return result;
    }

    public static void setValue(Database database, String key, String value) {
        JedisPool jedisPool = getJedisPool(database);
        Jedis jedis = jedisPool.getResource();
        try {
            jedis.set(key, value);
            jedisPool.returnResource(jedis);
        } catch (JedisException e) {
            logger.info(String.format("Redis error"));
            logger.error(e.getMessage());
            jedisPool.returnBrokenResource(jedis);
        }
    }

    public static String getValue(Database database, String key) {
        JedisPool jedisPool = getJedisPool(database);
        Jedis jedis = jedisPool.getResource();
        String result = null;

        try {
            // GET yields null for a missing key, so a null result means either a missing key or a
            // caught error.
            result = jedis.get(key);
            jedisPool.returnResource(jedis);
        } catch (JedisException e) {
            logger.info(String.format("Redis error"));
            logger.error(e.getMessage());
            jedisPool.returnBrokenResource(jedis);
        }

        return result;
    }

    public static Set<String> keys(Database database, String pattern) {
        JedisPool jedisPool = getJedisPool(database);
        Jedis jedis = jedisPool.getResource();
        Set<String> result = null;

        try {
            // KEYS matches a glob pattern against every key in the selected database.
            result = jedis.keys(pattern);
            jedisPool.returnResource(jedis);
        } catch (JedisException e) {
            logger.info(String.format("Redis error"));
            logger.error(e.getMessage());
            jedisPool.returnBrokenResource(jedis);
        }

        return result;
    }

    public static void hashSetAll(Database database, String key, Map hash) {
        JedisPool jedisPool = getJedisPool(database);
        Jedis jedis = jedisPool.getResource();
        try {
            // HMSET writes every entry of the raw map into the hash and keeps fields that are not
            // in the map; Jedis takes String keys and values here, which matches the output of
            // MapUtil.toMap.
            jedis.hmset(key, hash);
            jedisPool.returnResource(jedis);
        } catch (JedisException e) {
            logger.info(String.format("Redis error, key %s can not be set.", key));
            logger.error(e.getMessage());
            jedisPool.returnBrokenResource(jedis);
        }
    }

    public static void hashSetEntry(Database database, String key, String field, String value) {
        JedisPool jedisPool = getJedisPool(database);
        Jedis jedis = jedisPool.getResource();
        try {
            // HSET creates the hash if needed and overwrites the field if it already exists.
            jedis.hset(key, field, value);
            jedisPool.returnResource(jedis);
        } catch (JedisException e) {
            logger.info(String.format("Redis error, key %s can not be set.", key));
            logger.error(e.getMessage());
            jedisPool.returnBrokenResource(jedis);
        }
    }

    public static void hashDelEntry(Database database, String key, String field) {
        JedisPool jedisPool = getJedisPool(database);
        Jedis jedis = jedisPool.getResource();
        try {
            // Deleting a missing field or key is a no-op in Redis, not an error.
            jedis.hdel(key, field);
            jedisPool.returnResource(jedis);
        } catch (JedisException e) {
            logger.info(String.format("Redis error, key %s can not be set.", key));
            logger.error(e.getMessage());
            jedisPool.returnBrokenResource(jedis);
        }
    }

    public static Map<String, String> hashGetAll(Database database, String key) {
        JedisPool jedisPool = getJedisPool(database);
        Jedis jedis = jedisPool.getResource();
        Map<String, String> result = null;
        try {
            // Like setGetAll, returns null instead of an empty map for an absent key.
            if (jedis.exists(key)) {
                result = jedis.hgetAll(key);
            }
            jedisPool.returnResource(jedis);
        } catch (JedisException e) {
            logger.info(String.format("Redis error, key %s can not be get.", key));
            logger.error(e.getMessage());
            jedisPool.returnBrokenResource(jedis);
        }
        return result;
    }

    public static String hashGetEntry(Database database, String key, String field) {
        JedisPool jedisPool = getJedisPool(database);
        Jedis jedis = jedisPool.getResource();
        String result = null;
        try {
            // A null result covers both a missing key and a missing field.
            if (jedis.hexists(key, field)) {
                result = jedis.hget(key, field);
            }
            jedisPool.returnResource(jedis);
        } catch (JedisException e) {
            logger.info(String.format("Redis error, key %s can not be get.", key));
            logger.error(e.getMessage());
            jedisPool.returnBrokenResource(jedis);
        }
        return result;
    }

    public static void del(Database database, String key) {
        JedisPool jedisPool = getJedisPool(database);
        Jedis jedis = jedisPool.getResource();
        try {
            // DEL removes the key whatever its type, so sets, strings and hashes are cleared
            // alike.
            jedis.del(key);
            jedisPool.returnResource(jedis);
        } catch (JedisException e) {
            logger.info(String.format("Redis error, key %s can not be deleted.", key));
            logger.error(e.getMessage());
            jedisPool.returnBrokenResource(jedis);
        }
    }

    public static void expire(Database database, String key, int expire) {
        JedisPool jedisPool = getJedisPool(database);
        Jedis jedis = jedisPool.getResource();
        try {
            // The value is in seconds and replaces any existing TTL, whether that TTL is shorter
            // or longer.
            jedis.expire(key, expire);
            jedisPool.returnResource(jedis);
        } catch (JedisException e) {
            logger.info(String.format("Redis error, key %s can not be set.", key));
            logger.error(e.getMessage());
            jedisPool.returnBrokenResource(jedis);
        }
    }

    /**
     * Extends a key's lifetime without shortening it, reading the current TTL before deciding.
     */
    public static void expireOnlyLonger(Database database, String key, int expire) {
        JedisPool jedisPool = getJedisPool(database);
        Jedis jedis = jedisPool.getResource();
        try {
            long oldTtl = jedis.ttl(key);
            // TTL gives -1 for a key without expiry and -2 for a missing key, so neither passes
            // oldTtl > 0. Only an existing finite TTL below the new value is raised: a TTL of 100
            // with an expire of 7200 becomes 7200, while a TTL of 9000 is left alone. An expire of
            // -1 always removes the TTL, whatever the current one.
            if (expire == -1) {
                jedis.persist(key);
            } else if (oldTtl > 0 && oldTtl < expire) {
                jedis.expire(key, expire);
            }
            jedisPool.returnResource(jedis);
        } catch (JedisException e) {
            logger.info(String.format("Redis error, key %s can not be set.", key));
            logger.error(e.getMessage());
            jedisPool.returnBrokenResource(jedis);
        }
    }

    public static Boolean setContains(Database database, String key, String entry) {
        JedisPool jedisPool = getJedisPool(database);
        Jedis jedis = jedisPool.getResource();
        boolean result = false;

        try {
            // SISMEMBER gives false both for a missing key and for a missing member.
            result = jedis.sismember(key, entry);
            jedisPool.returnResource(jedis);
        } catch (JedisException e) {
            logger.info(String.format("Redis error, key %s can not be accessed.", key));
            logger.error(e.getMessage());
            jedisPool.returnBrokenResource(jedis);
        }

        return result;
    }

    public static boolean exists(Database database, String key) {
        JedisPool jedisPool = getJedisPool(database);
        Jedis jedis = jedisPool.getResource();
        boolean result = false;

        try {
            result = jedis.exists(key);
            jedisPool.returnResource(jedis);
        } catch (JedisException e) {
            logger.info(String.format("Redis error, key %s can not be accessed.", key));
            logger.error(e.getMessage());
            jedisPool.returnBrokenResource(jedis);
        }

        return result;
    }

    /**
     * Looks up the pool registered in the static block; when none is found it logs the constant's
     * name and returns null.
     */
    private static JedisPool getJedisPool(Database database) {
        JedisPool jedisPool = jedisPools.get(database);

        if (jedisPool == null) {
            logger.error("invalid database:" + database.name());
        }

        return jedisPool;
    }
}
