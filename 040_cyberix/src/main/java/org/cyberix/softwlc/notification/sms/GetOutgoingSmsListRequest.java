/*
 * Lists sent SMS page by page. The parent keeps filter, limit and offset and handles their JSON,
 * while this class supplies the SmsFilter decoder and the reply decoder. The setters are
 * overridden only to return this type, so calls chain.
 */
package org.cyberix.softwlc.notification.sms;

import org.cyberix.softwlc.notification.general.AbstractItemListRequest;
import org.cyberix.softwlc.notification.stats.ItemListResponse;
import org.json.JSONObject;

/**
 * Paged request for sent SMS, filtered by SmsFilter.
 */
public class GetOutgoingSmsListRequest extends AbstractItemListRequest<SmsFilter, SmsItem> {

    public GetOutgoingSmsListRequest() {
    }

    public GetOutgoingSmsListRequest(JSONObject json) {
        super(json);
    }

    @Override
    public ItemListResponse<SmsItem> createResponse(JSONObject json) {
        // Each item of the reply's list is built with SmsItem's JSON constructor.
        return new ItemListResponse<>(json, SmsItem::new);
    }

    @Override
    protected SmsFilter createFilter(JSONObject json) {
        return new SmsFilter(json);
    }

    @Override
    public GetOutgoingSmsListRequest setFilter(SmsFilter filter) {
        super.setFilter(filter);
        return this;
    }

    @Override
    public GetOutgoingSmsListRequest setLimit(int limit) {
        super.setLimit(limit);
        return this;
    }

    @Override
    public GetOutgoingSmsListRequest setOffset(int offset) {
        super.setOffset(offset);
        return this;
    }
}
