/*
 * Lists the columns that messages can be grouped by. Each constant pairs a jOOQ field of the
 * MESSAGES table with a string alias. ALL_BY_ALIAS is built from values() when the enum
 * initialises, and byAlias turns a tag back into its constant.
 */
package org.cyberix.softwlc.notification.object.message;

import static org.cyberix.softwlc.notification.EnumUtils.collectToMap;
import static org.cyberix.softwlc.notification.generated.tables.Messages.MESSAGES;

import java.util.Map;

import org.jooq.Field;

/**
 * Колонка для группировки сообщений
 */

public enum MessageColumn {
    PHONE(MESSAGES.PHONE, "phone"),
    SSID(MESSAGES.SSID, "ssid"),
    DOMAIN(MESSAGES.DOMAIN, "domain"),
    GEO_DOMAIN(MESSAGES.GEO_DOMAIN, "geodomain"),
    PORTAL(MESSAGES.PORTAL, "portal"),
    STATUS(MESSAGES.STATUS, "status"),
    TIME_SENT(MESSAGES.TIME_SENT, "time_sent"),
    PARTS_SENT(MESSAGES.PARTS_SENT, "parts_sent"),
    PARTS_DELIVERED(MESSAGES.PARTS_DELIVERED, "parts_delivered"),
    /**
     * Aliases are lowercase column names, so "parts_sent" is the key for PARTS_SENT.
     */
    TYPE(MESSAGES.TYPE, "type");

    public static final Map<String, MessageColumn> ALL_BY_ALIAS = collectToMap(values(), MessageColumn::getAlias);

    private final Field<?> field;
    private final String alias;

    MessageColumn(Field<?> field, String alias) {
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
     * Example: "time_sent" gives TIME_SENT; "TIME_SENT" or any unlisted tag throws
     * IllegalArgumentException.
     */
    public static MessageColumn byAlias(String tag) {
        MessageColumn messageColumn = ALL_BY_ALIAS.get(tag);
        if (messageColumn == null) {
            throw new IllegalArgumentException("Unknown column: " + tag);
        }
        return messageColumn;
    }
}
