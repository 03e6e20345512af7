/*
 * Unwraps an event-bus reply result into a promise: on success the promise completes with the
 * message body, and on failure it fails with the same cause.
 */
package org.cyberix.softwlc.pcrf.vertx.tools;

import io.vertx.core.AsyncResult;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;

public class VertxTools {

    public static <T,E extends Message<T>> void asyncResultToFuture (AsyncResult<E> result, Promise<T> toComplete) {
        if(result.succeeded()) {
            toComplete.complete(result.result().body());
        } else {
            toComplete.fail(result.cause());
        }
    }

}
