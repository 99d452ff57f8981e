/*
 * Exercises SessionService and its RabbitMQ logout path against live Redis and RabbitMQ servers.
 * Each test instance makes a random hex id that appears in every Redis key and principal it
 * touches, so cleanUp can find and delete just those keys after each test. The test's own Jedis
 * connection reads the session database directly to check hashes and TTLs beside SessionService's
 * answers. Session tests build accounts with account(), call SessionService, then compare its
 * results with Redis; the two messaging tests either listen on the logout exchange themselves or
 * run LogoutConsumer and publish to it.
 */
package com.calnetor.paas.session.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.calnetor.paas.model.session.Message;
import com.calnetor.paas.model.session.UserSession;
import com.calnetor.paas.model.session.UserSession.TokenType;
import com.calnetor.paas.model.usermaster.db.Account;
import com.calnetor.paas.model.usermaster.db.Organization;
import com.calnetor.paas.model.usermaster.db.Role;
import com.calnetor.paas.session.constants.MQConstants;
import com.calnetor.paas.session.mq.LogoutConsumer;
import com.calnetor.paas.session.mq.Publisher;
import com.calnetor.paas.session.utils.ConfigManager;
import com.calnetor.paas.session.utils.JsonUtil;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Runs on the Redis and RabbitMQ named in session.properties, with keys unique to the run.
 */
public class SessionServiceTest {
    /**
     * Dashes are stripped so the id is 32 hex characters; the same id goes into tokens, the
     * principal and account names, so the KEYS pattern in cleanUp matches them all.
     */
    private final String id = UUID.randomUUID().toString().replace("-", "");
    /**
     * Matches the username "u"+id and domain "t"+id+".org" that account() sets, so the role and
     * organization lookups below find the sets cached from those fields.
     */
    private final String principal = "u" + id + "@t" + id + ".org";
    private final Jedis jedis = new Jedis(ConfigManager.get(ConfigManager.REDIS_HOST),
            ConfigManager.getInteger(ConfigManager.REDIS_PORT));

    {
        // Points this connection at the session-info database so exists, ttl and hget look where
        // sessions are stored; the instance initializer runs after the field initializers above,
        // so jedis is already set.
        jedis.select(ConfigManager.getInteger(ConfigManager.REDIS_DATABASE_SESSION_INFO));
    }

    @After
    public void cleanUp() {
        // Keys without the run's id, such as one named "@tsc", are not matched and so are not
        // removed here.
        for (String key : jedis.keys("*" + id + "*")) {
            jedis.del(key);
        }
        jedis.close();
    }

    /**
     * Builds an account with fixed ids and tenant 3, one Role per given id and one Organization
     * whose id is 100 times the number of roles: account(1, 2) gives organization 200, account(5)
     * gives 100, account() gives 0 and an empty role set.
     */
    private Account account(long... roleIds) {
        Account account = new Account();
        account.setId(7);
        account.setUserId(70L);
        account.setTenantId(3);
        account.setUsername("u" + id);
        account.setDomain("t" + id + ".org");
        Set<Role> roles = new HashSet<>();
        for (long roleId : roleIds) {
            Role role = new Role();
            role.setId(roleId);
            roles.add(role);
        }
        account.setRoles(roles);
        Organization org = new Organization();
        org.setId(roleIds.length * 100);
        account.setOrganizations(new HashSet<>(asList(org)));
        return account;
    }

    /**
     * The expected sets hold strings because getAccountRole and getAccountOrganization return ids
     * as strings.
     */
    private static Set<String> set(String... ids) {
        return new HashSet<>(asList(ids));
    }

