/*
 * Lists the columns that incoming events can be grouped by. Each constant pairs a jOOQ field of
 * the INCOMING_EVENTS table with a string alias. ALL_BY_ALIAS is built once from values() when the
 * enum initialises, and byAlias resolves a tag through it.
 */
package org.cyberix.softwlc.notification.object.event;

import static org.cyberix.softwlc.notification.EnumUtils.collectToMap;
import static org.cyberix.softwlc.notification.generated.tables.IncomingEvents.INCOMING_EVENTS;

import java.util.Map;

import org.jooq.Field;

/**
 * Колонка для группировки входящих событий
 */

public enum IncomingEventColumn {
    PHONE(INCOMING_EVENTS.PHONE, "phone"),
    TYPE(INCOMING_EVENTS.EVENT_TYPE, "event_type"),
    /**
     * The alias follows the column name, not the constant name, so TIME_UPDATE is found as
     * "time_updated".
     */
    TIME_UPDATE(INCOMING_EVENTS.TIME_UPDATED, "time_updated"),
    PORTAL(INCOMING_EVENTS.PORTAL, "portal"),
    SSID(INCOMING_EVENTS.SSID, "ssid"),
    DOMAIN(INCOMING_EVENTS.DOMAIN, "domain"),
    GEO_DOMAIN(INCOMING_EVENTS.GEO_DOMAIN, "geodomain")
    ;

    public static final Map<String, IncomingEventColumn> ALL_BY_ALIAS = collectToMap(values(), IncomingEventColumn::getAlias);

    private final Field<?> field;
    private final String alias;

    IncomingEventColumn(Field<?> field, String alias) {
        this.field = field;
        this.alias = alias;
    }

    public Field<?> getField() {
        return field;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Example: "geodomain" gives GEO_DOMAIN, while "GEO_DOMAIN" throws, because lookup uses the
     * alias.
     */
    public static IncomingEventColumn byAlias(String tag) {
        IncomingEventColumn incomingEventColumn = ALL_BY_ALIAS.get(tag);
        if (incomingEventColumn == null) {
            throw new IllegalArgumentException("Unknown column: " + tag);
        }
        return incomingEventColumn;
    }
}
