package org.cyberix.softwlc.notification;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Message counters of one time interval; "time" is the interval index, the unix time divided by
 * the step in seconds.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class IntervalMessageStats extends MessageStats {
    private long time;
}
