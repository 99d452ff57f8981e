/*
 * Stands in for an S3-compatible object store, the endpoint that S3Util (007_utility) reaches
 * through the AWS SDK for Java 1.x. It answers path-style requests (/bucket/key) for the calls
 * S3Util makes: list, create and delete buckets, put and get objects, canned ACLs (x-amz-acl)
 * on buckets and objects, and GET on a presigned URL. Buckets, objects and ACLs are kept in
 * memory. ETags are the content's MD5; errors are S3's XML error bodies. Signatures are not
 * checked. Run: S3StandIn <host> <port>
 */
package stubs.s3;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class S3StandIn implements HttpHandler {

    private static class Bucket {
        final Date created = new Date();
        final Map<String, StoredObject> objects = new TreeMap<String, StoredObject>();
        String acl = "private";
    }

    private static class StoredObject {
        byte[] data;
        String etag;
        String contentType;
        Date modified;
        String acl = "private";
    }

    private final Map<String, Bucket> buckets = new TreeMap<String, Bucket>();
    private long requestId = 0;

    public static HttpServer start(String host, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", new S3StandIn());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args[0], Integer.parseInt(args[1]));
        System.out.println("S3 stand-in listening on " + server.getAddress());
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        boolean acl = query != null && Arrays.asList(query.split("&")).contains("acl");
        String[] parts = path.substring(1).split("/", 2);
        String bucketName = parts[0];
        String key = parts.length > 1 ? parts[1] : "";
        Bucket bucket = buckets.get(bucketName);
        String cannedAcl = ex.getRequestHeaders().getFirst("x-amz-acl");
        ex.getResponseHeaders().set("x-amz-request-id", Long.toString(++requestId));
        int status;
        try {
            if (bucketName.isEmpty()) {
                status = "GET".equals(method) ? listBuckets(ex) : error(ex, 405, "MethodNotAllowed", path);
            } else if (key.isEmpty() && "PUT".equals(method) && !acl) {
                if (bucket == null) {
                    buckets.put(bucketName, new Bucket());
                }
                ex.getResponseHeaders().set("Location", "/" + bucketName);
                status = send(ex, 200, null);
            } else if (bucket == null) {
                status = error(ex, 404, "NoSuchBucket", path);
            } else if (key.isEmpty() && "PUT".equals(method)) {
                // Only a canned ACL header is read; an ACL sent as an XML body, which S3 accepts,
                // leaves acl null here.
                bucket.acl = cannedAcl;
                status = send(ex, 200, null);
            } else if (key.isEmpty() && "DELETE".equals(method)) {
                if (!bucket.objects.isEmpty()) {
                    status = error(ex, 409, "BucketNotEmpty", path);
                } else {
                    buckets.remove(bucketName);
                    status = send(ex, 204, null);
                }
            } else if (!key.isEmpty() && "PUT".equals(method) && !acl) {
                // Unlike S3, Content-MD5 is not checked and x-amz-meta-* headers are not stored,
                // so objects come back without user metadata.
                status = putObject(ex, bucket, key);
            } else if (!key.isEmpty() && bucket.objects.get(key) == null) {
                status = error(ex, 404, "NoSuchKey", path);
            } else if (!key.isEmpty() && "PUT".equals(method)) {
                bucket.objects.get(key).acl = cannedAcl;
                status = send(ex, 200, null);
            } else if (!key.isEmpty() && "GET".equals(method)) {
                StoredObject o = bucket.objects.get(key);
                Headers h = ex.getResponseHeaders();
                h.set("ETag", o.etag);
                h.set("Content-Type", o.contentType);
                h.set("Last-Modified", format("EEE, dd MMM yyyy HH:mm:ss 'GMT'", o.modified));
                // Range headers are ignored and the whole object is always sent, where S3 would
                // answer 206 with just the range.
                status = send(ex, 200, o.data);
            } else {
                // Listing a bucket, HEAD, and deleting an existing object all end here with 405,
                // though S3 supports each.
                status = error(ex, 405, "MethodNotAllowed", path);
            }
        } finally {
            ex.close();
        }
        System.out.println(method + " " + ex.getRequestURI() + (cannedAcl != null ? " x-amz-acl=" + cannedAcl : "")
                + " -> " + status);
    }

    private int listBuckets(HttpExchange ex) throws IOException {
        StringBuilder xml = new StringBuilder("<ListAllMyBucketsResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Buckets>");
        for (Map.Entry<String, Bucket> e : buckets.entrySet()) {
            xml.append("<Bucket><Name>").append(escape(e.getKey())).append("</Name><CreationDate>")
                    .append(format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", e.getValue().created)).append("</CreationDate></Bucket>");
        }
        return sendXml(ex, 200, xml.append("</Buckets></ListAllMyBucketsResult>").toString());
    }

    private int putObject(HttpExchange ex, Bucket bucket, String key) throws IOException {
        Headers in = ex.getRequestHeaders();
        String sha = in.getFirst("x-amz-content-sha256");
        byte[] data = sha != null && sha.startsWith("STREAMING-")
                ? decodeAwsChunked(ex.getRequestBody()) : readAll(ex.getRequestBody());
        StoredObject o = new StoredObject();
        o.data = data;
        o.etag = "\"" + md5Hex(data) + "\"";
        o.contentType = in.getFirst("Content-Type") != null ? in.getFirst("Content-Type") : "binary/octet-stream";
        o.modified = new Date();
        if (in.getFirst("x-amz-acl") != null) {
            o.acl = in.getFirst("x-amz-acl");
        }
        bucket.objects.put(key, o);
        ex.getResponseHeaders().set("ETag", o.etag);
        return send(ex, 200, null);
    }

    /** Body of a signed streaming upload: "hex-size;chunk-signature=...\r\n" data "\r\n", ending with size 0. */
    private static byte[] decodeAwsChunked(InputStream body) throws IOException {
        DataInputStream in = new DataInputStream(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) != '\n' && c != -1) {
                line.append((char) c);
            }
            String size = line.toString().split(";")[0].trim();
            if (c == -1 || size.isEmpty() || Integer.parseInt(size, 16) == 0) {
                return out.toByteArray();
            }
            byte[] chunk = new byte[Integer.parseInt(size, 16)];
            in.readFully(chunk);
            out.write(chunk);
            in.readFully(new byte[2]);
        }
    }

    private static int error(HttpExchange ex, int status, String code, String resource) throws IOException {
        String message = "BucketNotEmpty".equals(code) ? "The bucket you tried to delete is not empty"
                : "NoSuchBucket".equals(code) ? "The specified bucket does not exist"
                : "NoSuchKey".equals(code) ? "The specified key does not exist."
                : "The specified method is not allowed against this resource.";
        return sendXml(ex, status, "<Error><Code>" + code + "</Code><Message>" + message + "</Message><Resource>"
                + escape(resource) + "</Resource><RequestId>" + ex.getResponseHeaders().getFirst("x-amz-request-id")
                + "</RequestId></Error>");
    }

    private static int sendXml(HttpExchange ex, int status, String xml) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        return send(ex, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange ex, int status, byte[] body) throws IOException {
        boolean empty = body == null || body.length == 0;
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
        return status;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String format(String pattern, Date date) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
