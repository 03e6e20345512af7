/*
 * Lists the VRF LRU map. It needs no request parameters: it sends a getLruVrfList command over the
 * event bus and writes the JSON reply as the response. Unlike the other handlers, it has no path
 * that answers 404.
 */
package org.cyberix.softwlc.pcrf.vertx.web.handlers;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/**
 * LRU Vrf map
 * EB: bras.coa.executor.verticle.local
 *
 * <p>Command: getLruVrfList</p>
 * <p>Arguments: </p>
 * <p>Returns: Status.data</p>
 *
 */
public class VrfLruHandler extends CyberixRoutingHandler {

    public VrfLruHandler(Vertx vertx) {
        super(vertx);
    }

    @Override
    public void handle(RoutingContext event) {

        HttpServerResponse response = event.response();

        JsonObject command = new JsonObject()
                .put(JsonMsgLabel.command.name(), PcrfCommand.getLruVrfList.name());

        // The response is ended only in this callback, once the reply or a failure arrives.
        vertx.eventBus().<JsonObject>request("bras.coa.executor.verticle.local", command, cmdr -> {
            // The reply body is sent unchanged with the default status of 200.
            if (cmdr.succeeded()){
                response
                        .putHeader(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON_UTF8)
                        .end(cmdr.result().body().encode());
            } else {
                // Failures are converted to JSON, logged with their cause, and sent without a
                // status code, so the client still sees 200.
                JsonObject json = PcrfJsonTools.checkJsonMessage(cmdr.cause());
                logger.error(json.encode(), cmdr.cause());
                response
                        .putHeader(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON_UTF8)
                        .end(json.encode());
            }
        });

    }
}
