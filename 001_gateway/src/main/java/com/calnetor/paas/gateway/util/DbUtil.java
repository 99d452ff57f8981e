/*
 * Puts Spring Data Redis templates behind static methods, so code that Spring does not manage can
 * read and write Redis. setTemplates, run on the component instance, fills the static templateMap
 * and makes the BASIC template the default. Every static method except the RedisDb overload of
 * hincr uses that default, so none of them may run before setTemplates. getSingleValue and
 * updateSingleValue give keys a sliding expiry based on the configured session timeout.
 */
package com.calnetor.paas.gateway.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class DbUtil {

    /**
     * Static, so the static accessors can reach the templates handed to the instance.
     */
    private static Map<RedisDb, RedisTemplate> templateMap = new HashMap<>();

    /* single db for redis */
    private static RedisTemplate<String, String> template;

    public enum RedisDb {
        BASIC("redisTemplateBasic"),
        STATISTIC("redisTemplateStatistic");

        private String name;

        RedisDb(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Looks up a member by template bean name; for example, "redisTemplateStatistic" gives
         * STATISTIC. An unknown name throws.
         */
        public static RedisDb getByName(String name) {
            for (RedisDb redisDb : values()) {
                if (redisDb.name.equals(name)) {
                    return redisDb;
                }
            }
            throw new IllegalArgumentException("No such redis enum member named " + name);
        }
    }

    public void setTemplates(Map<String, RedisTemplate> redisTemplates) {
        // Each map key must be exactly one RedisDb name. An unknown key throws, and only the
        // templates registered before it are kept. Without a "redisTemplateBasic" entry, the
        // default template stays null.
        for (String key : redisTemplates.keySet()) {
            RedisDb db = RedisDb.getByName(key);
            templateMap.put(db, redisTemplates.get(key));
        }

        // gateway should always have a basic repository
        template = templateMap.get(RedisDb.BASIC);
    }


    /**
     * getValueByKey 单个值
     */
    public static String getSingleValue(String key) {
        // Reading an existing key pushes its expiry out by the session timeout, in seconds, so
        // keys in active use stay alive. A missing key returns null and no expiry is set.
        String result = template.boundValueOps(key).get();
        if (result != null) {
            template.boundValueOps(key).expire(ConfigManager.getConfig().getSessionTimeout(), TimeUnit.SECONDS);
        }
        return result;
    }

    /**
     * updateValueByKey 单个
     */
    public static void updateSingleValue(String key, String value) {
        // Sets the value and its TTL, in seconds, in one call.
        template.boundValueOps(key).set(value, ConfigManager.getConfig().getSessionTimeout(), TimeUnit.SECONDS);
    }

    /**
     * getValueByKey 单个值
     */
    public static String get(String key) {
        return template.boundValueOps(key).get();
    }

    /**
     * setValueByKey 单个
     */
    public static void set(String key, String value) {
        template.boundValueOps(key).set(value);
    }

    /**
     * getMapByKey
     */
    public static Map<Object, Object> getMapValue(String key) {
        return template.boundHashOps(key).entries();
    }

    /**
     * setMapByKey
     */
    public static void setMultiValue(String key, Map map) {
        template.boundHashOps(key).putAll(map);
    }


    /**
     * deleteByKey
     */
    public static void removeKey(String key) {

        template.delete(key);

    }


    public static Set<String> getSetValues(String key) {

        return template.boundSetOps(key).members();

    }


    public static boolean inSet(String key, String value) {

        return template.boundSetOps(key).isMember(value);

    }


    public static void sadd(String key, String... values) {
        template.boundSetOps(key).add(values);
    }


    public static void srem(String key, String... values) {
        template.boundSetOps(key).remove(values);
    }


    public static Long incr(String key) {

        // Redis INCR creates a missing key at 0 first, so the first call returns 1.
        return template.boundValueOps(key).increment(1L);

    }


    public static Long hincr(String key, String incr) {

        return template.boundHashOps(key).increment(incr, 1L);

    }

    public static Long hincr(RedisDb db, String key, String incr) {

        // Uses the template of the chosen database instead of the default.
        return templateMap.get(db).boundHashOps(key).increment(incr, 1L);

    }

    public static void expire(String key, int second) {

        template.boundValueOps(key).expire(second, TimeUnit.SECONDS);

    }

    public static void expireAt(String key, long expireAt) {

        // expireAt is in epoch seconds; multiplying by 1000L in long arithmetic gives the
        // milliseconds that Date expects.
        template.boundValueOps(key).expireAt(new Date(expireAt * 1000L));

    }

}
