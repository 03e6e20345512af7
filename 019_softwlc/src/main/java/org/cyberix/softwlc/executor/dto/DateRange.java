/*
 * Immutable pair of period bounds kept as plain strings; nothing is parsed or checked, so format
 * and order are the caller's to keep.
 */
package org.cyberix.softwlc.executor.dto;

/**
 * Report period, both bounds as "yyyy-MM-dd HH:mm:ss".
 */
public class DateRange {

    private final String startDate;
    private final String endDate;

    public DateRange(String startDate, String endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }
}
