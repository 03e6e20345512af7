/*
 * Contract for DAOs whose old rows the scheduled cleanup job deletes and whose tables it
 * optimizes.
 */
package org.cyberix.softwlc.notification.database.jooq;

import java.time.Instant;

public interface Cleanable {

    String OPTIMIZE_TABLE = "optimize table %s";

    int delete(Instant period, int limit);

    void optimizeTable();
}
