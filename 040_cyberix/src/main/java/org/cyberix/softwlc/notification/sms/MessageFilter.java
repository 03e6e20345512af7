package org.cyberix.softwlc.notification.sms;

import java.util.Collections;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import org.cyberix.softwlc.notification.AbstractFilter;
import org.cyberix.softwlc.notification.MessageStatus;

/**
 * Database-side filter on stored SMS; an empty status set means any status.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class MessageFilter extends AbstractFilter {
    private String type;
    private Set<MessageStatus> statusSet = Collections.emptySet();
    private String portal;
}
