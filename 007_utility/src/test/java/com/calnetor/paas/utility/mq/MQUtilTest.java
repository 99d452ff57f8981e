/*
 * Integration tests for MQUtil built from utility-example.properties on the classpath. Queue
 * messages must reach a consumer in order, and a fanout exchange must reach each of two consumers.
 * Dropping any one of the five connection settings must make the constructor throw
 * MissingParameterException naming it. Consumers run on daemon threads and push what they get into
 * blocking queues, which the test thread polls with timeouts.
 */
package com.calnetor.paas.utility.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.calnetor.paas.utility.exceptions.MissingParameterException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MQUtilTest {

    /**
     * Copies every property into a new mutable map, so a test can remove entries without touching
     * what was loaded.
     */
    private static Map<String, String> settings() throws Exception {
        Properties properties = new Properties();
        try (InputStream in = MQUtilTest.class.getResourceAsStream("/utility-example.properties")) {
            properties.load(in);
        }
        Map<String, String> params = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            params.put(name, properties.getProperty(name));
        }
        return params;
    }

    private static void startDaemon(Runnable consumer) {
        Thread thread = new Thread(consumer);
        // Consumers are never stopped here; as daemon threads they don't keep the JVM alive once
        // the tests end.
        thread.setDaemon(true);
        thread.start();
    }

    @Test
    public void queueMessagesReachTheConsumerInOrder() throws Exception {
        MQUtil mqUtil = new MQUtil(settings());
        // A random name keeps each run clear of messages left by earlier runs.
        String queue = "test." + UUID.randomUUID();
        mqUtil.publishToQueue(queue, "first", "zweite ü");
        // Room for exactly the two expected messages; add throws if a third arrives.
        BlockingQueue<String> received = new ArrayBlockingQueue<>(2);
        startDaemon(() -> mqUtil.consumeForQueue(queue, received::add, false));
        assertEquals("first", received.poll(10, TimeUnit.SECONDS));
        assertEquals("zweite ü", received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void fanoutExchangeReachesEveryConsumer() throws Exception {
        MQUtil mqUtil = new MQUtil(settings());
        String exchange = "test." + UUID.randomUUID();
        BlockingQueue<String> first = new LinkedBlockingQueue<>();
        BlockingQueue<String> second = new LinkedBlockingQueue<>();
        startDaemon(() -> mqUtil.consumeForExchange(exchange, "fanout", first::add, true));
        startDaemon(() -> mqUtil.consumeForExchange(exchange, "fanout", second::add, true));
        // a message sent before a consumer has bound its queue is lost, so send until both hear one
        String toFirst = null;
        String toSecond = null;
        // At most 150 rounds, each polling a still-empty queue for up to 100 ms, so the wait ends
        // after about 30 seconds.
        for (int i = 0; i < 150 && (toFirst == null || toSecond == null); i++) {
            mqUtil.publishToExchange(exchange, "fanout", "logout");
            toFirst = toFirst != null ? toFirst : first.poll(100, TimeUnit.MILLISECONDS);
            toSecond = toSecond != null ? toSecond : second.poll(100, TimeUnit.MILLISECONDS);
        }
        assertEquals("logout", toFirst);
        assertEquals("logout", toSecond);
    }

    @Test
    public void eachSettingIsRequired() throws Exception {
        for (String name : new String[] {"host", "port", "username", "password", "vhost"}) {
            // A fresh map each round, so only the one named setting is missing.
            Map<String, String> params = settings();
            params.remove(name);
            try {
                new MQUtil(params);
                fail("no error without " + name);
            } catch (MissingParameterException e) {
                assertEquals("Missing parameter: " + name, e.getMessage());
            }
        }
    }
}
