/*
 * Exercises PermissionService and reads the raw Redis keys to pin down its layout. From the
 * assertions, a hash permission.<app> maps urlPattern@METHOD to an operation id. Each tenant's id
 * lists sit in a hash permission.<app>.<tenant>.<opId> with identity@type fields. Each test object
 * opens one Jedis connection on the permission database; the @After method deletes every key under
 * the instance prefix and closes that connection, so tests do not see each other's data.
 * secondFactorTenants touches a shared set instead, so it saves and restores that set.
 */
package com.calnetor.paas.session.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.calnetor.paas.model.session.Permission;
import com.calnetor.paas.model.usermaster.db.Authorization;
import com.calnetor.paas.model.usermaster.db.Operation;
import com.calnetor.paas.session.utils.ConfigManager;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Runs on the Redis named in session.properties, with an instance name unique to the run.
 */
public class PermissionServiceTest {
    /**
     * The prefix i plus 32 hex digits; JUnit 4 builds a new test object per test method, so each
     * test gets its own instance name.
     */
    private final String app = "i" + UUID.randomUUID().toString().replace("-", "");
    private final Jedis jedis = new Jedis(ConfigManager.get(ConfigManager.REDIS_HOST),
            ConfigManager.getInteger(ConfigManager.REDIS_PORT));

    {
        // Instance initializers run after the field initializers above them, so jedis already
        // exists when select is called.
        jedis.select(ConfigManager.getInteger(ConfigManager.REDIS_DATABASE_PERMISSION));
    }

    @After
    public void cleanUp() {
        // The trailing * matches both the instance hash and every per-tenant hash under the same
        // prefix.
        for (String key : jedis.keys("permission." + app + "*")) {
            jedis.del(key);
        }
        jedis.close();
    }

    /**
     * Returns a permission with no id lists set; each case adds only the lists it needs.
     */
    private Permission permission(String tenant, String opId, String url, Operation.Method method) {
        Permission permission = new Permission();
        permission.setInstanceName(app);
        permission.setTenantDomain(tenant);
        permission.setOperationId(opId);
        permission.setUrlPattern(url);
        permission.setMethod(method);
        return permission;
    }

    @Test
    public void putAndReadTwoTenants() {
        Permission a = permission("a.org", "1", "/orders/.*", Operation.Method.GET);
        a.setAccountWhiteList(asList("3", "7"));
        a.setRoleBlackList(asList("9"));
        a.setOrgWhiteList(asList("20"));
        Permission b = permission("b.org", "2", "/admin/.*", Operation.Method.ALL);
        b.setAccountBlackList(asList("4"));
        b.setRoleWhiteList(asList("5", "6"));
        b.setOrgBlackList(asList("21"));
        // The third entry, operation 3 with a blank pattern and no id lists, is the one
        // getPermission must leave out for a.org.
        PermissionService.putPermission(asList(a, b, permission("a.org", "3", " ", Operation.Method.GET)));

        assertNotNull(PermissionService.isTenantAccessable(app, "a.org"));
        assertNotNull(PermissionService.isTenantAccessable(app, "b.org"));
        // Only tenants named in a put get an access entry; c.org never was, so it reads null.
        assertNull(PermissionService.isTenantAccessable(app, "c.org"));

        // each tenant reads only the operations it holds lists for
        List<Permission> read = PermissionService.getPermission(app, "a.org");
        assertEquals(1, read.size());
        Permission readA = read.get(0);
        assertEquals("1", readA.getOperationId());
        assertEquals("/orders/.*", readA.getUrlPattern());
        assertEquals(Operation.Method.GET, readA.getMethod());
        assertEquals(asList("3", "7"), readA.getAccountWhiteList());
        assertEquals(asList("9"), readA.getRoleBlackList());
        assertEquals(asList("20"), readA.getOrgWhiteList());
        // A list that was never set reads back as null, not as an empty list.
        assertNull(readA.getAccountBlackList());

        Permission readB = PermissionService.getPermission(app, "b.org").get(0);
        assertEquals(Operation.Method.ALL, readB.getMethod());
        assertEquals(asList("4"), readB.getAccountBlackList());
        assertEquals(asList("5", "6"), readB.getRoleWhiteList());
        assertEquals(asList("21"), readB.getOrgBlackList());

        // a new put replaces what the instance held
        b = permission("b.org", "5", "/x", Operation.Method.PUT);
        b.setAccountWhiteList(asList("4"));
        PermissionService.putPermission(Collections.singletonList(b));
        read = PermissionService.getPermission(app, "b.org");
        assertEquals(1, read.size());
        assertEquals("/x", read.get(0).getUrlPattern());
        // The role white list from the first put is gone, so lists are not merged across puts.
        assertNull(read.get(0).getRoleWhiteList());
    }

