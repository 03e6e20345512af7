package org.cyberix.radius.nbi.object.request;

import java.util.Calendar;

/**
 * A range of dates of a list filter; either end may be open (null).
 */
public class DateRange {
    private Calendar from;
    private Calendar to;

    public DateRange() {
    }

    public Calendar getFrom() {
        return from;
    }

    public void setFrom(Calendar from) {
        this.from = from;
    }

    public Calendar getTo() {
        return to;
    }

    public void setTo(Calendar to) {
        this.to = to;
    }
}
