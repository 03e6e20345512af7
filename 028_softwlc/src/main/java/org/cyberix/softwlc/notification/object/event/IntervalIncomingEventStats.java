package org.cyberix.softwlc.notification.object.event;

import lombok.Data;
import org.cyberix.softwlc.notification.event.EventType;

/**
 * Count of incoming events of one type in one time interval, filled by jOOQ from the aliases
 * "eventType", "time" (the unix time divided by the step in seconds) and "keyCount".
 */
@Data
public class IntervalIncomingEventStats {
  private long time;
  private int keyCount;
  private EventType eventType;
}
