/*
 * Test migration 1.9 with two patches, declared in the reverse of their version order, that append
 * their version numbers to RUN as they run. Patch 1 also inserts a row into modules and, when fail
 * is set, throws SQLException after the insert.
 */
package org.cyberix.portal.management.database.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** A test migration older than 1.32: records its patches and can fail on the second one. */
@Migration(major = 1, minor = 9)
public class MigrationV1_9 {

  /**
   * Static and shared by every instance, and nothing here clears it, so a test must reset it
   * before each run and reads the call order from it.
   */
  public static final List<Integer> RUN = new ArrayList<>();
  public static boolean fail;

  @Patch(version = 1, description = "second")
  public void second(Connection connection) throws SQLException {
    RUN.add(1);
    try (Statement st = connection.createStatement()) {
      st.executeUpdate("INSERT INTO modules (name) VALUES ('TEST')");
    }
    if (fail) {
      throw new SQLException("patch failed");
    }
  }

  @Patch(version = 0, description = "first")
  public void first(Connection connection) {
    RUN.add(0);
  }

}
