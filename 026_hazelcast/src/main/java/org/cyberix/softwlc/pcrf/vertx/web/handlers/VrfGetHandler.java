/*
 * Looks up a VRF by name. It checks the name parameter, sends a getVrf command over the event bus,
 * and returns the JSON reply as the HTTP body. Without a non-empty name the request stops with a
 * 404 and no event-bus message is sent.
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
 * LRU Vrf  map
 * EB: bras.coa.executor.verticle.local
 *
 * <p>Command: getVrf</p>
 * <p>Arguments: name</p>
 * <p>Returns: Status.data</p>
 *
 */
public class VrfGetHandler extends CyberixRoutingHandler {

    public VrfGetHandler(Vertx vertx) {
        super(vertx);
    }

    @Override
    public void handle(RoutingContext event) {

        HttpServerRequest request = event.request();
        HttpServerResponse response = event.response();

        // The command object is built for every request, but it is sent only when the name check
        // passes.
        JsonObject command = new JsonObject()
                .put(JsonMsgLabel.command.name(), PcrfCommand.getVrf.name());

        // Null when absent; '?name=' yields an empty string, which the check also rejects.
        String name = request.getParam(JsonMsgLabel.name.name());
        if (name != null && !name.isEmpty()) {
            command.put(JsonMsgLabel.name.name(), name);
            // A single request-reply exchange; the response can only be ended once, so each branch
            // below ends it exactly once.
            vertx.eventBus().<JsonObject>request("bras.coa.executor.verticle.local", command, cmdr -> {
                // Success returns the reply body as is, with status 200 by default.
                if (cmdr.succeeded()){
                    response
                            .putHeader(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON_UTF8)
                            .end(cmdr.result().body().encode());
                } else {
                    // Any failure, including a reply timeout, is converted to JSON. It is logged
                    // with the cause and returned without a status change, so the HTTP status
                    // stays 200.
                    JsonObject json = PcrfJsonTools.checkJsonMessage(cmdr.cause());
                    logger.error(json.encode(), cmdr.cause());
                    response
                            .putHeader(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON_UTF8)
                            .end(json.encode());
                }
            });
        } else {
            // The only path that sets an explicit status; the name is passed as the argument to
            // the error text.
            responseError(response, HttpResponseStatus.NOT_FOUND, PcrfErrorCode.mandatoryParamNotFound, null, JsonMsgLabel.name.name());
        }

    }
}
