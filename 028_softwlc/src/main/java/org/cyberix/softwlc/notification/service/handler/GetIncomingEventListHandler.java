/*
 * Serves a paged list of incoming events. The request's filter is converted to an
 * IncomingEventFilter, which is used both to count all matches and to fetch one page by limit and
 * offset. Each event is then turned into an EventItem that carries its phone, type, client details
 * and message.
 */
package org.cyberix.softwlc.notification.service.handler;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.database.jooq.IncomingEventsDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.event.EventFilter;
import org.cyberix.softwlc.notification.event.EventItem;
import org.cyberix.softwlc.notification.event.GetIncomingEventListRequest;
import org.cyberix.softwlc.notification.event.IncomingEvent;
import org.cyberix.softwlc.notification.event.IncomingEventFilter;
import org.cyberix.softwlc.notification.general.AbstractItemListRequest;
import org.cyberix.softwlc.notification.object.event.IncomingEventQuery;
import org.cyberix.softwlc.notification.service.bean.AsyncHandler;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.stats.ItemFilter;
import org.cyberix.softwlc.notification.stats.ItemListResponse;
import org.json.JSONObject;

@AsyncHandler(request = "getIncomingEventList")
public class GetIncomingEventListHandler<I, RQ extends AbstractItemListRequest<? extends ItemFilter, I>>
        extends SyncRequestHandler<RQ, ItemListResponse<I>> {

    private final IncomingEventsDao incomingEventsDao;

    public GetIncomingEventListHandler(NgwDatabase database) {
        incomingEventsDao = database.getIncomingEventDao();
    }

    @Override
    protected ItemListResponse<I> process(RequestContext<RQ, ?> context) {
        RQ request = context.getRequest();
        int limit = request.getLimit();
        int offset = request.getOffset();
        // The cast requires the request's filter to be an EventFilter, which holds because
        // getInstanceOfRequest always builds a GetIncomingEventListRequest.
        EventFilter eventFilter = (EventFilter) request.getFilter();

        IncomingEventFilter incomingEventFilter = eventFilter.toIncomingEventFilter();
        IncomingEventQuery query = new IncomingEventQuery()
                .setLimit(limit)
                .setOffset(offset)
                .setFilter(incomingEventFilter);

        // The total ignores the limit and offset, so it can be larger than the returned page; it
        // is a separate query from getIncomingEvents.
        long total = incomingEventsDao.count(incomingEventFilter);
        List<IncomingEvent> incomingEvents = incomingEventsDao.getIncomingEvents(query);
        List<EventItem> items = new ArrayList<>();
        for (IncomingEvent event : incomingEvents) {
            // Domain, geo domain, SSID and portal are copied field by field into the ClientInfo
            // that goes with each item.
            ClientInfo clientInfo = new ClientInfo()
                    .setDomain(event.getDomain())
                    .setGeoDomain(event.getGeoDomain())
                    .setSsid(event.getSsid())
                    .setPortal(event.getPortal());
            // Items keep the order in which the DAO returned the events.
            items.add(new EventItem(event.getPhone(), event.getEventType())
                    .setClientInfo(clientInfo)
                    .setMessage(event.getMessage()));
        }

        return new ItemListResponse<>(total, (List<I>) items);
    }

    @Override
    public RQ getInstanceOfRequest(JSONObject jsonObject) {
        return (RQ) (AbstractItemListRequest) new GetIncomingEventListRequest(jsonObject);
    }
}
