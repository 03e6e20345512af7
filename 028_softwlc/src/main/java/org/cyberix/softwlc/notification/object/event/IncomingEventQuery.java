/*
 * Holds search parameters for incoming events: a filter plus limit and offset for paging. Setters
 * return this so they can be chained.
 */
package org.cyberix.softwlc.notification.object.event;

import org.cyberix.softwlc.notification.event.IncomingEventFilter;

/**
 * Параметры поискового запроса по входящим событиям.
 */

public class IncomingEventQuery {
    /**
     * Null until setFilter is called.
     */
    private IncomingEventFilter filter;
    /**
     * Limit and offset start as 0: no limit and no offset.
     */
    private int limit;
    private int offset;

    public IncomingEventFilter getFilter() {
        return filter;
    }

    public IncomingEventQuery setFilter(IncomingEventFilter filter) {
        this.filter = filter;
        return this;
    }

    public int getLimit() {
        return limit;
    }

    public IncomingEventQuery setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public int getOffset() {
        return offset;
    }

    public IncomingEventQuery setOffset(int offset) {
        this.offset = offset;
        return this;
    }
}
