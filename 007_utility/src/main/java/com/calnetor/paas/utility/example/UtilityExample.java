/*
 * Runs a few of the utility calls on input it makes: JSON to Page, MD5, a pool, a tree, and one
 * RabbitMQ message sent and received with the settings in utility-example.properties.
 */
package com.calnetor.paas.utility.example;

import com.calnetor.paas.utility.JsonUtil;
import com.calnetor.paas.utility.MD5;
import com.calnetor.paas.utility.model.Page;
import com.calnetor.paas.utility.mq.MQUtil;
import com.calnetor.paas.utility.pattern.pool.PoolFactory;
import com.calnetor.paas.utility.pattern.pool.PoolingObject;
import com.calnetor.paas.utility.pattern.tree.TreeNode;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class UtilityExample {

    /**
     * A pool of StringBuilders; initNewObject supplies each new instance the pool creates.
     */
    public static class BuilderPool extends PoolingObject<StringBuilder> {
        @Override
        protected StringBuilder initNewObject() {
            return new StringBuilder();
        }
    }

    public static void main(String[] args) throws Exception {
        // With no argument, a page of two items, totalcount 12, page size 2 and page index 3 is
        // parsed.
        String json = args.length > 0 ? args[0]
                : "{\"data\":[\"a\",\"b\"],\"totalcount\":12,\"pageSize\":2,\"pageIndex\":3}";
        Page<String> page = JsonUtil.toPage(json, String.class);
        System.out.println("page " + page.getPageIndex() + " of size " + page.getPageSize() + ", total "
                + page.getTotalcount() + ": " + page.getData());

        System.out.println("md5(hello) = " + MD5.md5("hello"));

        BuilderPool pool = PoolFactory.getPool(BuilderPool.class, 1);
        StringBuilder first = pool.getObject();
        pool.returnObject(first);
        // Prints whether the next getObject hands back the very instance just returned.
        System.out.println("pool hands the returned object out again: " + (pool.getObject() == first));

        TreeNode<String> root = TreeNode.createRoot(String.class);
        TreeNode<String> sub = TreeNode.createRoot("a", "value a");
        sub.createChild("b");
        // The subtree "a" with child "b" is attached under the root, and the path of "b" is then
        // printed with "/" between the parts.
        root.addChild(sub);
        System.out.println("tree path: " + sub.getChildren().get("b").getFullPathString("/"));

        Properties settings = new Properties();
        try (InputStream in = UtilityExample.class.getResourceAsStream("/utility-example.properties")) {
            settings.load(in);
        }
        Map<String, String> params = new HashMap<>();
        // Copies every property into the map MQUtil reads; its constructor throws
        // MissingParameterException when host, port, username, password or vhost is blank.
        for (String name : settings.stringPropertyNames()) {
            params.put(name, settings.getProperty(name));
        }
        MQUtil mqUtil = new MQUtil(params);
        // Capacity 1 holds the one expected message; a second add would throw, which MQUtil's
        // consume catches and logs.
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        // consumeForQueue blocks until its channel closes, so it runs on a daemon thread that does
        // not hold the JVM open.
        Thread consumer = new Thread(() -> mqUtil.consumeForQueue("utility.example", received::add, true));
        consumer.setDaemon(true);
        consumer.start();
        // Publishing and consuming both declare the same durable queue, so the message waits in it
        // even if the consumer subscribes later.
        mqUtil.publishToQueue("utility.example", "hello over RabbitMQ");
        // poll waits up to 10 s and prints null if nothing came.
        System.out.println("received: " + received.poll(10, TimeUnit.SECONDS));
        // Ends the process without closing the connection MQUtil keeps open.
        System.exit(0);
    }
}
