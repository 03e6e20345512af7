package org.cyberix.portal.management.database.migration.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.management.content.ContentLoader;
import org.json.JSONObject;

/**
 * Data changes that migration patches share, done on the patch's connection.
 */
public class MigrationHelper {

  private final Connection connection;
  private final ContentLoader contentLoader;

  public MigrationHelper(Connection connection, ContentLoader contentLoader) {
    this.connection = connection;
    this.contentLoader = contentLoader;
  }

  /** Adds the module and its default properties. */
  public void createModule(Module module) throws SQLException {
    try (PreparedStatement st = connection.prepareStatement("INSERT INTO modules (name) VALUES (?)")) {
      st.setString(1, module.name());
      st.executeUpdate();
    }
    JSONObject defaults = contentLoader.loadModuleDefaults(module);
    try (PreparedStatement st = connection.prepareStatement(
        "INSERT INTO module_properties (module, name, value) VALUES (?, ?, ?)")) {
      for (String name : defaults.keySet()) {
        st.setString(1, module.name());
        st.setString(2, name);
        st.setString(3, JSONObject.valueToString(defaults.get(name)));
        st.executeUpdate();
      }
    }
  }

}
