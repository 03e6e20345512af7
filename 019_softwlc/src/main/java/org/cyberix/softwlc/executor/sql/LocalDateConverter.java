/*
 * jOOQ converter between SQL Timestamp and text. from formats with the pattern below, to parses
 * with Timestamp.valueOf, and both pass null through as null.
 */
package org.cyberix.softwlc.executor.sql;

import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;

import org.jooq.Converter;

public class LocalDateConverter implements Converter<Timestamp, String> {

    /**
     * A single S keeps only tenths of a second, so finer fractions are dropped when formatting.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S");

    @Override
    public String from(Timestamp t) {
        return t == null ? null : DATE_TIME_FORMATTER.format(t.toLocalDateTime());
    }

    @Override
    public Timestamp to(String u) {
        return u == null ? null : Timestamp.valueOf(u);
    }

    @Override
    public Class<Timestamp> fromType() {
        return Timestamp.class;
    }

    @Override
    public Class<String> toType() {
        return String.class;
    }
}
