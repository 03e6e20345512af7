/*
 * Lombok generates getters and setters that return this. The query holds a message filter, the
 * fields to select, and a limit and offset.
 */
package org.cyberix.softwlc.notification.object.message;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;
import org.cyberix.softwlc.notification.sms.MessageFilter;
import org.jooq.Field;

/**
 * Фильтр для запроса данных о группах сообщений
 */

@Data
@Accessors(chain = true)
public class MessageQuery {
    private MessageFilter filter;
    private List<MessageField> fields;

    private int limit;
    private int offset;

    /**
     * Keeps the list's order, and an empty list gives an empty result.
     */
    public static List<Field<?>> toFieldList(List<MessageField> fields) {
        List<Field<?>> fieldList = new ArrayList<>(fields.size());
        for (MessageField field: fields) {
            fieldList.add(field.getField());
        }
        return fieldList;
    }
}
