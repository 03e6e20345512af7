/*
 * Mutable holder for one grouped row of incoming-event statistics: a time value, a key count, the
 * grouping field's value and the event type, all read and written through plain getters and
 * setters.
 */
package org.cyberix.softwlc.notification.object.event;

import lombok.Data;
import org.cyberix.softwlc.notification.event.EventType;

/**
 * Lombok adds equals, hashCode and toString here; it skips the accessors already written below.
 */
@Data
public class GroupedIncomingEventStats {
  private int time;
  private int keyCount;
  private String groupField;
  private EventType eventType;

  public int getTime() {
    return time;
  }

  public int getKeyCount() {
    return keyCount;
  }

  public String getGroupField() {
    return groupField;
  }

  public EventType getEventType() {
    return eventType;
  }

  public void setTime(int time) {
    this.time = time;
  }

  public void setKeyCount(int keyCount) {
    this.keyCount = keyCount;
  }

  public void setGroupField(String groupField) {
    this.groupField = groupField;
  }

  public void setEventType(EventType eventType) {
    this.eventType = eventType;
  }
}
