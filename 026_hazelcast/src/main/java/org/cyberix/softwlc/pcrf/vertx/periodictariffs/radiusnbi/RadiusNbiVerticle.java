/*
 * Sets up a Radius NBI service port from the verticle's "radius.nbi" config and serves JSON
 * command messages sent on the local event-bus address "radius.nbi.verticle.local". Start succeeds
 * only when both the port setup and the consumer registration succeed; only then are the port and
 * the command list stored. Each message goes to a command whose messageMatches accepts it, or to
 * NbiCommand.notFound() if none does. The command completes a promise, and its outcome becomes the
 * reply: a success code, or a Radius NBI processing error carrying the failure message.
 */
package org.cyberix.softwlc.pcrf.vertx.periodictariffs.radiusnbi;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.radius.nbi.RadiusNbiServicePortType;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.vertx.periodictariffs.radiusnbi.commands.NbiCommand;
import org.cyberix.softwlc.pcrf.vertx.periodictariffs.radiusnbi.commands.UpdateRadiusUserScenarioIndex;

public class RadiusNbiVerticle extends AbstractVerticle {
    protected Logger logger;
    private RadiusNbiServicePortType nbiPort;

    /**
     * Commands tried for each incoming message; assigned in start only after both startup steps
     * succeed.
     */
    private List<NbiCommand> commandHandlers;

    public void start(final Promise<Void> startPromise) throws Exception {
        logger = LogManager.getLogger(getClass());
        Promise<Void> consumerDone = Promise.promise();
        Promise<RadiusNbiServicePortType> initNbiDone = Promise.promise();

        // On every path shown, createNbiPort completes initNbiDone before it returns, whether it
        // succeeds or fails.
        createNbiPort(initNbiDone);

        getVertx().eventBus().localConsumer("radius.nbi.verticle.local", this::processMessage).completionHandler(consumerDone);
        Future.all(initNbiDone.future(), consumerDone.future()).onComplete(
                res -> {
                    if (res.succeeded()) {
                        logger.error("Started. Version: %s".formatted(getClass().getPackage().getImplementationVersion()));
                        // Index 0 is the NBI port because initNbiDone is the first future passed
                        // to Future.all.
                        nbiPort = res.result().resultAt(0);
                        this.commandHandlers = registerHandlers();
                        startPromise.complete();
                    } else {
                        logger.error("Failed to start %s".formatted(getClass().getName()), res.cause());
                        startPromise.fail(res.cause());
                    }
                }
        );
    }

    /**
     * Builds the command list once per start; a subclass can override it to change which commands
     * are tried.
     */
    protected List<NbiCommand> registerHandlers() {
        List<NbiCommand> handlers = new LinkedList<>();
        handlers.add(new UpdateRadiusUserScenarioIndex());
        return handlers;
    }

    public void processMessage(final Message<JsonObject> message) {
        logger.debug("Received message: {}", message.body());
        JsonObject input = message.body();
        // The raw Promise is passed as the command's Handler<AsyncResult<Void>>, so only success
        // or failure matters here, not a value.
        Promise<?> processed = Promise.promise();

        processed.future().onComplete(res -> {
            if (res.succeeded()) {
                PcrfJsonTools.replyOk(message, PcrfErrorCode.success);
            } else {
                // The failure reply uses the cause's message text, so a command should fail with a
                // Throwable whose message says what went wrong.
                PcrfJsonTools.replyFailQuietly(PcrfErrorCode.errorWhileWhileProcessingRadiusNBI, message, res.cause().getMessage());
            }
        });

        // Only commands that pass the filter reach peek, and findAny stops after one, so at most
        // one handler is logged and run. NbiCommand.notFound() is evaluated on every message, even
        // when a match exists.
        commandHandlers.stream()
                .filter(handler -> handler.messageMatches(input))
                .peek(h -> logger.debug("Message will processed by {}", h.getClass().getName()))
                .findAny()
                .orElse(NbiCommand.notFound())
                .handleMessage(nbiPort, input, processed);
    }

    /**
     * Validates the config in a fixed order: required keys, URL syntax, non-null username,
     * non-null password. Each failure completes the handler with a failed result and returns
     * without building a client.
     */
    public void createNbiPort(Handler<AsyncResult<RadiusNbiServicePortType>> handler) throws Exception {
        JsonObject nbiConfig = config().getJsonObject("radius.nbi", null);
        if (null == nbiConfig) {
            logger.warn("Radius NBI connection configuration is absent. Using default configuration for localhost.");
            nbiConfig = PcrfConst.RADIUS_NBI_DEFAULT;
        }

        // This checks only that the keys exist, so a key present with a JSON null passes here; the
        // null checks below catch that case for username and password.
        if (!nbiConfig.fieldNames().containsAll(Arrays.asList("wdsl.url", "username", "password"))) {
            handler.handle(Future.failedFuture("Incomplete Radius NBI connection configuration (must be specified WDSL URL, username and password)"));
            return;
        }
        String wdslURL = nbiConfig.getString("wdsl.url");

        URL url;
        try {
            url = new URL(wdslURL);
        } catch (MalformedURLException e) {
            handler.handle(Future.failedFuture(new Throwable("Wrong Radius NBI WDSL URL", e)));
            return;
        }

        String username = nbiConfig.getString("username", null);
        if (null == username) {
            handler.handle(Future.failedFuture("Radius NBI username not specified"));
            return;
        }

        String password = nbiConfig.getString("password", null);
        if (null == password) {
            handler.handle(Future.failedFuture("Radius NBI user password not specified"));
            return;
        }

        // Timeouts are optional and fall back to the PcrfConst defaults when the keys are absent.
        Integer connectionTimeout = nbiConfig.getInteger("connection.timeout.ms", PcrfConst.RADIUS_NBI_TIMEOUT_CONNECTION_MS_DEFAULT);
        Integer requestTimeout = nbiConfig.getInteger("request.timeout.ms", PcrfConst.RADIUS_NBI_REQUEST_CONNECTION_MS_DEFAULT);
        try {
            // Any exception from building the client or from getPort becomes a failed result
            // wrapping the cause, rather than escaping from start.
            RadiusNbiClient client = new RadiusNbiClient(url, username, password, Locale.getDefault(),
                    LogManager.getLogger(), connectionTimeout, requestTimeout);
            handler.handle(Future.succeededFuture(client.getPort()));
        } catch (Exception e) {
            handler.handle(Future.failedFuture(new Throwable("Failed to initialize Radius NBI client", e)));
        }
    }
}
