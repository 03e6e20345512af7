package org.cyberix.softwlc.pcrf.vertx.dhcp;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.core.net.NetSocket;
import io.vertx.ext.eventbus.bridge.tcp.impl.protocol.FrameParser;

import org.cyberix.softwlc.pcrf.vertx.dhcp.bean.Lease;
import org.cyberix.softwlc.pcrf.vertx.dhcp.verticle.LeaseSaverVerticle;

/**
 * Handler for client's connection. Receives lease frames and passes them to the lease storage,
 * pausing the socket while the storage queue is full.
 */
public class LeaseSaverClient {


    /** Static logger*/
    private static final Logger logger = LoggerFactory.getLogger(LeaseSaverClient.class);

    /** Client socket*/
    private final NetSocket socket;

    /** Verticle parent*/
    private final LeaseSaverVerticle verticle;

    /** Drain handler*/
    private final Handler<Void> drainHandler;

    /** Close handler*/
    private final Handler<LeaseSaverClient> closeHandler;

    /**
     * Client handler constructor
     *
     * @param socket client socket
     * @param verticle parent verticle
     * @param closeHandler close event handler
     */
    public LeaseSaverClient (NetSocket socket, LeaseSaverVerticle verticle, Handler<LeaseSaverClient> closeHandler) {

        this.socket = socket;
        this.verticle = verticle;
        // Created once per client so that the same instance is registered with, and later removed
        // from, the storage's handler set.
        this.drainHandler = event -> socket.resume();
        this.closeHandler = closeHandler;

        // FrameParser cuts the byte stream into frames and passes each decoded JSON object, or a
        // decode failure, to handleMessage.
        socket.handler(new FrameParser(this::handleMessage))
                .closeHandler(this::onClose)
                .exceptionHandler(this::onError);
    }

    /**
     * Handle message from client
     *
     * @param event client message
     */
    private void handleMessage (AsyncResult<JsonObject> event) {

        if (event.succeeded()) {

            LeaseStorage storage = verticle.getStorage();
            JsonObject json = event.result();
            Lease lease = new Lease(json);

            storage.insertOrUpdate(lease);

            // Checked after the insert, which has just raised the pending count. The socket stays
            // paused until the storage calls drainHandler, which resumes it.
            if (storage.isQueueFull()) {
                socket.pause();
                storage.drainHandler(drainHandler);
            }
            // Counts leases handed to the storage, not saves that have been confirmed.
            verticle.getProcessed().getAndIncrement();

        } else {
            logger.error("Frame receive failure", event.cause());
            // Counts frames that could not be decoded; no lease is built for them.
            verticle.getDropped().getAndIncrement();
        }
    }

    /**
     * Handle close event
     *
     * @param event close event
     */
    private void onClose (Void event) {

        logger.info("The socket {}:{} has been closed", socket.remoteAddress().host(), socket.remoteAddress().port());
        // Removed so that the storage will not later resume a socket that is already closed.
        verticle.getStorage().removeDrainHandler(drainHandler);
        if (closeHandler != null) {
            closeHandler.handle(this);
        }
    }

    private void onError (Throwable event) {

        String message = new StringBuilder()
                .append("Error while read stream from socket ")
                .append(socket.remoteAddress().host())
                .append(":")
                .append(socket.remoteAddress().port()).toString();
        logger.error(message, event);
    }
}
