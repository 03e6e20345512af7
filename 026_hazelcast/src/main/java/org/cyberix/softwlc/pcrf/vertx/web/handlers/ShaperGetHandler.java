/*
 * Fetches one shaper entry by name. It validates the name parameter, sends a shaperGet command
 * over the event bus, and writes the JSON reply back unchanged. An absent or empty name ends in a
 * 404 and no message is sent.
 */
package org.cyberix.softwlc.pcrf.vertx.web.handlers;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;

/**
 * LRU Shaper map
 * EB: shaper.verticle.local
 *
 * <p>Command: shaperGet</p>
 * <p>Arguments: name</p>
 * <p>Returns: Status.data</p>
 *
 */
public class ShaperGetHandler extends CyberixRoutingHandler {

    public ShaperGetHandler(Vertx vertx) {
        super(vertx);
    }

    @Override
    public void handle(RoutingContext event) {

        HttpServerRequest request = event.request();
        HttpServerResponse response = event.response();

        JsonObject command = new JsonObject()
                .put(JsonMsgLabel.command.name(), PcrfCommand.shaperGet.name());

        // Both a missing parameter (null) and an empty one such as '?name=' fall through to the
        // 404 branch below.
        String name = request.getParam(JsonMsgLabel.name.name());
        if (name != null && !name.isEmpty()) {
            command.put(JsonMsgLabel.name.name(), name);
            // The reply arrives asynchronously, so the response is finished only inside this
            // callback, after handle has returned.
            vertx.eventBus().<JsonObject>request("shaper.verticle.local", command, cmdr -> {
                // Success passes the reply body through with the default status of 200.
                if (cmdr.succeeded()){
                    response
                            .putHeader(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON_UTF8)
                            .end(cmdr.result().body().encode());
                } else {
                    // On failure the cause becomes a JSON status by checkJsonMessage. It is logged
                    // with the stack trace and then sent, still with status 200, since no status
                    // code is set.
                    JsonObject json = PcrfJsonTools.checkJsonMessage(cmdr.cause());
                    logger.error(json.encode(), cmdr.cause());
                    response
                            .putHeader(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON_UTF8)
                            .end(json.encode());
                }
            });
        } else {
            // Sends 404 with mandatoryParamNotFound, using the parameter key as its argument.
            responseError(response, HttpResponseStatus.NOT_FOUND, PcrfErrorCode.mandatoryParamNotFound, null, JsonMsgLabel.name.name());
        }

    }
}
