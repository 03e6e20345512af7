/*
 * Forwards RADIUS requests received over the event bus to a main AAA server and replies with that
 * server's response, or with an Access-Reject when it cannot be reached. start reads the AAA
 * settings and gets two shared-data counters, and only then registers consumers: always on
 * "proxy.verticle", and, when cluster.enable is set, first on a per-node address
 * "proxy.verticle.<nodeId>". Requests taken on the default address record, in a Hazelcast map,
 * which per-node address saw each NAS IP. Each request opens its own RadiusClientAsync and closes
 * it before replying, and a static flag logs each change between the server being reachable and
 * unreachable.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.shareddata.Counter;
import io.vertx.ext.radius.client.impl.RadiusClientAsync;

import java.util.concurrent.atomic.AtomicBoolean;

import net.jradius.packet.RadiusRequest;
import net.jradius.packet.RadiusResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.vertx.radius.VertxRadiusC;

public class ProxyVerticle extends RadiusVerticle {

  public static final String ERRORS_COUNTER = "proxy.errors";
  public static final String PASSED_COUNTER = "proxy.passed";

  /**
   * Static, so every ProxyVerticle in the JVM shares one reachability state; compareAndSet on it
   * makes each state change log once.
   */
  private static final AtomicBoolean DISCONNECTED = new AtomicBoolean();
  public static final String SOURCE_IP_NODE_ID_MAP = "sourceIpNodeIdMap";

  private Logger logger;
  private String aaaHost;
  private String aaaSecret;
  private int aaaAuthPort;
  private int aaaAcctPort;
  private int aaaAttempts;
  private int aaaTimeout;

  private Counter errorsCounter;
  private Counter passedCounter;

  private final String clusterNodeId;
  private String clusterProxyName;
  private boolean clusterEnabled;
  private IMap<String, String> sourceIpNodeIdMap;

  /**
   * The node id is used only to build the per-node address clusterProxyName.
   */
  public ProxyVerticle(final String clusterNodeId) {
    this.clusterNodeId = clusterNodeId;
  }

  @Override
  public void start(final Promise<Void> startPromise) {
    logger = LogManager.getLogger(ProxyVerticle.class);
    final HazelcastInstance hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next();

    // aaa.host, aaa.secret and both ports have no defaults; a missing integer key unboxes null
    // into an int field and throws, failing start.
    aaaHost = config().getString("aaa.host");
    aaaSecret = config().getString("aaa.secret");
    aaaAuthPort = config().getInteger("aaa.auth.port");
    aaaAcctPort = config().getInteger("aaa.acct.port");
    // Defaults to 10 when unset; aaa.attempts below has no default.
    aaaTimeout = config().getInteger("aaa.timeout", 10);
    aaaAttempts = config().getInteger("aaa.attempts");
    clusterEnabled = config().getBoolean("cluster.enable", false);
    clusterProxyName = "proxy.verticle." + clusterNodeId;
    sourceIpNodeIdMap = hazelcast.getMap(SOURCE_IP_NODE_ID_MAP);

    logger.info("aaaHost %s; aaaAuthPort %s; aaaAcctPort %s; aaaTimeout %s; aaaAttempts %s"
        .formatted(aaaHost, aaaAuthPort, aaaAcctPort, aaaTimeout, aaaAttempts));

    final Future<Void> errCounterF = makeCounter(ERRORS_COUNTER, (counter -> errorsCounter = counter));
    final Future<Void> passedCounterF = makeCounter(PASSED_COUNTER, (counter -> passedCounter = counter));
    // Future.all waits for both counters, so consumers are registered only after the counter
    // fields that processMessage increments are set.
    final CompositeFuture initFuture = Future.all(errCounterF, passedCounterF);
    initFuture.compose((future) -> {
      if (clusterEnabled) {
        return deployClustered();
      }
      return deployLocal();
    }).onComplete(result -> {
      if (result.succeeded()) {
        startPromise.complete();
      } else {
        logger.error("Error while init counters", result.cause());
        startPromise.fail(result.cause());
      }
    });
  }

  /**
   * Registers the per-node address first and then the default one; if the first fails, compose
   * skips the second and the start fails.
   */
  private Future<Void> deployClustered() {
    return Future.future(future ->
        deploySharedProxyConsumer().compose(voidArg ->
            deployLocalProxyConsumer()).onComplete(future));
  }

  private Future<Void> deployLocal() {
    return Future.future(future -> deployLocalProxyConsumer().onComplete(future));
  }

  private Future<Void> deploySharedProxyConsumer() {
    return Future.future(future ->
        vertx.eventBus().consumer(clusterProxyName, this::processClusteredConsumer)
            .completionHandler(e -> {
              if (e.succeeded()) {
                logger.error("Started. Version: %s".formatted(getClass().getPackage()
                    .getImplementationVersion()));
                future.complete();
              } else {
                logger.error("Error while open consumer {}", e.cause(), clusterProxyName);
                future.fail(e.cause());
              }
            }));
  }

  private Future<Void> deployLocalProxyConsumer() {
    return Future.future(future -> vertx.eventBus().consumer("proxy.verticle",
            this::processDefaultConsumer)
        .completionHandler(e -> {
          if (e.succeeded()) {
            logger.error("Started. Version: %s".formatted(getClass().getPackage()
                .getImplementationVersion()));

            future.complete();
          } else {
            logger.error("Error while open consumer {}", e.cause(), "proxy.verticle");
            future.fail(e.cause());
          }
        }));
  }

  /**
   * Stores the counter through handler before completing the promise, so the field is set by the
   * time the returned future succeeds.
   */
  private Future<Void> makeCounter(String name, Handler<Counter> handler) {
    Promise<Void> promise = Promise.promise();
    vertx.sharedData().getCounter(name, ar -> {
      if (ar.succeeded()) {
        handler.handle(ar.result());
        promise.complete();
      } else {
        promise.fail(ar.cause());
      }
    });
    return promise.future();
  }

  /**
   * When clustering is on, records that this node's address last served the NAS in the nas_ip
   * header; put overwrites, so the most recent node wins.
   */
  private void processDefaultConsumer(final Message<RadiusRequest> message) {
    if (clusterEnabled) {
      final var nasIp = message.headers().get(JsonMsgLabel.nas_ip.name());
      if (nasIp != null) {
        sourceIpNodeIdMap.put(nasIp, clusterProxyName);
      }
    }
    processMessage(message);
  }

  /**
   * Messages sent straight to this node's address are proxied without updating the map.
   */
  private void processClusteredConsumer(final Message<RadiusRequest> message) {
    processMessage(message);
  }

  private void processMessage(final Message<RadiusRequest> message) {
    final var request = message.body();
    logger.debug("Proxy request {}", request);
    // A new client is made for every request and closed in the callback below, so no client state
    // carries over between requests.
    final var proxyClient = new RadiusClientAsync(vertx, aaaHost, aaaSecret, aaaAuthPort, aaaAcctPort);

    // Passes one less than the configured attempts, together with the AAA timeout.
    proxyClient.sendReceive(request, aaaAttempts - 1, aaaTimeout,
        res -> {
          // The reply is sent inside the close callback, so it goes out only after close finishes,
          // whatever its outcome.
          proxyClient.close(event -> {
            final RadiusResponse response;
            if (res.succeeded()) {
              response = res.result();
              // The counter update is not waited for; the result callback is empty.
              passedCounter.incrementAndGet(ar -> {});
              if (DISCONNECTED.compareAndSet(true, false)) {
                logger.info("Main RADIUS server is okay");
              }
            } else {
              // Any failure becomes an Access-Reject that carries only the request identifier,
              // whatever the request type.
              response = createRawRejectPacket(request);
              errorsCounter.incrementAndGet(ar -> {});
              logger.warn("Failed to proxy %s (%s)".formatted(request.getClass().getSimpleName(),
                  res.cause().getMessage()));
              // Logs the outage only on the change from reachable to unreachable; later failures
              // only log the warning above.
              if (DISCONNECTED.compareAndSet(false, true)) {
                logger.error("Main RADIUS server is unavailable: {}", res.cause().getMessage());
              }
            }

            message.reply(response, VertxRadiusC.RADIUS_DELIV);
            logger.debug("Proxy response {} to {}", response, request);
          });
        });
  }
}
