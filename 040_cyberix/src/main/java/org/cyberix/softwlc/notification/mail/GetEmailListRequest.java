/*
 * Asks for a page of stored e-mails and turns the reply into an ItemListResponse of EmailItem.
 * Paging and the filter come from AbstractItemListRequest, and this class fixes the filter and
 * item types.
 */
package org.cyberix.softwlc.notification.mail;

import org.cyberix.softwlc.notification.general.AbstractItemListRequest;
import org.cyberix.softwlc.notification.stats.ItemListResponse;
import org.json.JSONObject;

/**
 * Paged request for email records, filtered by OldEmailFilter.
 */
public final class GetEmailListRequest extends AbstractItemListRequest<OldEmailFilter, EmailItem> {

    public GetEmailListRequest() {
    }

    public GetEmailListRequest(JSONObject json) {
        super(json);
    }

    @Override
    public ItemListResponse<EmailItem> createResponse(JSONObject json) {
        // EmailItem::new is passed as the factory for each list element.
        return new ItemListResponse<>(json, EmailItem::new);
    }

    @Override
    protected OldEmailFilter createFilter(JSONObject json) {
        return new OldEmailFilter(json);
    }

    @Override
    public JSONObject toJson() {
        return super.toJson();
    }


    /**
     * These overrides only narrow the return type so that calls chain, e.g. new
     * GetEmailListRequest().setOffset(20).setLimit(10).
     */
    @Override
    public GetEmailListRequest setFilter(OldEmailFilter filter) {
        super.setFilter(filter); return this;
    }

    @Override
    public GetEmailListRequest setLimit(int limit) {
        super.setLimit(limit); return this;
    }

    @Override
    public GetEmailListRequest setOffset(int offset) {
        super.setOffset(offset); return this;
    }
}
