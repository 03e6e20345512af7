package org.cyberix.portal.database.dao;

import java.util.Collections;
import java.util.List;

import org.cyberix.portal.core.TariffLink;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The tariffs each portal offers, in the order the portal shows them (table tariff_links).
 */
public class TariffLinksDao {

  private final JdbcTemplate jdbc;
  private final TransactionTemplate tx;

  public TariffLinksDao(JdbcTemplate jdbc, TransactionTemplate tx) {
    this.jdbc = jdbc;
    this.tx = tx;
  }

  public List<TariffLink> getLinks(int portalId) {
    return jdbc.query("SELECT code, display_name FROM tariff_links WHERE portal_id = ? ORDER BY position",
        (rs, i) -> new TariffLink(rs.getString("code"), rs.getString("display_name")), portalId);
  }

  /** Replaces all links of the portal with the given ones, in one transaction. */
  public void setLinks(int portalId, List<TariffLink> links) {
    tx.executeWithoutResult(status -> {
      jdbc.update("DELETE FROM tariff_links WHERE portal_id = ?", portalId);
      for (int i = 0; i < links.size(); i++) {
        jdbc.update("INSERT INTO tariff_links (portal_id, position, code, display_name) VALUES (?, ?, ?, ?)",
            portalId, i, links.get(i).getCode(), links.get(i).getDisplayName());
      }
    });
  }

  /** Drops the links of these tariff codes from every portal. */
  public void removeLinksByTariffCode(List<String> tariffCodes) {
    if (tariffCodes.isEmpty()) {
      return;
    }
    String marks = String.join(", ", Collections.nCopies(tariffCodes.size(), "?"));
    jdbc.update("DELETE FROM tariff_links WHERE code IN (" + marks + ")", tariffCodes.toArray());
  }

}
