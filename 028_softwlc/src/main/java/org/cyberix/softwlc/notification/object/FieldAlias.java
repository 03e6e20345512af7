package org.cyberix.softwlc.notification.object;

/**
 * Псевдонимы(aliases) полей
 */
public final class FieldAlias {
    /** Псевдоним для {@link Time} */
    public static final String TIME = "time";

    /**
     * Alias used when a status count is selected. Queries and result readers must use the same
     * string.
     */
    public static final String STATUS_COUNT = "statusCount";

    /** Псевдоним для {@link Messages#PARTS_SENT}*/
    public static final String PARTS_SENT = "partsSent";

    /** Псевдоним для группировочного поля {@link Time#GROUP_FIELD}*/
    public static final String GROUP_FIELD = "groupField";

    /** Псевдоним для {@link MessageStatistics#getKeyCount()} */
    public static final String KEY_COUNT = "keyCount";

    /**
     * Throwing as well as being private also blocks instances made through reflection.
     */
    private FieldAlias() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
