/*
 * Stand-in for the mobile-master service whose badge endpoint the agent's IOSPushAdapter calls (an
 * outside service that can't be reached here). PUT /tokens/{token}/app/{appId}/badge_increase adds
 * one to the badge it keeps for that device token and app and answers the new count as JSON.
 *
 * Run: MobileMasterServer <port>
 */
package stubs.mobilemaster;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileMasterServer {

    private static final Logger logger = LoggerFactory.getLogger(MobileMasterServer.class);

    private static final Pattern BADGE_INCREASE = Pattern.compile("/tokens/([0-9A-Za-z]+)/app/(\\d+)/badge_increase");

    private final HttpServer server;
    private final Map<String, Integer> badges = new ConcurrentHashMap<String, Integer>();

    public MobileMasterServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
        logger.info("Mobile-master stand-in listening on port {}", server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher matcher = BADGE_INCREASE.matcher(exchange.getRequestURI().getPath());
        if (!matcher.matches()) {
            reply(exchange, 404, "{\"error\":\"not found\"}");
        } else if (!"PUT".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{\"error\":\"method not allowed\"}");
        } else {
            String token = matcher.group(1);
            String appId = matcher.group(2);
            int badge = badges.merge(token + "/" + appId, 1, Integer::sum);
            logger.info("Badge of token {} in app {} is now {}", token, appId, badge);
            reply(exchange, 200, String.format("{\"token\":\"%s\",\"appId\":%s,\"badge\":%d}", token, appId, badge));
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: MobileMasterServer <port>");
            System.exit(1);
        }
        new MobileMasterServer(Integer.parseInt(args[0]));
    }
}
