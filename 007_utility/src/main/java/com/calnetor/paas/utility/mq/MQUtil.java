/*
 * Publishes and consumes RabbitMQ messages. One instance holds the connection settings given to
 * its constructor and opens one connection on first use; each call works on a channel of its own.
 * The consume methods block the calling thread until their channel closes and hand each message
 * body to the callback as a UTF-8 string.
 */
package com.calnetor.paas.utility.mq;

import com.calnetor.paas.utility.StringUtil;
import com.calnetor.paas.utility.exceptions.MissingParameterException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.MessageProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQUtil {
    private static final Logger logger = LoggerFactory.getLogger(MQUtil.class);

    private static final String[] PARAMETERS = {"host", "port", "username", "password", "vhost"};

    private final ConnectionFactory factory = new ConnectionFactory();
    private Connection connection;

    public MQUtil(Map<String, String> params) throws MissingParameterException {
        for (String name : PARAMETERS) {
            if (StringUtil.isBlank(params.get(name))) {
                throw new MissingParameterException(name);
            }
        }
        factory.setHost(params.get("host"));
        factory.setPort(Integer.parseInt(params.get("port")));
        factory.setUsername(params.get("username"));
        factory.setPassword(params.get("password"));
        factory.setVirtualHost(params.get("vhost"));
    }

    private synchronized Channel createChannel() throws IOException, TimeoutException {
        if (connection == null || !connection.isOpen()) {
            connection = factory.newConnection();
        }
        return connection.createChannel();
    }

    /**
     * Sends each message to the durable queue, declaring it first. Failures are only logged.
     */
    public void publishToQueue(String queue, String... messages) {
        try (Channel channel = createChannel()) {
            channel.queueDeclare(queue, true, false, false, null);
            for (String message : messages) {
                channel.basicPublish("", queue, MessageProperties.PERSISTENT_TEXT_PLAIN,
                        message.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | TimeoutException e) {
            logger.error("Failed to publish to queue " + queue, e);
        }
    }

    public void publishToExchange(String exchange, String type, String message) throws IOException {
        try (Channel channel = createChannel()) {
            channel.exchangeDeclare(exchange, type);
            channel.basicPublish(exchange, "", null, message.getBytes(StandardCharsets.UTF_8));
        } catch (TimeoutException e) {
            throw new IOException(e);
        }
    }

    /**
     * Consumes the durable queue; blocks until the channel closes.
     */
    public void consumeForQueue(String queue, Callback callback, boolean autoAck) {
        try {
            Channel channel = createChannel();
            channel.queueDeclare(queue, true, false, false, null);
            consume(channel, queue, callback, autoAck);
        } catch (IOException | TimeoutException e) {
            logger.error("Failed to consume queue " + queue, e);
        }
    }

    /**
     * Binds a queue of this consumer's own to the exchange, so every consumer gets each message;
     * blocks until the channel closes.
     */
    public void consumeForExchange(String exchange, String type, Callback callback, boolean autoAck) {
        try {
            Channel channel = createChannel();
            channel.exchangeDeclare(exchange, type);
            String queue = channel.queueDeclare().getQueue();
            channel.queueBind(queue, exchange, "");
            consume(channel, queue, callback, autoAck);
        } catch (IOException | TimeoutException e) {
            logger.error("Failed to consume exchange " + exchange, e);
        }
    }

    private void consume(Channel channel, String queue, Callback callback, boolean autoAck) throws IOException {
        CountDownLatch closed = new CountDownLatch(1);
        channel.addShutdownListener(cause -> closed.countDown());
        channel.basicConsume(queue, autoAck, (tag, delivery) -> {
            try {
                callback.callback(new String(delivery.getBody(), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                logger.error("Callback failed for a message from " + queue, e);
            }
            if (!autoAck) {
                channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
            }
        }, tag -> closed.countDown());
        try {
            closed.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
