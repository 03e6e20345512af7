package org.cyberix.portal.database.dao;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Module properties of portals. A module's defaults (table module_properties) apply to every portal
 * that has no value of its own (table portal_properties). Values are stored as JSON text.
 */
public class PropertiesDao {

  private final JdbcTemplate jdbc;
  private final TransactionTemplate tx;

  public PropertiesDao(JdbcTemplate jdbc, TransactionTemplate tx) {
    this.jdbc = jdbc;
    this.tx = tx;
  }

  public Values getProperties(Module module, int portalId) {
    Map<String, Object> values = new LinkedHashMap<>();
    jdbc.query("SELECT name, value FROM module_properties WHERE module = ?",
        rs -> { values.put(rs.getString("name"), parse(rs.getString("value"))); }, module.name());
    jdbc.query("SELECT name, value FROM portal_properties WHERE module = ? AND portal_id = ?",
        rs -> { values.put(rs.getString("name"), parse(rs.getString("value"))); }, module.name(),
        portalId);
    return new Values(module, values);
  }

  /** Stores every value as the portal's own, in one transaction. */
  public void setProperties(Values values, int portalId) {
    tx.executeWithoutResult(status -> values.asMap().forEach((name, value) -> jdbc.update(
        "INSERT INTO portal_properties (portal_id, module, name, value) VALUES (?, ?, ?, ?) "
            + "ON DUPLICATE KEY UPDATE value = VALUES(value)",
        portalId, values.getModule().name(), name, JSONObject.valueToString(value))));
  }

  private static Object parse(String json) {
    Object value = new JSONTokener(json).nextValue();
    return JSONObject.NULL.equals(value) ? null : value;
  }

}
