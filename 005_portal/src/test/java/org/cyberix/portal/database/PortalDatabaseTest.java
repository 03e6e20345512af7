package org.cyberix.portal.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.database.dao.TariffLinksDao;
import org.cyberix.portal.management.database.migration.MigrationRunner;
import org.cyberix.portal.management.database.migration.MigrationV1_9;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mariadb.jdbc.MariaDbDataSource;

import static org.cyberix.portal.core.property.modules.AccessListProperties.MAC_LIST_PARAMS;

/** Runs on the MariaDB at 127.0.0.1:3306 in a database of its own, dropped at the end. */
class PortalDatabaseTest {

  private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
  private static MariaDbDataSource dataSource;
  private static PortalDatabase database;

  @BeforeAll
  static void createDatabase() throws Exception {
    sql(SERVER, "DROP DATABASE IF EXISTS portal_test; CREATE DATABASE portal_test");
    dataSource = new MariaDbDataSource(SERVER + "portal_test?user=root&allowMultiQueries=true");
    try (Connection c = dataSource.getConnection(); Statement st = c.createStatement()) {
      st.execute(new String(PortalDatabase.class.getResourceAsStream("/db/portal.sql").readAllBytes(),
          StandardCharsets.UTF_8));
      st.execute("INSERT INTO portals (id, name, scope) VALUES (1, 'default', ''), "
          + "(2, 'city', 'city.root'), (3, 'hotel', 'hotel.city.root'), (4, 'xcity', 'xcity.root')");
    }
    database = new PortalDatabase(dataSource);
  }

  @AfterAll
  static void dropDatabase() throws SQLException {
    sql(SERVER, "DROP DATABASE IF EXISTS portal_test");
  }

  @Test
  void migrationsRunInVersionOrderOnceAndStopAtAFailure() throws SQLException {
    MigrationV1_9.fail = true;
    try (Connection c = dataSource.getConnection()) {
      assertThrows(SQLException.class, () -> MigrationRunner.migrate(c));
      // 1.9.0 stays applied, the failed 1.9.1 is rolled back and 1.32 has not run yet
      assertEquals(List.of(0, 1), MigrationV1_9.RUN);
      assertEquals(0, count("SELECT COUNT(*) FROM modules"));
      MigrationV1_9.fail = false;
      MigrationRunner.migrate(c);
      MigrationRunner.migrate(c);
    }
    assertEquals(List.of(0, 1, 1), MigrationV1_9.RUN);
    assertEquals(3, count("SELECT COUNT(*) FROM migrations"));
    assertEquals(1, count("SELECT COUNT(*) FROM modules WHERE name = 'ALFA_ID'"));
    assertEquals(1, count("SELECT COUNT(*) FROM module_properties WHERE module = 'ALFA_ID'"));

    PropertiesDao properties = database.getProperties();
    Values.Mutable hotel = properties.getProperties(Module.ALFA_ID, 3).toMutable();
    assertEquals(false, hotel.get("enabled"));
    hotel.set("enabled", true);
    properties.setProperties(hotel, 3);
    assertEquals(true, properties.getProperties(Module.ALFA_ID, 3).get("enabled"));
    assertEquals(false, properties.getProperties(Module.ALFA_ID, 2).get("enabled"));
  }

  @Test
  void portalsAreFoundByScopeAndName() {
    assertEquals(List.of("default", "city", "hotel", "xcity"), names(AccessScope.ROOT));
    assertEquals(List.of("city", "hotel"), names(AccessScope.fromDomainString("city.root")));
    Portal hotel = database.getPortals().findByName("hotel");
    assertEquals("hotel.city.root", hotel.getScope().toDomainString());
    assertNull(database.getPortals().findByName("none"));
  }

  @Test
  void accessListLinkIsStoredPerPortal() {
    PropertiesDao properties = database.getProperties();
    Values.Mutable city = properties.getProperties(Module.ACCESS_LIST, 2).toMutable();
    assertNull(city.get(MAC_LIST_PARAMS));
    city.set(MAC_LIST_PARAMS, new JSONObject().put("name", "guests").put("domain", "city.root"));
    properties.setProperties(city, 2);
    JSONObject stored = (JSONObject) properties.getProperties(Module.ACCESS_LIST, 2).get(MAC_LIST_PARAMS);
    assertEquals("city.root", stored.getString("domain"));
    assertNull(properties.getProperties(Module.ACCESS_LIST, 3).get(MAC_LIST_PARAMS));

    city.set(MAC_LIST_PARAMS, new JSONObject());
    properties.setProperties(city, 2);
    stored = (JSONObject) properties.getProperties(Module.ACCESS_LIST, 2).get(MAC_LIST_PARAMS);
    assertTrue(stored.isNull("domain"));
  }

  @Test
  void tariffLinksKeepOrderAndGoWithTariffOrPortal() throws SQLException {
    TariffLinksDao links = database.getTariffLinks();
    links.setLinks(1, List.of(new TariffLink("day", "Day"), new TariffLink("hour", "Hour")));
    links.setLinks(2, List.of(new TariffLink("week", "Week"), new TariffLink("day", "Day pass")));
    assertEquals(List.of("day", "hour"), codes(links.getLinks(1)));
    assertEquals("Day pass", links.getLinks(2).get(1).getDisplayName());

    links.removeLinksByTariffCode(List.of("day"));
    assertEquals(List.of("hour"), codes(links.getLinks(1)));
    assertEquals(List.of("week"), codes(links.getLinks(2)));

    sql(SERVER + "portal_test", "INSERT INTO portals (id, name) VALUES (9, 'gone')");
    links.setLinks(9, List.of(new TariffLink("hour", "Hour")));
    database.getPortals().delete(9);
    assertNull(database.getPortals().findByName("gone"));
    assertEquals(0, count("SELECT COUNT(*) FROM tariff_links WHERE portal_id = 9"));
  }

  private static List<String> names(AccessScope scope) {
    return database.getPortals().getAll(scope).stream().map(Portal::getName).collect(Collectors.toList());
  }

  private static List<String> codes(List<TariffLink> links) {
    return links.stream().map(TariffLink::getCode).collect(Collectors.toList());
  }

  private static int count(String query) throws SQLException {
    try (Connection c = dataSource.getConnection(); Statement st = c.createStatement();
        ResultSet rs = st.executeQuery(query)) {
      rs.next();
      return rs.getInt(1);
    }
  }

  private static void sql(String url, String sql) throws SQLException {
    try (Connection c = DriverManager.getConnection(url + "?user=root&allowMultiQueries=true");
        Statement st = c.createStatement()) {
      st.execute(sql);
    }
  }

}
