package org.cyberix.softwlc.notification.object.event;

import lombok.Data;
import org.cyberix.softwlc.notification.event.EventType;

/**
 * Класс, содержащий группы входящих событий, сгруппированных по времени и типу события по умолчанию
 * или полю фильтрации.
 */

@Data
public class GroupedIncomingEventStats {
    private int time;
    private int keyCount;

    private String groupField;
    private EventType eventType;
}
