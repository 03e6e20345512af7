/*
 * Contract for deleting stored entries created before an instant, under a limit.
 */
package org.cyberix.softwlc.notification.database.jooq;

import java.time.Instant;

public interface Cleanable {
    int delete(Instant before, int limit);
}
