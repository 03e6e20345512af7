/*
 * String constants naming the aliases given to query fields such as time, counts and a group
 * field.
 */
package org.cyberix.softwlc.notification.object;

/**
 * Набор псевдонимов для полей запросов
 */

public final class FieldAlias {
    public static final String TIME = "time";
    public static final String STATUS_COUNT = "statusCount";
    public static final String PARTS_SENT = "partsSent";
    public static final String GROUP_FIELD = "groupField";
    public static final String KEY_COUNT = "keyCount";

    /**
     * Throws so that no instance can be made, even through reflection.
     */
    private FieldAlias() {
        throw new UnsupportedOperationException();
    }
}
