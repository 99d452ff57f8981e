/*
 * Integration test that starts the gateway's Spring context and launcher on a free port. Around it
 * run a local HTTP backend that echoes each request's method, path, headers and body, a local api
 * authorisation server that reads a temporary rules file, and a UDP socket that collects statsd
 * counters. Setup first removes apps left by earlier runs, then writes apps, permissions and
 * sessions straight into Redis through the session services. Each test sends requests through a
 * Jetty client and checks the echoed request, the HTTP status, or the JSON code of a gateway
 * error. The tests share the static servers, sessions and per-run account ids, and they need
 * reachable Redis and RabbitMQ.
 */
package com.calnetor.paas.gateway;

import com.calnetor.paas.gateway.model.Config;
import com.calnetor.paas.gateway.util.ConfigManager;
import com.calnetor.paas.gateway.util.DbUtil;
import com.calnetor.paas.model.session.Permission;
import com.calnetor.paas.model.session.UserSession;
import com.calnetor.paas.model.usermaster.db.Account;
import com.calnetor.paas.model.usermaster.db.Operation;
import com.calnetor.paas.session.service.AppService;
import com.calnetor.paas.session.service.PermissionService;
import com.calnetor.paas.session.service.SessionService;
import com.calnetor.paas.utility.JsonUtil;
import com.calnetor.paas.utility.StringUtil;
import com.calnetor.paas.utility.mq.MQUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.util.HttpCookieStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;
import stubs.apiauth.ApiAuthServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs the gateway from gateway-beans.xml on a free port in front of a small echoing backend,
 * with the api authorisation stand-in, on the machine's Redis and RabbitMQ.
 */
public class GatewayTest {

    private static final String DOMAIN = "gwt.example";
    /**
     * Bob and erin use ID + 1 and ID + 2, so all three ids fall between 100000 and 900001.
     */
    private static final long ID = 100000 + new Random().nextInt(800000); // fresh quota counters a run

    private static ClassPathXmlApplicationContext context;
    private static GatewayLauncher launcher;
    private static HttpServer backend;
    private static HttpServer apiAuth;
    private static DatagramSocket statsd;
    private static HttpClient client;
    /**
     * Gateway base address without a trailing slash; backendUrl does end with one.
     */
    private static String gateway;
    private static String backendUrl;
    private static String alice;
    private static String bob;

