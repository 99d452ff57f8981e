/*
 * Stand-in for the SMS gateway that the agent's SMSAdapter posts to (an outside service that can't
 * be reached here). It takes the same form (CorpID, Pwd, Mobile, Content, Cell, SendTime), checks it
 * the way the gateway does and answers one number: a positive message id when the message is
 * accepted, or the gateway's negative error code.
 *
 * Run: SmsGateway <port> <corpId> <password>
 */
package stubs.sms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsGateway {

    private static final Logger logger = LoggerFactory.getLogger(SmsGateway.class);

    private static final Pattern MOBILE = Pattern.compile("1\\d{10}");

    private final HttpServer server;
    private final String corpId;
    private final String password;
    private final AtomicLong messageIds = new AtomicLong();

    public SmsGateway(int port, String corpId, String password) throws IOException {
        this.corpId = corpId;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
        logger.info("SMS gateway stand-in listening on port {}", server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "");
            return;
        }
        reply(exchange, 200, String.valueOf(answer(parseForm(exchange.getRequestBody()))));
    }

    /**
     * The gateway's answer: a new message id, or -1 unknown account, -2 other error (here an
     * invalid number), -3 wrong password, -4 over 10000 numbers, -6 bad SendTime, -8 content not
     * 3 to 250 characters, -9 no number.
     */
    private long answer(Map<String, String> form) {
        if (!corpId.equals(form.get("CorpID"))) {
            return -1;
        }
        if (!password.equals(form.get("Pwd"))) {
            return -3;
        }
        String mobile = form.get("Mobile");
        if (mobile == null || mobile.trim().isEmpty()) {
            return -9;
        }
        String[] mobiles = mobile.split(",");
        if (mobiles.length > 10000) {
            return -4;
        }
        for (String number : mobiles) {
            if (!MOBILE.matcher(number.trim()).matches()) {
                logger.info("Refused invalid number {}", number);
                return -2;
            }
        }
        String content = form.get("Content");
        int length = content == null ? 0 : content.codePointCount(0, content.length());
        if (length < 3 || length > 250) {
            return -8;
        }
        String sendTime = form.get("SendTime");
        if (sendTime != null && !sendTime.isEmpty()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            format.setLenient(false);
            try {
                format.parse(sendTime);
            } catch (ParseException e) {
                return -6;
            }
        }
        long id = messageIds.incrementAndGet();
        logger.info("SMS {} to {}: {}", id, mobile, content);
        return id;
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(body.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Usage: SmsGateway <port> <corpId> <password>");
            System.exit(1);
        }
        new SmsGateway(Integer.parseInt(args[0]), args[1], args[2]);
    }
}
