/*
 * Defines database migration 1.32, whose one patch builds a migration helper on the supplied
 * connection and uses it to create a single module.
 */
package org.cyberix.portal.management.database.migration;

import java.sql.Connection;
import java.sql.SQLException;

import org.cyberix.portal.management.content.ContentLoader;
import org.cyberix.portal.management.content.video.DisabledVideoProcessor;
import org.cyberix.portal.management.database.migration.tools.MigrationHelper;

@Migration(major = 1, minor = 32)
public class MigrationV1_32 {

  @Patch(version = 0, description = "Add new auth method")
  public void addNewAuthorizationModule(Connection connection) throws SQLException {
    // The helper's content loader gets a disabled video processor, so this patch does no video
    // processing.
    final MigrationHelper migrator = new MigrationHelper(connection, new ContentLoader(new DisabledVideoProcessor()));

    // Only the ALFA_ID module constant is passed here.
    migrator.createModule(org.cyberix.portal.core.property.Module.ALFA_ID);
  }

}
