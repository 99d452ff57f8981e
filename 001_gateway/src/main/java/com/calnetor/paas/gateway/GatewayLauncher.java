/*
 * Starts the gateway from the command line: main checks and parses two port arguments, loads the
 * Spring XML context, takes its "Launcher" bean and calls start, then stops the server once start
 * returns or fails. Config set through setConfig goes into the static ConfigManager, where start
 * reads it. start builds at most one Jetty server per JVM, after starting the MQ consumers. The
 * server gets a thread pool sized from the config, one HTTP connector, the injected handler chain
 * and an optional error handler.
 */
package com.calnetor.paas.gateway;

import com.calnetor.paas.gateway.model.Config;
import com.calnetor.paas.gateway.util.ConfigManager;
import com.calnetor.paas.gateway.util.GatewayConstant;
import com.calnetor.paas.gateway.util.RefreshAppConsumer;
import com.calnetor.paas.session.mq.LogoutConsumer;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class GatewayLauncher {

  private static Logger logger = LoggerFactory.getLogger(GatewayLauncher.class);

  private Handler handlers;

  private ErrorHandler errorHandler;
  /**
   * Static, so one server exists per JVM; start checks it for null to return early on a repeat
   * call, and destroy stops it.
   */
  private static Server jettyServer;

  public void setConfig(Config config) {
    ConfigManager.setConfig(config);
  }

  public void setHandlers(Handler handlers) {
    this.handlers = handlers;
  }

  public void setErrorHandler(ErrorHandler errorHandler) {
    this.errorHandler = errorHandler;
  }

  /**
   * Both arguments must be present and parse as ints; otherwise the error is logged and the
   * process exits with status 1.
   */
  public static void main(String[] args) {
    if (args.length < 2) {
      logger.error("Need arguments: port and ssl port.");
      System.exit(1);
    }
    int port = 8081;
    int sslPort = 8444;
    try {
      port = Integer.parseInt(args[0]);
      sslPort = Integer.parseInt(args[1]);
    } catch (NumberFormatException e) {
      logger.error(e.getMessage());
      System.exit(1);
    }
    init(port, sslPort);
  }

  private static void init(int port, int sslPort) {
    ApplicationContext applicationContext =
        new ClassPathXmlApplicationContext(GatewayConstant.SPRING_CONFIG_FILE);
    GatewayLauncher launcher = (GatewayLauncher) applicationContext.getBean("Launcher");
    try {
      launcher.start(port, sslPort);
    } catch (Exception e) {
      logger.error("Gateway failed to start.", e);
    } finally {
      // Runs once start returns, which because of join happens only after the server has stopped,
      // or right after a failed start; any exception from stopping is logged only at debug level.
      try {
        launcher.destroy();
      } catch (Exception e) {
        logger.debug(e.getMessage());
      }
    }
  }

  private static final Object lock = new Object();

  public void destroy() throws Exception {
    jettyServer.stop();
  }

  private void startMQConsumers() {
    new LogoutConsumer().start();
    new RefreshAppConsumer().start();
  }

  public void start(int port, int sslPort) throws Exception {
    synchronized (lock) {
      if (jettyServer != null) {
        return;
      }

      startMQConsumers();

      Config config = ConfigManager.getConfig();
      QueuedThreadPool threadPool = new QueuedThreadPool();
      threadPool.setMaxThreads(config.getThreadPool());
      jettyServer = new Server(threadPool);

      HttpConfiguration http_config = new HttpConfiguration();
      // The secure scheme and port recorded in the HTTP configuration come from the config, not
      // from the arguments; the output buffer is 32768 bytes (32 KiB).
      http_config.setSecureScheme("https");
      http_config.setSecurePort(config.getSecurePort());
      http_config.setOutputBufferSize(32768);

      ServerConnector http = new ServerConnector(jettyServer,
          new ConnectionFactory[]{new HttpConnectionFactory(http_config)});
      http.setPort(port);

      jettyServer.addConnector(http);

      jettyServer.setHandler(handlers);
      // The error handler is optional; when present it is tied to this server and added as a
      // server bean.
      if (errorHandler != null) {
        errorHandler.setServer(jettyServer);
        jettyServer.addBean(errorHandler);
      }
      // join blocks the calling thread, still holding the static lock, until the server stops, so
      // a concurrent start call waits that long before it finds jettyServer set.
      if (!jettyServer.isStarted() && !jettyServer.isStarting()) {
        jettyServer.start();
        jettyServer.join();
      }
    }
  }
}