    @Test
    public void createReadAndSlide() {
        String token = "a" + id;
        SessionService.createSession(account(1, 2), principal, token, TokenType.WEB);
        // Shortens the key TTL to 100 s and the stored expiry to 100 s ahead, so the next read can
        // be seen to push both back out.
        jedis.expire(token, 100);
        jedis.hset(token, "expiry", String.valueOf(System.currentTimeMillis() + 100000));

        UserSession session = SessionService.getSessionByToken(token);
        assertEquals(principal, session.getPrincipalName());
        assertEquals(3, session.getTenantId());
        assertEquals(TokenType.WEB, session.getType());
        // a web session slides back to 7200 s, in the hash and the TTL
        assertTrue(Long.parseLong(jedis.hget(token, "expiry")) > System.currentTimeMillis() + 7000000);
        assertTrue(jedis.ttl(token) > 7000);
        // the second-factor window opens only by refreshSessionSecurityExpire
        assertEquals(0, session.getSecureExpiry());
        SessionService.refreshSessionSecurityExpire(token);
        long secure = SessionService.getSessionByToken(token).getSecureExpiry();
        // The secure expiry must land after 800 s and at most 900 s from the check; a value of now
        // plus 900000 ms set just before the check passes both bounds.
        assertTrue(secure > System.currentTimeMillis() + 800000 && secure <= System.currentTimeMillis() + 900000);
        // Refreshing a token with no session must not create a key for it.
        SessionService.refreshSessionSecurityExpire("none" + id);
        assertFalse(jedis.exists("none" + id));

        // Roles and organizations are read by principal, not by token.
        assertEquals(set("1", "2"), SessionService.getAccountRole(principal));
        assertEquals(set("200"), SessionService.getAccountOrganization(principal));
        // A blank token and an unknown token both read as no session.
        assertNull(SessionService.getSessionByToken(" "));
        assertNull(SessionService.getSessionByToken("none" + id));
    }

    @Test
    public void updateRolesAndOrganizations() {
        Account account = account(1, 2);
        SessionService.createSession(account, principal, "a" + id, TokenType.WEB);
        Account changed = account(5);
        // The changed account has only role 5 and so organization 100; the expected sets show the
        // cached ones are replaced, not merged with 1 and 2.
        SessionService.updateAccountRole(changed);
        SessionService.updateAccountOrganization(changed);
        assertEquals(set("5"), SessionService.getAccountRole(principal));
        assertEquals(set("100"), SessionService.getAccountOrganization(principal));
        // an account without cached sets gets none
        changed.setUsername("other" + id);
        SessionService.updateAccountRole(changed);
        // Rebuilds the principal "other"+id+"@t"+id+".org" from the new username and the same
        // domain, showing role sets are keyed by username and domain.
        assertNull(SessionService.getAccountRole("other" + principal.substring(principal.indexOf('@'))));
        // an account without roles leaves no role set
        SessionService.createSession(account(), principal, "b" + id, TokenType.WEB);
        // The second session for the same principal has no roles, and the role set left by the
        // first session is gone.
        assertNull(SessionService.getAccountRole(principal));
    }

    @Test
    public void tscMapping() {
        SessionService.addTscMapping("a" + id, principal);
        assertEquals(principal, SessionService.getTscMapping("a" + id));
        assertTrue(jedis.ttl("a" + id + "@tsc") > 7000);
        SessionService.addTscMapping("", principal);
        assertFalse(jedis.exists("@tsc"));
    }

    @Test
    public void expiryByTokenType() {
        long now = System.currentTimeMillis();
        // An OAuth2 session may be created with a null account under the name "Anonymous".
        SessionService.createSession(null, "Anonymous", "o" + id, TokenType.OAUTH2);
        SessionService.createSession(account(), principal, "r" + id, TokenType.REMEMBERED_WEB);
        SessionService.createSession(account(), principal, "p" + id, TokenType.PERMANENT);
        // key TTL is the token lifetime plus the 2 s window
        assertEquals(7202, jedis.ttl("o" + id), 1);
        // A remembered web session gets 30 days, 2592000 s, plus the same 2 s.
        assertEquals(30 * 24 * 3600 + 2, jedis.ttl("r" + id), 1);
        // A TTL of -1 means the permanent key has no expiry in Redis, and its session reports
        // Long.MAX_VALUE.
        assertEquals(-1L, (long) jedis.ttl("p" + id));
        assertEquals(Long.MAX_VALUE, SessionService.getSessionByToken("p" + id).getExpiry());
        UserSession anonymous = SessionService.getSessionByToken("o" + id);
        // The session created without an account reports account id -1.
        assertEquals(-1, anonymous.getAccountId());
        // Expiry is creation time plus 7200000 ms, checked within 2 s.
        assertEquals(now + 7200000, anonymous.getExpiry(), 2000);

        // only web sessions slide
        jedis.expire("o" + id, 100);
        SessionService.getSessionByToken("o" + id);
        // The OAuth2 key keeps the shortened TTL after a read, unlike the web session in
        // createReadAndSlide.
        assertTrue(jedis.ttl("o" + id) <= 100);
        // a session past its expiry is gone even while Redis holds it
        jedis.hset("o" + id, "expiry", String.valueOf(now - 1));
        // Setting the stored expiry 1 ms before creation time makes the read return null although
        // the key still exists.
        assertNull(SessionService.getSessionByToken("o" + id));
    }