    @Test
    public void tenantPermissionAndCaches() {
        PermissionService.addTenantPermission(app, "c.org");
        // Unboxing the returned Long into a long would throw on null, so this line also asserts
        // that the grant exists.
        long granted = PermissionService.isTenantAccessable(app, "c.org");
        // The value must lie within 5000 ms of now, which shows a grant time in epoch milliseconds
        // is stored.
        assertEquals(System.currentTimeMillis(), granted, 5000);
        PermissionService.deleteTenantPermission(app, "c.org");
        assertNull(PermissionService.isTenantAccessable(app, "c.org"));

        Permission a = permission("a.org", "1", "/.*", Operation.Method.GET);
        a.setAccountWhiteList(asList("3"));
        Permission b = permission("b.org", "1", "/.*", Operation.Method.GET);
        b.setAccountWhiteList(asList("4"));
        PermissionService.putPermission(asList(a, b));

        // Clears one tenant: its access entry and its operation hash, e.g.
        // permission.<app>.a.org.1, while b.org keeps its lists.
        PermissionService.clearAuthCache(app, "a.org");
        assertNull(PermissionService.isTenantAccessable(app, "a.org"));
        assertFalse(jedis.exists("permission." + app + ".a.org.1"));
        assertTrue(PermissionService.getPermission(app, "a.org").isEmpty());
        assertEquals(asList("4"), PermissionService.getPermission(app, "b.org").get(0).getAccountWhiteList());

        // Takes a list of instances and drops their operation data, but the tenant access entry
        // for b.org survives.
        PermissionService.clearOperationCache(asList(app));
        assertTrue(PermissionService.getPermission(app, "b.org").isEmpty());
        assertNotNull(PermissionService.isTenantAccessable(app, "b.org"));
    }

    @Test
    public void secondFactorTenants() {
        // The second-factor set is global, not per instance, so its current members are copied
        // first and put back in the finally block.
        List<String> saved = jedis.exists("permission.secondFactor")
                ? asList(jedis.smembers("permission.secondFactor").toArray(new String[0])) : null;
        try {
            PermissionService.putSecondFactorOps(asList("a." + app, "b." + app));
            assertTrue(PermissionService.isSecondFactorRequired("a." + app));
            // A put replaces the whole set: a.<app> is no longer required once only b.<app> is
            // put.
            PermissionService.putSecondFactorOps(asList("b." + app));
            assertFalse(PermissionService.isSecondFactorRequired("a." + app));
            assertTrue(PermissionService.isSecondFactorRequired("b." + app));
        } finally {
            // del followed by sadd restores the exact old members; if the set did not exist
            // before, it stays deleted.
            jedis.del("permission.secondFactor");
            if (saved != null) {
                jedis.sadd("permission.secondFactor", saved.toArray(new String[0]));
            }
        }
    }

    @Test
    public void keysAndIdLists() {
        Permission a = permission("a.org", "8", "/r", Operation.Method.DELETE);
        a.setOrgWhiteList(asList("3", "7"));
        PermissionService.putPermission(Collections.singletonList(a));
        // ids are joined with a trailing comma under the identity@type field name
        assertEquals("/r@DELETE", jedis.hkeys("permission." + app).iterator().next());
        assertEquals("8", jedis.hget("permission." + app, "/r@DELETE"));
        // The tenant hash key is permission.<app>.<tenant>.<operationId>, here operation 8 of
        // a.org.
        assertEquals("3,7,", jedis.hget("permission." + app + ".a.org.8", "ORGANIATION@WHITE_LIST"));

        // blank ids between commas are dropped; fields without exactly one "@" are skipped
        jedis.hset("permission." + app + ".a.org.8", "ROLE@BLACK_LIST", ",5,, ,6,");
        jedis.hset("permission." + app, "/bad", "9");
        jedis.hset("permission." + app, "/bad@GET@x", "9");
        List<Permission> read = PermissionService.getPermission(app, "a.org");
        // A size of 1 shows the two malformed fields were skipped without raising an error.
        assertEquals(1, read.size());
        // ",5,, ,6," splits into pieces whose empty and blank entries are dropped, leaving 5 and
        // 6.
        assertEquals(asList("5", "6"), read.get(0).getRoleBlackList());
        // getAuthList reaches the same lists by identity and type, matching the field name that
        // was written.
        assertEquals(asList("3", "7"),
                read.get(0).getAuthList(Authorization.IdentityType.ORGANIATION, Authorization.Type.WHITE_LIST));
    }
}
