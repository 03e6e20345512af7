/*
 * Base for HTTP route handlers that work over the event bus. It holds the Vertx instance and a
 * logger, and offers one helper that ends the response with a JSON error and logs it.
 */
package org.cyberix.softwlc.pcrf.vertx.web.handlers;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;

public abstract class CyberixRoutingHandler implements Handler<RoutingContext> {

    public static final String APPLICATION_JSON_UTF8 = "application/json; charset=utf-8";
    protected final Vertx vertx;
    protected final Logger logger;

    public CyberixRoutingHandler(Vertx vertx) {
        this.vertx = vertx;
        // The logger is named after this base class, so every subclass logs under that one name.
        this.logger = LogManager.getLogger(CyberixRoutingHandler.class);
    }

    /**
     * Builds the body through PcrfJsonTools.appendStatus from code and args, and ends the response
     * before logging code.getMsg(null, args). The stack trace is logged only when e is non-null.
     */
    protected void responseError(HttpServerResponse response, HttpResponseStatus status,  PcrfErrorCode code, Throwable e, Object... args){
        JsonObject reply = new JsonObject();
        PcrfJsonTools.appendStatus(reply, code, args);
        response
                .setStatusCode(status.code())
                .putHeader(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON_UTF8)
                .end(reply.encode());
        if(e != null) {
            logger.error(code.getMsg(null, args), e);
        } else {
            logger.error(code.getMsg(null, args));
        }
    }
}
