/*
 * Holds the injected RadiusStorage for statistics commanders and turns time parameters into
 * instants. getTime accepts calendar, date or text values and reads text without a zone in the
 * system default zone. getMandatoryTime adds the presence check, and toCalendar turns an instant
 * back into a Calendar.
 */
package org.cyberix.radius.nbi.commander.statistic;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the statistics commanders over radacct and radstat.
 */
public abstract class StatisticCommander<T extends IResponse> extends SimpleCommander<T> {

    @Autowired
    private RadiusStorage radiusStorage;

    public RadiusStorage getRadiusStorage() {
        return radiusStorage;
    }

    /**
     * The time under the key: a Calendar, or text as an ISO instant (2024-05-01T10:00:00Z), a local
     * date-time (2024-05-01T10:00:00 or 2024-05-01 10:00:00) or a date; null when not given.
     */
    protected static Instant getTime(INbiRequest request, NbiRequestKey key) throws CyberixException {
        Object value = request.getParam(key);
        // A missing value and an empty string both count as not given.
        if (value == null || "".equals(value)) {
            return null;
        }
        if (value instanceof Calendar) {
            return ((Calendar) value).toInstant();
        }
        if (value instanceof Date) {
            return ((Date) value).toInstant();
        }
        String text = value.toString().trim();
        try {
            // Text ending in Z or in a ±hh:mm offset carries its own zone, so the system zone is
            // not applied.
            if (text.endsWith("Z") || text.matches(".*[+-]\\d\\d:\\d\\d$")) {
                return java.time.OffsetDateTime.parse(text).toInstant();
            }
            // Ten characters is the length of a bare ISO date, which is read as the start of that
            // day in the system zone.
            if (text.length() == 10) {
                return LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant();
            }
            // Replacing a space with T lets both the space-separated and the T-separated local
            // date-time forms parse.
            return LocalDateTime.parse(text.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant();
        } catch (DateTimeParseException e) {
            throw CyberixException.localized(ErrorCode.INCORRECT_TIME, text);
        }
    }

    /** The time under the key, which must be given. */
    protected static Instant getMandatoryTime(INbiRequest request, NbiRequestKey key) throws CyberixException {
        Instant time = getTime(request, key);
        if (time == null) {
            // The error names the request key, so the caller sees which time was missing.
            throw CyberixException.localized(ErrorCode.PARAM_NOT_SPECIFIED, key.name());
        }
        return time;
    }

    protected static Calendar toCalendar(Instant time) {
        // The calendar uses the default zone and locale but holds the same moment as the instant.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time.toEpochMilli());
        return calendar;
    }
}