    @BeforeClass
    public static void startGateway() throws Exception {
        // Port 0 lets the system choose a free port, which is read back after start.
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            byte[] body;
            if (path.startsWith("/public/gone")) {
                // the app leaves the gateway's table while its request is under way
                AppService.removeApp("gwtgone");
                // Refreshing at once means the app is already missing when the answer comes back
                // through the gateway, which must still pass on the 404.
                ConfigManager.refreshApps();
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Redirects to an absolute backend address so a test can check that the gateway
            // rewrites Location to its own address.
            if (path.startsWith("/go")) {
                exchange.getResponseHeaders().set("Location", backendUrl + "landed");
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            StringBuilder echo = new StringBuilder(exchange.getRequestMethod() + " " + path + "\n");
            // Only the first value of each header is echoed; the JDK server changes the
            // capitalisation of header names, so the tests compare lowercased text.
            exchange.getRequestHeaders().forEach((k, v) -> echo.append(k).append(": ").append(v.get(0)).append("\n"));
            echo.append(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            body = echo.toString().getBytes(StandardCharsets.UTF_8);
            // Paths under /fail answer 500, which exercises error wrapping.
            exchange.sendResponseHeaders(path.startsWith("/fail") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        backend.start();
        backendUrl = "http://127.0.0.1:" + backend.getAddress().getPort() + "/";

        Path rules = Files.createTempFile("apiauth", ".rules");
        rules.toFile().deleteOnExit();
        // Two rules: orders paths are open to anyone, and admin paths only to root of the test
        // domain, which is why alice is refused on /admin in apiAppAskedOfAuthorisationServer.
        Files.write(rules, Arrays.asList("orders.read /orders(/.*)? *", "orders.admin /admin/.* root@" + DOMAIN));
        apiAuth = ApiAuthServer.start(0, rules);
        // Set before the context is built below, so the gateway reads this address when it loads.
        System.setProperty("gateway.api.auth.url", "http://127.0.0.1:" + apiAuth.getAddress().getPort() + "/auth");

        // Also clears apps that later tests create, so every run starts from the same app table.
        for (String app : new String[] {"gwtweb", "gwtsep", "gwtapi", "gwtnew1", "gwtnew2", "gwtgone"}) {
            AppService.removeApp(app);
        }
        // gwtweb and gwtsep differ in the two flags: gwtweb's backend 500 comes back as a JSON
        // error, and gwtsep answers an anonymous private request with -403 instead of a login
        // redirect.
        AppService.createApp("gwtweb", backendUrl, true, false, Collections.singletonList("/public/.*"));
        AppService.createApp("gwtsep", backendUrl, false, true, Collections.singletonList("/public/.*"));
        AppService.createApp("gwtapi", backendUrl, false, false, Collections.singletonList("/public/.*"));
        AppService.createApp("gwtgone", backendUrl, false, false, Collections.singletonList("/public/.*"));

        Permission secret = new Permission();
        secret.setInstanceName("gwtweb");
        secret.setTenantDomain(DOMAIN);
        secret.setUrlPattern("/secret.*");
        secret.setMethod(Operation.Method.ALL);
        secret.setOperationId("1");
        // Alice's account id is on the whitelist and bob's on the blacklist for /secret paths of
        // gwtweb, so the same URL gives 200 for one and -403 for the other.
        secret.setAccountWhiteList(Collections.singletonList(String.valueOf(ID)));
        secret.setAccountBlackList(Collections.singletonList(String.valueOf(ID + 1)));
        PermissionService.putPermission(Collections.singletonList(secret));
        // Grants the test domain the use of gwtapi.
        PermissionService.addTenantPermission("gwtapi", DOMAIN);
        alice = signIn("alice", ID);
        bob = signIn("bob", ID + 1);

        statsd = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // A 5-second receive timeout makes a missing counter end the test with an exception
        // instead of hanging it.
        statsd.setSoTimeout(5000);
        System.setProperty("gateway.statsd.port", String.valueOf(statsd.getLocalPort()));
        context = new ClassPathXmlApplicationContext("gateway-beans.xml");
        // Removed and then written again after the context starts, so old entries do not remain;
        // the rule allows 2 requests a day to /quota/ paths.
        DbUtil.removeKey("gateway.appConfig.gwtweb.throttling");
        DbUtil.setMultiValue("gateway.appConfig.gwtweb.throttling", Collections.singletonMap("/quota/.*", "2"));
        // Marks gwtapi as an api app, whose requests are then checked with the authorisation
        // server.
        DbUtil.sadd("gateway.apiApps", "gwtapi");

        int port;
        // Finds a free port by opening and closing a socket; the launcher also receives that port
        // + 1.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        gateway = "http://127.0.0.1:" + port;
        launcher = (GatewayLauncher) context.getBean("Launcher");
        int gatewayPort = port;
        // The launcher runs on its own thread, so setup can carry on and wait for the port below.
        new Thread(() -> {
            try {
                launcher.start(gatewayPort, gatewayPort + 1);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
        // Polls every 100 ms until the port accepts a connection, and rethrows the last error
        // after more than 100 tries, about 10 seconds.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }

        client = new HttpClient();
        // An empty cookie store keeps cookies from one request out of the next; tests add the
        // token cookie by hand.
        client.setCookieStore(new HttpCookieStore.Empty());
        client.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        client.stop();
        launcher.destroy();
        apiAuth.stop(0);
        backend.stop(0);
    }

    private static String signIn(String user, long id) {
        Account account = new Account();
        account.setId(id);
        account.setUserId(id);
        account.setTenantId(id);
        // A UUID without dashes, 32 hex characters.
        String token = UUID.randomUUID().toString().replace("-", "");
        SessionService.createSession(account, user + "@" + DOMAIN, token, UserSession.TokenType.WEB);
        return token;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Request request(String method, String path, String token, String... headers) {
        // Redirects are not followed, so tests can check the 302 and its Location header.
        Request request = client.newRequest(gateway + path).method(method).followRedirects(false);
        if (token != null) {
            request.header("Cookie", "cloud-sso-token=" + token);
        }
        // Headers come as name and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return request;
    }

    private static ContentResponse get(String path, String token, String... headers) throws Exception {
        return request("GET", path, token, headers).send();
    }

    /** The JSON code the gateway answers with, always under status 200. */
    private static int code(ContentResponse response) throws Exception {
        assertEquals(200, response.getStatus());
        return JsonUtil.readTree(response.getContentAsString()).get("code").asInt();
    }

    @Test
    public void proxiesWithSessionHeadersAndRewrites() throws Exception {
        // The first configured origin, so the CORS header is expected to come back.
        String origin = ConfigManager.getConfig().getCorsHosts().split(",")[0];
        ContentResponse response = get("/gwtweb/echo?x=1", alice, "Origin", origin);
        String echo = response.getContentAsString().toLowerCase();
        assertEquals(200, response.getStatus());
        assertTrue(echo, echo.startsWith("get /echo?x=1\n"));
        assertTrue(echo, echo.contains("calnetorprincipalname: alice@" + DOMAIN));
        assertTrue(echo, echo.contains("calnetoruser: " + ID) && echo.contains("calnetortenant: " + ID));
        assertTrue(echo, echo.contains("calnetorsessionkey: " + alice) && echo.contains("calnetorappkey: gwtweb"));
        assertTrue(echo, echo.contains("host: " + backendUrl.substring(7, backendUrl.length() - 1)));
        assertEquals("CloudGateway", response.getHeaders().get("Server"));
        assertEquals(origin, response.getHeaders().get("Access-Control-Allow-Origin"));

        response = request("POST", "/gwtweb/form", alice).content(new StringContentProvider("a=b")).send();
        assertTrue(response.getContentAsString(), response.getContentAsString().startsWith("POST /form\n"));
        assertTrue(response.getContentAsString().endsWith("\na=b"));

        response = get("/gwtweb/go", alice);
        assertEquals(302, response.getStatus());
        // The backend's address in Location is rewritten to the gateway's address with the app
        // prefix.
        assertEquals(gateway + "/gwtweb/landed", response.getHeaders().get("Location"));

        // one statsd counter per app and tenant
        String counter = "gateway.gwtweb." + ID + ":1|c";
        String received = "";
        // Reads packets until one holds the counter line; a packet can carry several lines and
        // other counters, and the socket timeout ends the wait with an exception.
        while (!Arrays.asList(received.split("\n")).contains(counter)) {
            DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
            statsd.receive(packet);
            received = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void backendErrorForAnAppGoneMeanwhileIsPassedOn() throws Exception {
        // No token is sent, and /public/ paths are open, so the request reaches the backend that
        // removes the app.
        ContentResponse response = get("/gwtgone/public/gone", null);
        assertEquals(404, response.getStatus());
        assertEquals("CloudGateway", response.getHeaders().get("Server"));
    }

    @Test
    public void unknownAppIsNotFound() throws Exception {
        assertEquals(404, code(get("/gwtnosuch/x", alice)));
    }

    @Test
    public void anonymousVisitGetsSessionAndNeedsLogin() throws Exception {
        ContentResponse response = get("/gwtweb/public/page", null);
        assertEquals(200, response.getStatus());
        String cookie = response.getHeaders().get("Set-Cookie");
        assertTrue(cookie, cookie.startsWith("cloud-sso-token="));
        // The token lies between the cookie name and the first ';' of Set-Cookie.
        String token = cookie.substring("cloud-sso-token=".length(), cookie.indexOf(';'));
        assertEquals("Anonymous", SessionService.getSessionByToken(token).getPrincipalName());
        assertTrue(response.getContentAsString().contains("GET /public/page"));

        response = get("/gwtweb/private", token);
        assertEquals(302, response.getStatus());
        // A browser-style request gets a 302 to the login page with the original URL as
        // RelayState; with Accept: application/json the same request gets -407.
        assertTrue(response.getHeaders().get("Location"), response.getHeaders().get("Location")
                .endsWith("/login.html?RelayState=" + java.net.URLEncoder.encode(gateway + "/gwtweb/private", "UTF-8")));
        assertEquals(-407, code(get("/gwtweb/private", token, "Accept", "application/json")));
        // gwtsep refuses the anonymous session with -403 instead of sending it to log in.
        assertEquals(-403, code(get("/gwtsep/private", token)));
    }

    @Test
    public void authorisationFollowsTenantAndLists() throws Exception {
        assertEquals(200, get("/gwtweb/secret/1", alice).getStatus());
        assertEquals(-403, code(get("/gwtweb/secret/1", bob)));
        assertEquals(200, get("/gwtweb/open", bob).getStatus());
        Account other = new Account();
        other.setId(ID);
        other.setUserId(ID);
        other.setTenantId(ID);
        String token = UUID.randomUUID().toString().replace("-", "");
        SessionService.createSession(other, "carol@nogrant.example", token, UserSession.TokenType.WEB);
        // Carol has alice's account id but a different domain, and she is refused with -403 on a
        // path that bob may use.
        assertEquals(-403, code(get("/gwtweb/open", token)));
    }

    @Test
    public void throttlingStopsPastQuota() throws Exception {
        assertEquals(200, get("/gwtweb/quota/1", alice).getStatus());
        assertEquals(200, get("/gwtweb/quota/2", alice).getStatus());
        assertEquals(-402, code(get("/gwtweb/quota/3", alice)));
        // the day's counter ends at the next midnight
        String key = "throttling." + StringUtil.md5(String.format("gwtweb./quota/.*.%s.%d.%d",
                new SimpleDateFormat("yyyyMMdd").format(new Date()), ID, ID));
        long ttl = context.getBean("redisTemplateBasic", StringRedisTemplate.class).getExpire(key);
        // 86400 minus the seconds since UTC midnight, e.g. 3600 at 23:00 UTC; the TTL must lie
        // within 60 seconds below that.
        long secondsToMidnight = 86400 - System.currentTimeMillis() / 1000 % 86400;
        assertTrue(ttl + " " + secondsToMidnight, ttl <= secondsToMidnight && ttl > secondsToMidnight - 60);
        // Paths outside /quota/ are not counted.
        assertEquals(200, get("/gwtweb/other", alice).getStatus());
    }

    @Test
    public void attackPreventionBlacklistsBusyToken() throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        // An anonymous session with no account behind it.
        SessionService.createSession(null, "Anonymous", token, UserSession.TokenType.WEB);
        int code = 0;
        int requests = 0;
        // Repeats until refused, up to 4000 tries; the refusal must come only after more than 1000
        // requests, and the token must then be listed in Redis under "blacklist.ip.".
        while (code != -403 && requests < 4000) {
            code = code(get("/gwtweb/private", token, "Accept", "application/json"));
            requests++;
        }
        assertEquals(-403, code);
        assertTrue(String.valueOf(requests), requests > 1000);
        assertEquals("1", DbUtil.get("blacklist.ip." + token));
    }

    @Test
    public void apiAppAskedOfAuthorisationServer() throws Exception {
        StringRedisTemplate statistic = context.getBean("redisTemplateStatistic", StringRedisTemplate.class);
        String principal = "alice@" + DOMAIN;
        // A per-principal hash that counts uses of each scope; the value can be null on a fresh
        // store, which the check below allows for.
        Object before = statistic.opsForHash().get(principal, "orders.read");
        String bearer = "Bearer " + alice;
        ContentResponse response = request("GET", "/gwtapi/orders/7", null, "Authorization", bearer).send();
        assertTrue(response.getContentAsString().startsWith("GET /orders/7"));
        Object after = statistic.opsForHash().get(principal, "orders.read");
        assertEquals(before == null ? 1 : Long.parseLong(before.toString()) + 1, Long.parseLong(after.toString()));

        assertEquals(-403, code(request("GET", "/gwtapi/admin/x", null, "Authorization", bearer).send()));
        // No rule matches /unknown, which is answered with JSON code 404.
        assertEquals(404, code(request("GET", "/gwtapi/unknown", null, "Authorization", bearer).send()));
    }

    @Test
    public void logoutRemovesSessionAndBroadcasts() throws Exception {
        Config config = ConfigManager.getConfig();
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(config.getMqHost());
        factory.setPort(Integer.parseInt(config.getMqPort()));
        factory.setUsername(config.getMqUsername());
        factory.setPassword(config.getMqPassword());
        factory.setVirtualHost(config.getMqVHost());
        try (com.rabbitmq.client.Connection connection = factory.newConnection();
                Channel channel = connection.createChannel()) {
            // A server-named queue is bound to the fanout exchange before logout, so the broadcast
            // cannot be missed.
            channel.exchangeDeclare("session_queue", "fanout");
            String queue = channel.queueDeclare().getQueue();
            channel.queueBind(queue, "session_queue", "");

            String token = signIn("erin", ID + 2);
            ContentResponse response = get("/logout?RelayState=back", token);
            assertEquals(302, response.getStatus());
            // Logout redirects to the identity provider's logout page and keeps the RelayState.
            assertEquals(config.getIdpUrl() + "/logout?RelayState=back", response.getHeaders().get("Location"));
            assertNull(SessionService.getSessionByToken(token));

            GetResponse message = null;
            // Polls up to 50 times at 100 ms; if nothing arrives, message stays null and getBody
            // throws.
            for (int i = 0; i < 50 && message == null; i++) {
                Thread.sleep(100);
                message = channel.basicGet(queue, true);
            }
            String body = new String(message.getBody(), StandardCharsets.UTF_8);
            assertTrue(body, body.contains("\"logout\"") && body.contains(token));
        }
    }

    @Test
    public void refreshPicksUpNewApps() throws Exception {
        assertEquals(404, code(get("/gwtnew1/public/x", null)));
        AppService.createApp("gwtnew1", backendUrl, false, false, Collections.singletonList("/public/.*"));
        get("/refreshApps", null);
        assertEquals(200, get("/gwtnew1/public/x", null).getStatus());

        AppService.createApp("gwtnew2", backendUrl, false, false, Collections.singletonList("/public/.*"));
        Config config = ConfigManager.getConfig();
        Map<String, String> params = new HashMap<>();
        params.put("host", config.getMqHost());
        params.put("port", config.getMqPort());
        params.put("username", config.getMqUsername());
        params.put("password", config.getMqPassword());
        params.put("vhost", config.getMqVHost());
        MQUtil mqUtil = new MQUtil(params);
        // a message sent before the gateway's consumer has bound its queue is lost, so repeat it
        int status = 0;
        for (int i = 0; i < 100 && status != 200; i++) {
            // Publishes again every tenth try, about once a second, while checking every 100 ms.
            if (i % 10 == 0) {
                mqUtil.publishToExchange("refresh_app", "fanout", "refresh");
            }
            Thread.sleep(100);
            status = get("/gwtnew2/public/x", null).getStatus();
        }
        assertEquals(200, status);
    }

    @Test
    public void preflightAndErrorsAnswered() throws Exception {
        String origin = ConfigManager.getConfig().getCorsHosts().split(",")[0];
        // Preflight from a configured origin: the allowed headers echo the requested ones.
        ContentResponse response = request("OPTIONS", "/gwtweb/x", null, "Origin", origin,
                "Access-Control-Request-Method", "PUT", "Access-Control-Request-Headers", "content-type").send();
        assertEquals(200, response.getStatus());
        assertEquals(origin, response.getHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("content-type", response.getHeaders().get("Access-Control-Allow-Headers"));
        // An origin that is not listed gets no CORS header.
        assertNull(request("OPTIONS", "/gwtweb/x", null, "Origin", "http://elsewhere.example").send()
                .getHeaders().get("Access-Control-Allow-Origin"));

        // on its own connection: the backend exchange of a wrapped error may still end after the answer
        JsonNode error = JsonUtil.readTree(get("/gwtweb/fail", alice, "Connection", "close").getContentAsString());
        // gwtweb wraps the backend's 500 as JSON code 500 under HTTP status 200.
        assertEquals(500, error.get("code").asInt());
        assertEquals("Server Error", error.get("message").asText());
    }
}