    @Test
    public void removeSessionBroadcastsLogout() throws Exception {
        // try-with-resources closes the connection and with it the channel and its server-named
        // queue.
        try (Connection connection = connect()) {
            Channel channel = connection.createChannel();
            // The fanout exchange is declared and a fresh queue bound before removeSession runs,
            // so the logout broadcast is routed here and not lost.
            channel.exchangeDeclare(MQConstants.QUEUE_NAME, "fanout");
            String queue = channel.queueDeclare().getQueue();
            channel.queueBind(queue, MQConstants.QUEUE_NAME, "");

            SessionService.createSession(account(1), principal, "a" + id, TokenType.WEB);
            SessionService.removeSession("a" + id);
            assertFalse(jedis.exists("a" + id));
            assertNull(SessionService.getSessionByToken("a" + id));

            GetResponse response = null;
            // Polls up to 50 times with a 100 ms pause after each try, about 5 s, with auto-ack;
            // if nothing arrives response stays null and the test fails at getBody.
            for (int i = 0; i < 50 && response == null; i++, Thread.sleep(100)) {
                response = channel.basicGet(queue, true);
            }
            // The body is the JSON Message carrying the logout action and the removed token as
            // data.
            Message message = JsonUtil.toObject(new String(response.getBody(), StandardCharsets.UTF_8), Message.class);
            assertEquals(MQConstants.LOGOUT_ACTION, message.getAction());
            assertEquals("a" + id, message.getData());
        }
    }

    @Test
    public void logoutConsumerRemovesSession() throws Exception {
        // A daemon thread does not keep the JVM alive after the tests end.
        LogoutConsumer consumer = new LogoutConsumer();
        consumer.setDaemon(true);
        consumer.start();
        String token = "a" + id;
        SessionService.createSession(account(1), principal, token, TokenType.WEB);
        // a message sent before the consumer's queue is bound is lost, so repeat it
        for (int i = 0; i < 100 && jedis.exists(token); i++, Thread.sleep(100)) {
            if (i % 10 == 0) {
                Publisher.broadcastLogout(token);
            }
        }
        assertFalse(jedis.exists(token));

        // other actions and bad JSON are dropped; the consumer goes on with the next message
        SessionService.createSession(account(1), principal, "b" + id, TokenType.WEB);
        SessionService.createSession(account(1), principal, "c" + id, TokenType.WEB);
        // Published straight to the exchange, not through Publisher, so the consumer meets an
        // action other than logout and then text that is not JSON.
        publish("{\"action\":\"update\",\"data\":\"b" + id + "\"}");
        publish("not json");
        Publisher.broadcastLogout("c" + id);
        // The messages go out in the order b, junk, c; c being removed shows the consumer got past
        // the first two, and b surviving shows the update action removed nothing.
        for (int i = 0; i < 50 && jedis.exists("c" + id); i++) {
            Thread.sleep(100);
        }
        assertFalse(jedis.exists("c" + id));
        assertTrue(jedis.exists("b" + id));
    }

    /**
     * Uses the same host, port, credentials and virtual host settings as the code under test, so
     * both reach the same broker.
     */
    private static Connection connect() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(ConfigManager.get(ConfigManager.MQ_HOST));
        factory.setPort(ConfigManager.getInteger(ConfigManager.MQ_PORT));
        factory.setUsername(ConfigManager.get(ConfigManager.MQ_USERNAME));
        factory.setPassword(ConfigManager.get(ConfigManager.MQ_PASSWORD));
        factory.setVirtualHost(ConfigManager.get(ConfigManager.MQ_VHOST));
        return factory.newConnection();
    }

    /**
     * Declares the fanout exchange with the same arguments before publishing raw UTF-8 bytes to it
     * with no message properties.
     */
    private static void publish(String body) throws Exception {
        try (Connection connection = connect()) {
            Channel channel = connection.createChannel();
            channel.exchangeDeclare(MQConstants.QUEUE_NAME, "fanout");
            channel.basicPublish(MQConstants.QUEUE_NAME, "", null, body.getBytes(StandardCharsets.UTF_8));
        }
    }
}
