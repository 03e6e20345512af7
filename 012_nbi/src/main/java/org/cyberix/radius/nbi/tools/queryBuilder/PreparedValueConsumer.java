package org.cyberix.radius.nbi.tools.queryBuilder;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Binds one value of a query built piece by piece at the given parameter index.
 */
@FunctionalInterface
public interface PreparedValueConsumer {
    void apply(int index, PreparedStatement statement) throws SQLException;
}
