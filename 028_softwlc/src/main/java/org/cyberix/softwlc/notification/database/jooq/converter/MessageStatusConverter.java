/*
 * Lets jOOQ store MessageStatus in an Integer column by passing both classes to jOOQ's
 * EnumConverter.
 */
package org.cyberix.softwlc.notification.database.jooq.converter;

import org.cyberix.softwlc.notification.MessageStatus;
import org.jooq.impl.EnumConverter;

/**
 * Конвертер {@link MessageStatus} в число
 */
public class MessageStatusConverter extends EnumConverter<Integer, MessageStatus> {

    public MessageStatusConverter(Class<Integer> fromType, Class<MessageStatus> toType) {
        super(fromType, toType);
    }
}
