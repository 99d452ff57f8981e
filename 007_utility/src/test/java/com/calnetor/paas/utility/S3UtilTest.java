/*
 * Runs S3Util against a local HTTP server started by S3StandIn.start, with the keys, host and SSL
 * flag from s3.properties but the port the server actually got. The server and client are static
 * and shared by all tests, so buckets made in one test remain for the others. The tests cover a
 * bucket and object round trip with ACLs and a download URL, the S3 error codes of three failing
 * calls, and the URL scheme under the SSL flag.
 */
package com.calnetor.paas.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.s3.S3StandIn;

public class S3UtilTest {

    private static HttpServer server;
    private static S3Util s3;

    @BeforeClass
    public static void startStandIn() throws Exception {
        Properties settings = new Properties();
        try (InputStream in = S3UtilTest.class.getResourceAsStream("/s3.properties")) {
            settings.load(in);
        }
        // Port 0 lets the system pick a free port; the endpoint below is built from the address
        // the server bound.
        server = S3StandIn.start(settings.getProperty("s3.host"), 0);
        s3 = new S3Util(settings.getProperty("s3.accessKey"), settings.getProperty("s3.secretKey"),
                settings.getProperty("s3.host") + ":" + server.getAddress().getPort(),
                Boolean.parseBoolean(settings.getProperty("s3.ssl")));
    }

    @AfterClass
    public static void stopStandIn() {
        // stop(0) closes at once without waiting for exchanges in progress.
        server.stop(0);
    }

    private static List<String> bucketNames() {
        List<String> names = new ArrayList<String>();
        for (Bucket bucket : s3.listBuckets()) {
            names.add(bucket.getName());
        }
        return names;
    }

    @Test
    public void bucketsAndObjectsRoundTrip() throws Exception {
        // 70000 bytes of the pattern i*31 cut to a byte, large enough that StreamUtil's 4096-byte
        // buffer needs many reads.
        byte[] content = new byte[70000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        s3.createBucket("round-trip");
        s3.createBucket("round-trip-empty");
        // containsAll allows for buckets left by other tests.
        assertTrue(bucketNames().containsAll(Arrays.asList("round-trip", "round-trip-empty")));

        s3.createObject("round-trip", "dir/data.bin", content);
        s3.createObject("round-trip", "note.txt", "hello".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(content, s3.retrieveObject("round-trip", "dir/data.bin"));
        assertEquals("hello", new String(s3.retrieveObject("round-trip", "note.txt"), StandardCharsets.UTF_8));

        // The ACL calls are checked only for not throwing.
        s3.setObjectAcl("round-trip", "note.txt", CannedAccessControlList.PublicRead);
        s3.setBucketAcl("round-trip", CannedAccessControlList.PublicRead);

        // The URL is fetched with plain URL streaming, outside the SDK client, and must return the
        // same bytes.
        URL url = s3.generateDownloadUrl("round-trip", "dir/data.bin");
        try (InputStream in = url.openStream()) {
            assertArrayEquals(content, StreamUtil.getBytesByInputStream(in));
        }

        s3.deleteBucket("round-trip-empty");
        assertFalse(bucketNames().contains("round-trip-empty"));
    }

    @Test
    public void missingKeyMissingBucketAndNonEmptyBucketFailWithS3Codes() throws Exception {
        s3.createBucket("errors");
        s3.createObject("errors", "kept", new byte[] {1});
        // Each row is bucket, key and expected error code; a null key means deleteBucket is called
        // instead of retrieveObject, on a bucket that still holds "kept".
        String[][] cases = {{"errors", "absent", "NoSuchKey"}, {"no-such-bucket", "kept", "NoSuchBucket"},
                {"errors", null, "BucketNotEmpty"}};
        for (String[] c : cases) {
            try {
                if (c[1] == null) {
                    s3.deleteBucket(c[0]);
                } else {
                    s3.retrieveObject(c[0], c[1]);
                }
                // Reached only if the call did not throw.
                fail("expected " + c[2]);
            } catch (AmazonS3Exception e) {
                assertEquals(c[2], e.getErrorCode());
            }
        }
        // The failed delete left the bucket in place.
        assertTrue(bucketNames().contains("errors"));
    }

    @Test
    public void sslInstanceDoesNotReuseThePlainClient() {
        // The shared instance, built with the s3.ssl setting, is expected to give http URLs.
        assertEquals("http", s3.generateDownloadUrl("any", "key").getProtocol());
        // Same credentials and endpoint with SSL on; an https URL shows this instance builds its
        // own client and does not reuse the plain one.
        S3Util ssl = new S3Util(s3.getAccessKey(), s3.getSecretKey(), s3.getEndpoint(), true);
        assertEquals("https", ssl.generateDownloadUrl("any", "key").getProtocol());
    }
}
