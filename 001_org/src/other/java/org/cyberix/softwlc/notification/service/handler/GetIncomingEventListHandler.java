/*
 * Returns one page of incoming events matching a filter, together with the total number of
 * matches. The request filter is taken as an EventFilter and converted to an IncomingEventFilter.
 * That filter drives both the count and the paged DAO query. Each IncomingEvent is then rebuilt as
 * an EventItem with a ClientInfo.
 */
package org.cyberix.softwlc.notification.service.handler;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.database.jooq.IncomingEventsDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.event.EventFilter;
import org.cyberix.softwlc.notification.event.EventItem;
import org.cyberix.softwlc.notification.event.IncomingEvent;
import org.cyberix.softwlc.notification.event.IncomingEventFilter;
import org.cyberix.softwlc.notification.general.AbstractItemListRequest;
import org.cyberix.softwlc.notification.object.event.IncomingEventQuery;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.stats.ItemFilter;
import org.cyberix.softwlc.notification.stats.ItemListResponse;

/**
 * Обработчик запроса, отправляющий пользователю список входящих событий, соответствующих критериям фильтра.
 */
public class GetIncomingEventListHandler<I, RQ extends AbstractItemListRequest<? extends ItemFilter, I>>
        extends SyncRequestHandler<RQ, ItemListResponse<I>> {

    private final IncomingEventsDao incomingEventsDao;

    /**
     * Создает экземпляр для обработки запроса на получение списка входящих событий
     *
     * @param database подключение к БД
     */
    public GetIncomingEventListHandler(NgwDatabase database) {
        this.incomingEventsDao = database.getIncomingEventDao();
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected ItemListResponse<I> process(RequestContext<RQ, ?> context) {
        RQ request = context.getRequest();
        int limit = request.getLimit();
        int offset = request.getOffset();
        // The cast goes through Object to get past the generic bound, so at runtime the request
        // must carry an EventFilter; any other ItemFilter throws ClassCastException here.
        EventFilter eventFilter = (EventFilter) (Object) request.getFilter();
        IncomingEventFilter incomingEventFilter = eventFilter.toIncomingEventFilter();
        IncomingEventQuery query = new IncomingEventQuery()
                .setLimit(limit)
                .setOffset(offset)
                .setFilter(incomingEventFilter);
        // The total counts every event matching the filter, ignoring limit and offset. With 30
        // matches, limit 10 and offset 20, the response holds total 30 and at most 10 items.
        long total = incomingEventsDao.count(incomingEventFilter);
        List<IncomingEvent> incomingEvents = incomingEventsDao.getIncomingEvents(query);
        List<EventItem> items = new ArrayList<>();
        for (IncomingEvent event : incomingEvents) {
            // Domain, geo-domain, SSID and portal of the event are copied into ClientInfo. Phone,
            // event type and message go into the EventItem. Items keep the order the DAO returned.
            ClientInfo clientInfo = new ClientInfo()
                    .setDomain(event.getDomain())
                    .setGeoDomain(event.getGeoDomain())
                    .setSsid(event.getSsid())
                    .setPortal(event.getPortal());
            items.add(new EventItem(event.getPhone(), event.getEventType())
                    .setClientInfo(clientInfo)
                    .setMessage(event.getMessage()));
        }
        // A raw ItemListResponse is used because the list holds EventItem while the declared item
        // type is I.
        return new ItemListResponse(total, items);
    }
}
