/*
 * Runs the lease saver. It builds a LeaseStorage from the verticle config and opens a TCP server,
 * wrapping each accepted socket in a LeaseSaverClient that is tracked until it closes. It also
 * listens on the event-bus address "leasesaver.verticle" for getStats and getLeases commands.
 * Start completes only after both the server is listening and the consumer is registered. Clients
 * update the shared processed and dropped counters through the getters, and getStats reports them
 * together with the number of open connections.
 */
package org.cyberix.softwlc.pcrf.vertx.dhcp.verticle;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.core.net.NetServerOptions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.mongo.MongoPcrfC;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.tools.JsonCollector;
import org.cyberix.softwlc.pcrf.vertx.dhcp.LeaseSaverClient;
import org.cyberix.softwlc.pcrf.vertx.dhcp.LeaseStorage;
import org.cyberix.softwlc.pcrf.vertx.dhcp.bean.Lease;

/**
 * Verticle for lease saver component. Listen on tcp socket and listen for client connections
 */
public class LeaseSaverVerticle extends AbstractVerticle {

    /**
     * Incremented by clients for each frame parsed and handed to storage.
     */
    private final AtomicLong processed = new AtomicLong();

    /**
     * Incremented by clients for each frame that failed to parse.
     */
    private final AtomicLong dropped = new AtomicLong();

    /**
     * Added on connect and removed by the close handler; its size is reported as activeClients.
     */
    private final Set<LeaseSaverClient> clients = new HashSet<>();

    private Logger logger;

    private LeaseStorage storage;

    @Override
    public void start(Future<Void> startFuture) throws Exception {

        logger = LoggerFactory.getLogger(LeaseSaverVerticle.class);
        // Created before the server opens, so getStorage is already set when the first client uses
        // it.
        storage = new LeaseStorage(vertx, config());

        // Both keys are read without a default.
        int port = config().getInteger("lease.saver.port");
        String host = config().getString("lease.saver.address");

        NetServerOptions options = new NetServerOptions().setPort(port).setHost(host);
        Future serverStarted = Future.future();
        vertx.createNetServer(options)
                .connectHandler(socket -> {
                    // clients::remove is the close handler, so a closed connection leaves the set
                    // and stops counting as active.
                    LeaseSaverClient client = new LeaseSaverClient(socket, this, clients::remove);
                    clients.add(client);
                })
                .listen(result -> {
                   if (result.succeeded()){
                       logger.info("Success listen for {}:{}", host, port);
                       serverStarted.complete();
                   } else {
                       logger.error("Error listen for {}:{}", result.cause(), host, port);
                       serverStarted.fail(result.cause());
                   }
                });

        Future handlerRegistered = Future.future();

        vertx.eventBus().consumer("leasesaver.verticle", this::handleCommand)
                .completionHandler(event -> {
                    if (event.succeeded()){
                        handlerRegistered.complete();
                    } else {
                        logger.error("Error while open consumer {}", event.cause(), "leasesaver.verticle");
                        handlerRegistered.fail(event.cause());
                    }
                });

        // If either step fails, compose fails startFuture with that cause; otherwise the handler
        // completes it.
        CompositeFuture.all(serverStarted, handlerRegistered)
                .compose(event -> {
                    if (event.succeeded()){
                        logger.error("Started. Version: {}", getClass().getPackage().getImplementationVersion());
                        startFuture.complete();
                    } else {
                        startFuture.fail(event.cause());
                    }
                }, startFuture);
    }

    private void handleCommand (Message<JsonObject> message) {

        JsonObject request = message.body();
        // A missing or unknown command name is rejected here, before the switch. The default branch
        // therefore only sees PcrfCommand values that are not handled above.
        PcrfCommand command;
        try {
            // Besides missing or unknown names, a command value that is not a string throws
            // ClassCastException from getString and is rejected the same way, with failure code 0.
            command = PcrfCommand.valueOf(request.getString(JsonMsgLabel.command.name()));
        } catch (IllegalArgumentException | NullPointerException | ClassCastException e) {
            message.fail(0, "Illegal command: " + request.getValue(JsonMsgLabel.command.name()));
            return;
        }
        switch (command){
            case getStats:
                JsonObject response = new JsonObject()
                        .put("processed", processed.longValue())
                        .put("dropped", dropped.longValue())
                        .put("activeClients", getActiveClients());
                message.reply(response);
                break;
            case getLeases:
                // An absent limit falls back to MongoPcrfC.DEF_LIMIT and an absent offset to 0,
                // and both are echoed back in the reply.
                Integer limit = request.getInteger(JsonMsgLabel.limit.name(), MongoPcrfC.DEF_LIMIT);
                Integer offset = request.getInteger(JsonMsgLabel.offset.name(), 0);
                // The reply is sent from the storage callback, after handleCommand has returned.
                storage.getLeases(limit, offset, ar -> {
                    if (ar.succeeded()){
                        JsonObject reply = new JsonObject()
                                .put(JsonMsgLabel.limit.name(), limit)
                                .put(JsonMsgLabel.offset.name(), offset);
                        List<Lease> leases = ar.result();
                        JsonArray result = leases.stream()
                                .map(Lease::toJson)
                                .collect(new JsonCollector());
                        // Amount counts the leases actually returned, for example 5 with limit 10
                        // and offset 95 over 100 stored leases.
                        reply.put(JsonMsgLabel.amount.name(), result.size()).put(JsonMsgLabel.data.name(), result);
                        message.reply(reply);
                    } else {
                        // Storage failures are reported with code 0 and the cause text.
                        message.fail(0, "Storage error: " + ar.cause());
                    }

                });
                break;
            default:
                message.fail(0, "Illegal command: " + command);
        }
    }

    /**
     * Read by every LeaseSaverClient to store leases and apply backpressure.
     */
    public LeaseStorage getStorage() {
        return storage;
    }

    public AtomicLong getProcessed() {
        return processed;
    }

    public AtomicLong getDropped() {
        return dropped;
    }

    /**
     * Counts sockets accepted and not yet closed.
     */
    public int getActiveClients() {
        return clients.size();
    }


}
