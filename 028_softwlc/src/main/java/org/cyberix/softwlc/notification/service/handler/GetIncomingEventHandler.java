/*
 * Handles "getIncomingEvent" by giving the whole request context to the IncomingEventProcessor.
 * processRequest returns without producing a response of its own, and cancel removes the waiting
 * entry from the processor.
 */
package org.cyberix.softwlc.notification.service.handler;

import org.cyberix.softwlc.notification.event.GetIncomingEventRequest;
import org.cyberix.softwlc.notification.event.IncomingEventResponse;
import org.cyberix.softwlc.notification.service.bean.AsyncHandler;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.service.object.event.IncomingEventProcessor;
import org.json.JSONObject;

@AsyncHandler(request = "getIncomingEvent")
public final class GetIncomingEventHandler
        implements RequestHandler<GetIncomingEventRequest, IncomingEventResponse> {

    private final IncomingEventProcessor incomingEventProcessor;

    public GetIncomingEventHandler(IncomingEventProcessor incomingEventProcessor) {
        this.incomingEventProcessor = incomingEventProcessor;
    }

    @Override
    public void processRequest(RequestContext<GetIncomingEventRequest, IncomingEventResponse> context) {
        incomingEventProcessor.putEventRequest(context);
    }

    @Override
    public void cancel(RequestContext<GetIncomingEventRequest, IncomingEventResponse> context) {
        GetIncomingEventRequest request = context.getRequest();
        // The entry is removed by sender and event types, not by the context itself.
        incomingEventProcessor.removeEventRequest(request.getSender(), request.getEventTypes());
    }

    @Override
    public GetIncomingEventRequest getInstanceOfRequest(JSONObject jsonObject) {
        return new GetIncomingEventRequest(jsonObject);
    }
}
