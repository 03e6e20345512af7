/*
 * Carries an email filter with a limit and offset for paging. Setters return this, so a query can
 * be built in one chained expression.
 */
package org.cyberix.softwlc.notification.object.email;

import org.cyberix.softwlc.notification.mail.EmailFilter;

/**
 * Фильтр, используемый для отбора данных о письмах
 */

public class EmailQuery {
    /**
     * Stays null, and limit and offset stay 0, until the matching setter is called.
     */
    private EmailFilter filter;
    private int limit;
    private int offset;

    public EmailQuery setFilter(EmailFilter filter) {
        this.filter = filter;
        return this;
    }

    public EmailQuery setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public EmailQuery setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public EmailFilter getFilter() {
        return filter;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }
}
