package org.cyberix.softwlc.apb.bean.notifications;

/**
 * Возможные типы экшенов в сообщениях
 */
public enum ApbTopicEventType {
    /**
     * Sent as ordinal in NotifyBean, so reordering or inserting constants changes what readers
     * decode.
     */
    ADD,
    UPDATE,
    DELETE
}
