/*
 * Requests a page of EventItem records matching an EventFilter. The parent stores the filter,
 * limit and offset and writes them to JSON, and each reply item is built with the EventItem JSON
 * constructor.
 */
package org.cyberix.softwlc.notification.event;

import org.cyberix.softwlc.notification.general.AbstractItemListRequest;
import org.cyberix.softwlc.notification.stats.ItemListResponse;
import org.json.JSONObject;

/**
 * Запрос о полученных входящих событиях
 */
public class GetIncomingEventListRequest extends AbstractItemListRequest<EventFilter, EventItem> {
    public GetIncomingEventListRequest() {
    }

    public GetIncomingEventListRequest(JSONObject json) {
        super(json);
    }

    @Override
    public ItemListResponse<EventItem> createResponse(JSONObject json) {
        return new ItemListResponse<>(json, EventItem::new);
    }

    @Override
    protected EventFilter createFilter(JSONObject json) {
        // Invoked by the parent's JSON constructor to decode the filter.
        return new EventFilter(json);
    }

    @Override
    public GetIncomingEventListRequest setFilter(EventFilter filter) {
        super.setFilter(filter);
        return this;
    }

    @Override
    public GetIncomingEventListRequest setLimit(int limit) {
        super.setLimit(limit);
        return this;
    }

    @Override
    public GetIncomingEventListRequest setOffset(int offset) {
        super.setOffset(offset);
        return this;
    }
}
