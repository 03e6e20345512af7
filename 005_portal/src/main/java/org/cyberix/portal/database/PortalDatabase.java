package org.cyberix.portal.database;

import javax.sql.DataSource;

import org.cyberix.portal.database.dao.MessagesDao;
import org.cyberix.portal.database.dao.PortalResourcesDao;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.database.dao.ResourceLinksDao;
import org.cyberix.portal.database.dao.ResourcesDao;
import org.cyberix.portal.database.dao.TariffLinksDao;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The portal database (schema db/portal.sql) and its DAOs, all working on one data source.
 */
public class PortalDatabase {

  private final PortalsDao portals;
  private final PropertiesDao properties;
  private final MessagesDao messages = new MessagesDao();
  private final ResourcesDao resources = new ResourcesDao();
  private final PortalResourcesDao portalResources = new PortalResourcesDao();
  private final ResourceLinksDao resourceLinks = new ResourceLinksDao();
  private final TariffLinksDao tariffLinks;

  public PortalDatabase(DataSource dataSource) {
    JdbcTemplate jdbc = new JdbcTemplate(dataSource);
    TransactionTemplate tx = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
    portals = new PortalsDao(jdbc);
    properties = new PropertiesDao(jdbc, tx);
    tariffLinks = new TariffLinksDao(jdbc, tx);
  }

  public PortalsDao getPortals() {
    return portals;
  }

  public PropertiesDao getProperties() {
    return properties;
  }

  public MessagesDao getMessages() {
    return messages;
  }

  public ResourcesDao getResources() {
    return resources;
  }

  public PortalResourcesDao getPortalResources() {
    return portalResources;
  }

  public ResourceLinksDao getResourceLinks() {
    return resourceLinks;
  }

  public TariffLinksDao getTariffLinks() {
    return tariffLinks;
  }

}
