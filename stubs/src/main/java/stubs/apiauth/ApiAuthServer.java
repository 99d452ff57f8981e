/*
 * Stand-in for the API authorisation server behind the gateway's apiAuthUrl (an outside service
 * that can't be had here). The gateway's ApiAuthorizationHandler asks GET <url>?user=<principal>
 * &param=<path and query of the api call>; the answer is {"code":..,"message":..,"data":..} in the
 * codes that handler reads: 1 with the api id as data, -2 for a missing parameter, -3 when no rule
 * knows the url, -4 when the rules can't be read, -1 when rules know the url but not for this user.
 *
 * The rules file is read on each request; one rule a line, "#" starts a comment:
 *   <api id> <url regex, matched against the path without its query> <user>[,<user>...] or *
 *
 * Run: ApiAuthServer <port> <rules file>
 */
package stubs.apiauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiAuthServer {

    private static final Logger logger = LoggerFactory.getLogger(ApiAuthServer.class);

    public static HttpServer start(int port, Path rules) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> answer(exchange, rules));
        server.start();
        logger.info("api authorisation stand-in on port {}, rules {}", server.getAddress().getPort(), rules);
        return server;
    }

    private static void answer(HttpExchange exchange, Path rules) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = decide(query.get("user"), query.get("param"), rules);
        logger.info("user={} param={} -> {}", query.get("user"), query.get("param"), body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String decide(String user, String param, Path rules) {
        if (user == null || user.isEmpty() || param == null || param.isEmpty()) {
            return json(-2, "missing user or param", null);
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(rules, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return json(-4, "rules unreadable: " + e.getMessage(), null);
        }
        String path = param.split("\\?", 2)[0];
        boolean known = false;
        for (String line : lines) {
            String[] rule = line.trim().split("\\s+");
            if (rule.length < 3 || rule[0].startsWith("#") || !path.matches(rule[1])) {
                continue;
            }
            known = true;
            List<String> users = Arrays.asList(rule[2].split(","));
            if (users.contains("*") || users.contains(user)) {
                return json(1, "authorized", rule[0]);
            }
        }
        return known ? json(-1, "not allowed for " + user, null) : json(-3, "no api for " + path, null);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static String json(int code, String message, String data) {
        return String.format("{\"code\":%d,\"message\":%s,\"data\":%s}", code, quote(message),
                data == null ? "null" : quote(data));
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            logger.error("Need arguments: port and rules file.");
            System.exit(1);
        }
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
    }
}
