/*
 * Hands an incoming-event request context to the gateway's incoming event processor and returns
 * without building a response itself. Cancelling asks the same processor to drop the waiting
 * request.
 */
package org.cyberix.softwlc.notification.service.handler;

import org.cyberix.softwlc.notification.event.GetIncomingEventRequest;
import org.cyberix.softwlc.notification.event.IncomingEventResponse;
import org.cyberix.softwlc.notification.service.NotificationGw;
import org.cyberix.softwlc.notification.service.object.RequestContext;

/**
 * Обработчик запроса получения входящего события.
 */
public final class IncomingEventHandler implements RequestHandler<GetIncomingEventRequest, IncomingEventResponse> {
    @Override
    public void processRequest(RequestContext<GetIncomingEventRequest, IncomingEventResponse> context) {
        NotificationGw.getInstance().getIncomingEventProcessor().putEventRequest(context);
    }

    @Override
    public void cancel(RequestContext<GetIncomingEventRequest, IncomingEventResponse> context) {
        // The waiting request is removed by the sender of the request, not by its context.
        NotificationGw.getInstance().getIncomingEventProcessor().removeEventRequest(context.getRequest().getSender());
    }
}
