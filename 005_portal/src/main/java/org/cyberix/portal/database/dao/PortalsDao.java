package org.cyberix.portal.database.dao;

import java.util.List;
import java.util.stream.Collectors;

import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Reads and deletes portals (table portals).
 */
public class PortalsDao {

  private static final RowMapper<Portal> PORTAL = (rs, i) -> new Portal(rs.getInt("id"),
      rs.getString("name"), AccessScope.fromDomainString(rs.getString("scope")));

  private final JdbcTemplate jdbc;

  public PortalsDao(JdbcTemplate jdbc) {
    this.jdbc = jdbc;
  }

  /** Portals of the scope's domain and of the domains nested in it, by id. */
  public List<Portal> getAll(AccessScope scope) {
    return jdbc.query("SELECT id, name, scope FROM portals ORDER BY id", PORTAL).stream()
        .filter(portal -> scope.includes(portal.getScope()))
        .collect(Collectors.toList());
  }

  /** The portal with this name, or null. */
  public Portal findByName(String name) {
    List<Portal> found = jdbc.query("SELECT id, name, scope FROM portals WHERE name = ?", PORTAL,
        name);
    return found.isEmpty() ? null : found.get(0);
  }

  /** Deletes the portal with its properties and tariff links. */
  public void delete(int id) {
    jdbc.update("DELETE FROM portals WHERE id = ?", id);
  }

}
