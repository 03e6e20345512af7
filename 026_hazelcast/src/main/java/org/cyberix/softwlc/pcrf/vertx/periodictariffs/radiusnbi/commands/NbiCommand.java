package org.cyberix.softwlc.pcrf.vertx.periodictariffs.radiusnbi.commands;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;

import org.cyberix.radius.nbi.RadiusNbiServicePortType;

/**
 * A command RadiusNbiVerticle hands a bus message to: it recognizes its messages and carries one out
 * through the NBI port, completing the handler once.
 */
public interface NbiCommand<T> {

    boolean messageMatches(JsonObject messageBody);

    void handleMessage(RadiusNbiServicePortType api, JsonObject input, Handler<AsyncResult<T>> handler);

    /** The command of a message no other command matches: it fails with the message named. */
    static <T> NbiCommand<T> notFound() {
        return new NbiCommand<>() {
            public boolean messageMatches(JsonObject messageBody) {
                return false;
            }

            public void handleMessage(RadiusNbiServicePortType api, JsonObject input, Handler<AsyncResult<T>> handler) {
                handler.handle(Future.failedFuture("Unknown Radius NBI command: " + input.encode()));
            }
        };
    }
}
