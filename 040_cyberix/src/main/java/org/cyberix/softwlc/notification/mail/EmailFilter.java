package org.cyberix.softwlc.notification.mail;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import org.cyberix.softwlc.notification.AbstractFilter;

/**
 * Database-side filter on stored e-mails by address and subject substrings.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class EmailFilter extends AbstractFilter {
    private String addressSubstring;
    private String subjectSubstring;
}
