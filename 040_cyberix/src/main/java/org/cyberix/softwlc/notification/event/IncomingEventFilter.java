package org.cyberix.softwlc.notification.event;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import org.cyberix.softwlc.notification.AbstractFilter;

/**
 * Database-side filter on stored incoming events; null criteria match everything.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class IncomingEventFilter extends AbstractFilter {
    private EventType eventType;
    private String portal;
}
