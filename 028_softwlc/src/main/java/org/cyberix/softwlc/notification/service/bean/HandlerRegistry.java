/*
 * Keeps a map from request names to handlers: registerHandler fills it and getHandlerForRequest
 * reads from it.
 */
package org.cyberix.softwlc.notification.service.bean;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.softwlc.notification.api.Request;
import org.cyberix.softwlc.notification.api.Response;
import org.cyberix.softwlc.notification.service.handler.RequestHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class HandlerRegistry {
    private final Map<String, RequestHandler<?, ?>> requestHandlersMap;

    public HandlerRegistry() {
        this.requestHandlersMap = new HashMap<>();
    }

    @Nullable
    public <RQ extends Request<RS>, RS extends Response> RequestHandler<RQ, RS> getHandlerForRequest(@NotNull String key){
        // The cast is unchecked, so a handler stored under a mismatched name fails only later,
        // where it is used. An unregistered key returns null.
        return (RequestHandler<RQ, RS>) this.requestHandlersMap.get(key);
    }
    public void registerHandler(String requestName, RequestHandler<?, ?> bean) {
        // A second registration under the same name replaces the first.
        requestHandlersMap.put(requestName, bean);
    }
}
