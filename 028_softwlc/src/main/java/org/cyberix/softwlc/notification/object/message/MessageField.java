package org.cyberix.softwlc.notification.object.message;

import org.jooq.Field;

/**
 * Интерфейс, который абстрагирует само поле jooq
 *
 * @see MessageColumn
 */

public interface MessageField {

    /**
     * Возвращает поле jooq
     *
     * @return поле jooq
     */
    Field<?> getField();
}
