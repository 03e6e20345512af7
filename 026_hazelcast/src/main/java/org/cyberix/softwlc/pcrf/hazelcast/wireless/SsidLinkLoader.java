/*
 * Resolves the domain name of an SSID linked to a given NAS by joining SSID_LINK to SSID on the
 * SSID id and matching the SSID name and nas_ip from an SsidLinkKey. load rejects keys with a null
 * part, opens one connection per call and delegates to findDomainBySsidLink. loadAll just calls
 * load for each key. A missing row and an error both end as null, and loadAll leaves such keys out
 * of its map.
 */
package org.cyberix.softwlc.pcrf.hazelcast.wireless;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.softwlc.hazelcast.mysql.MysqlLoader;
import org.cyberix.softwlc.pcrf.common.ems.WlConst;
import org.intellij.lang.annotations.Language;

public class SsidLinkLoader extends MysqlLoader<SsidLinkKey, String> {

    @Language("sql")
    private static final String FIND_SERVICE_DOMAIN_BY_NAS_KEY_AND_SSID_NAME =
        "select s.domain_name from SSID_LINK sl join SSID s on s.id=sl.ssid_id where s.name=? and sl.nas_ip=?";

    public SsidLinkLoader() {
        super("sql.wireless", WlConst.WIRELESS_DB_DEFAULT);
    }

    @Override
    public Map<SsidLinkKey, String> loadAll(Collection<SsidLinkKey> collection) {
        Map<SsidLinkKey, String> ssidLinkMap = new HashMap<>();

        // Each key goes through load, so each key opens its own connection and passes the key
        // checks.
        for (SsidLinkKey ssidLinkKey : collection) {
            String domain = this.load(ssidLinkKey);
            if (domain != null) {
                ssidLinkMap.put(ssidLinkKey, domain);
            }
        }

        return ssidLinkMap;
    }

    @Override
    public Iterable<SsidLinkKey> loadAllKeys() {
        return null;
    }

    @Override
    public String load(SsidLinkKey ssidLinkKey) {
        metricMiss();

        if (ssidLinkKey == null) {
            logger.error("Null key requested on try to load ssidLink");
            return null;
        }

        if (ssidLinkKey.getSsidName() == null) {
            logger.error("SSID NAME of SSID_LINK not found at %s on try to load SSID_LINK".formatted(ssidLinkKey));
            return null;
        }

        if (ssidLinkKey.getNasKey() == null) {
            logger.error("NAS IP of SSID_LINK not found at %s on try to load SSID_LINK".formatted(ssidLinkKey));
            return null;
        }

        // The value is returned from inside the try, so the connection is closed after the query
        // finishes.
        try (Connection connection = getConnection()) {
            return findDomainBySsidLink(ssidLinkKey, connection);
        } catch (Exception e) {
            logger.error("Error while load SSID_LINK for '%s'. DB: %s".formatted(ssidLinkKey, connConfig), e);
            return null;
        }
    }

    /**
     * The caller owns the connection. Only the first row counts if several links match, and a SQL
     * NULL domain_name also yields null.
     */
    private String findDomainBySsidLink(SsidLinkKey key, Connection connection) {

        try (PreparedStatement psSsidLink = connection.prepareStatement(FIND_SERVICE_DOMAIN_BY_NAS_KEY_AND_SSID_NAME)) {
            psSsidLink.setString(1, key.getSsidName());
            psSsidLink.setString(2, key.getNasKey());
            try (ResultSet rSsidLink = psSsidLink.executeQuery()) {
                if (rSsidLink.next()) {
                    return rSsidLink.getString(1);
                }
                logger.debug("No SSID_LINK found by %s".formatted(key));
            }
        } catch (Exception e) {
            logger.error("Error while load SSID_LINK for '%s'. DB: %s".formatted(key, connConfig), e);
        }

        return null;
    }
}
