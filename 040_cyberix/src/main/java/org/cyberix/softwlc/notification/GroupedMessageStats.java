package org.cyberix.softwlc.notification;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Message counters of one group, the group key coming in as "groupField".
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GroupedMessageStats extends MessageStats {
    private String groupField;
}
