package org.cyberix.softwlc.notification.object;

import org.cyberix.softwlc.notification.object.message.MessageColumn;
import org.cyberix.softwlc.notification.object.message.MessageField;
import org.jooq.Field;

/**
 * Базовое реализация для {@link MessageField}, которое
 * используется для получения поля из колонки сообщений
 *
 * @see MessageField
 */

public final class BasicField<T> implements MessageField {
    private final Field<T> field;

    private BasicField(Field<T> field) {
        this.field = field;
    }

    /**
     * Wraps the column's jOOQ field as is. The result is a wildcard BasicField because the field's
     * value type is not known here.
     */
    public static BasicField<?> from(MessageColumn column) {
        return new BasicField<>(column.getField());
    }

    @Override
    public Field<T> getField() {
        return field;
    }
}
