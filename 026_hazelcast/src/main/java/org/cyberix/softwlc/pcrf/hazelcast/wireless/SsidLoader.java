/*
 * Builds an SsidValue for an SsidKey in four steps over one shared connection. It reads the SSID
 * row matched by name and domain, then its default parameters from SSID_PARAMS. Next it reads
 * extended parameters from SSID_EXTENDED, reached through the SSID_LINK of the key's AP domain or
 * a parent of it. Finally a merge copies the known parameters onto the value. Only a missing or
 * failed SSID row makes load return null; a failed parameter step yields null, which the merge
 * treats as an empty set. Each parameter is checked or parsed on its own, and a bad value leaves
 * that setter uncalled.
 */
package org.cyberix.softwlc.pcrf.hazelcast.wireless;

import io.vertx.core.json.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.hazelcast.mysql.MysqlLoader;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.hazelcast.tools.DomainTools;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.ems.WlConst;
import org.intellij.lang.annotations.Language;

public class SsidLoader extends MysqlLoader<SsidKey, SsidValue> {

    /**
     * Accepts exactly one digit from 0 to 7, so "8" and "05" are rejected.
     */
    private final static Pattern ESR_PRIO_PATTERN = Pattern.compile("^[0-7]$");

    @Language("sql")
    private static final String LOAD_SSID_BY_NAME_DOMAIN = "SELECT security, ssidtype, id, status FROM SSID WHERE name=? AND domain_name=?";

    @Language("sql")
    private static final String LOAD_PARAMS_BY_PID = "SELECT param_name, param_value FROM SSID_PARAMS WHERE parent_id=?";

    @Language("sql")
    private static final String LOAD_LINK_BY_ID_DOMAIN = "SELECT id FROM SSID_LINK WHERE ssid_id=? AND nas_ip=?";

    @Language("sql")
    private static final String LOAD_EXTENDED_PARAMS_BY_LINK = "SELECT param_name, param_value FROM SSID_EXTENDED WHERE link_id=?";

    public SsidLoader() {
        super("sql.wireless", WlConst.WIRELESS_DB_DEFAULT);
    }

    @Override
    public Map<SsidKey, SsidValue> loadAll(Collection<SsidKey> keys) {
        Map<SsidKey, SsidValue> map = new HashMap<>();

        // Each key goes through load, which opens its own connection. Keys that yield null are
        // left out.
        for (SsidKey ssidKey : keys) {
            SsidValue value = this.load(ssidKey);
            if (value != null) {
                map.put(ssidKey, value);
            }
        }

        return map;
    }

    @Override
    public Iterable<SsidKey> loadAllKeys() {
        return null;
    }

    @Override
    public SsidValue load(SsidKey key) {
        metricMiss();

        if (key == null) {
            logger.error("Null key requested on try to load ssid");
            return null;
        }

        if (key.getSsid() == null) {
            logger.error("Name of SSID not found at %s on try to load SSID".formatted(key));
            return null;
        }

        if (key.getDomain() == null) {
            logger.error("Domain of SSID not found at %s on try to load SSID".formatted(key));
            return null;
        }

        // The connection stays open across all the queries and is closed once the merged value is
        // returned.
        try (Connection connection = getConnection()) {
            SsidValue ssid = loadSsid(key, connection);

            if (ssid != null) {
                JsonObject parameters = loadParameters(ssid.getId(), connection);
                // The SSID row is matched on getDomain, but the link is searched from getApDomain.
                // A null AP domain means no extended parameters.
                JsonObject extended = loadExtended(ssid.getId(), key.getApDomain(), connection);
                return mergeParams(ssid, parameters, extended);
            }
        }
        catch (Exception e) {
            logger.error("Error while load SSID for '%s'. DB: %s".formatted(key, connConfig), e);
        }

        return null;
    }

    private SsidValue loadSsid(SsidKey ssidKey, Connection con) {

        try (PreparedStatement psSsid = con.prepareStatement(LOAD_SSID_BY_NAME_DOMAIN)) {

            psSsid.setString(1, ssidKey.getSsid());
            psSsid.setString(2, ssidKey.getDomain());

            try (ResultSet rSsid = psSsid.executeQuery()) {
                if (rSsid.next()) {
                    // Columns are read by position in SELECT order, and status is applied through
                    // setLockStatus instead of the constructor.
                    int security = rSsid.getInt(1);
                    int type = rSsid.getInt(2);
                    int id = rSsid.getInt(3);
                    int status = rSsid.getInt(4);
                    SsidValue ssid = new SsidValue(security, type, id);
                    ssid.setLockStatus(status);
                    return ssid;
                }
                logger.debug("No SSID found by %s".formatted(ssidKey));
            }
        }
        catch (Exception e) {
            logger.error("Error while load SSID for '{}'. DB: {}", ssidKey, connConfig, e);
        }
        return null;
    }

    private JsonObject loadParameters(int id, Connection con) {
        try (PreparedStatement psPar = con.prepareStatement(LOAD_PARAMS_BY_PID)) {
            psPar.setInt(1, id);
            try (ResultSet rPar = psPar.executeQuery()) {
                return PcrfJsonTools.parResultSetToJson(rPar);
            }
        }
        catch (Exception e) {
            logger.error("Error while load SSID_PARAMS for SSID ID={}. DB: {}", id, connConfig, e);
            return null;
        }
    }

    /**
     * Looks up the SSID link for the domain, walking up to parent domains until one is found.
     */
    private int getLink(int id, String domain, Connection con) {
        // A null domain gives 0, which loadExtended reads as no link.
        if (domain == null)
            return 0;

        try (PreparedStatement psSsid = con.prepareStatement(LOAD_LINK_BY_ID_DOMAIN)) {
            // One prepared statement is reused with new parameters on each pass. The search tries
            // the AP domain itself, then each result of DomainTools.getParentDomain, and stops at
            // the first link row or when that call returns null.
            while (domain != null) {

                psSsid.setInt(1, id);
                psSsid.setString(2, domain);

                try (ResultSet rLink = psSsid.executeQuery()) {
                    if (rLink.next()) {
                        return rLink.getInt(1);
                    }
                    logger.debug("No SSID_LINK found by {}@{}", id, domain);
                }

                domain = DomainTools.getParentDomain(domain);
            }
        }
        catch (Exception e) {
            // Any failure ends the walk with 0, and the log shows the domain reached at that
            // point.
            logger.error("Error while load SSID_LINK found by {}@{}. DB: {}", id, domain, connConfig, e);
        }
        return 0;
    }

    private JsonObject loadExtended(int id, String domain, Connection con) {
        int link = getLink(id, domain, con);

        if (link <= 0)
            return null;

        try (PreparedStatement psPar = con.prepareStatement(LOAD_EXTENDED_PARAMS_BY_LINK)) {
            psPar.setInt(1, link);
            try (ResultSet rPar = psPar.executeQuery()) {
                return PcrfJsonTools.parResultSetToJson(rPar);
            }
        }
        catch (Exception e) {
            logger.error("Error while load SSID_EXTENDED for SSID_LINK ID={}. DB: {}", link, connConfig, e);
            return null;
        }
    }

    private SsidValue mergeParams(SsidValue ssid, JsonObject defaults, JsonObject extended) {
        // Missing parameter sets become empty objects, so the merge always has two objects to
        // combine.
        JsonObject defaultParams = Optional.ofNullable(defaults).orElseGet(JsonObject::new);
        JsonObject extendedParams = Optional.ofNullable(extended).orElseGet(JsonObject::new);
        // mergeIn overwrites matching keys of the defaults with the extended values and returns
        // the defaults object itself. Example: defaults {vlanid:"10", vrf:"2"} with extended
        // {vlanid:"20"} give {vlanid:"20", vrf:"2"}.
        JsonObject allSsidParams = defaultParams.mergeIn(extendedParams);

        // A vlanid that does not match PcrfConst.VLAN_REG is dropped, and the setter is not
        // called.
        Optional.ofNullable(allSsidParams.getString(WlConst.SsidParameter.vlanid.name()))
            .filter(s -> PcrfConst.VLAN_REG.matcher(s).matches())
            .ifPresent(ssid::setVlans);

        Optional.ofNullable(allSsidParams.getString(WlConst.SsidParameter.bridgeLocation.name()))
            .ifPresent(ssid::setBridgeLocation);

        Optional.ofNullable(allSsidParams.getString(WlConst.SsidParameter.apCaptivePortalVirtualPortalName.name()))
            .ifPresent(ssid::setPortalName);

        // When the vrf key is absent, the SSID gets VRF "1".
        Optional.ofNullable(allSsidParams.getString(WlConst.SsidParameter.vrf.name(), "1"))
            .ifPresent(ssid::setVrf);

        // Boolean.parseBoolean gives true only for "true" in any case, so any other text sets
        // false instead of being skipped.
        Optional.ofNullable(allSsidParams.getString(WlConst.SsidParameter.switchCommunity.name()))
            .map(Boolean::parseBoolean)
            .ifPresent(ssid::setSwitchCommunity);

        // Defaults to "0". The pattern filter runs before parsing, so a value such as "9" leaves
        // the priority unset, and parseInt cannot fail here.
        Optional.ofNullable(allSsidParams.getString(WlConst.SsidParameter.vlanPrio.name(), "0"))
            .filter(s -> ESR_PRIO_PATTERN.matcher(s).matches())
            .map(s -> parseCatchingNullable(Integer::parseInt, s, logger, WlConst.SsidParameter.vlanPrio.name()))
            .ifPresent(ssid::setVlanPrio);

        Optional.ofNullable(allSsidParams.getString(WlConst.SsidParameter.opt82Require.name()))
            .map(Boolean::parseBoolean)
            .ifPresent(ssid::setOpt82Require);

        // There is no range check: "60" sets 60, while "abc" is logged by parseCatchingNullable
        // and, mapped to null, leaves the interval unset.
        Optional.ofNullable(allSsidParams.getString(WlConst.SsidParameter.radiusAcctPeriod.name()))
            .map(s -> parseCatchingNullable(Integer::parseInt, s, logger, WlConst.SsidParameter.radiusAcctPeriod.name()))
            .ifPresent(ssid::setAcctinterval);

        // Defaults to the tunnel constant's name. valueOf needs an exact, case-sensitive constant
        // name, and setTunnelMode receives the enum's getNumber, not its name.
        Optional.ofNullable(allSsidParams.getString(WlConst.SsidParameter.trafficModeVAP.name(), String.valueOf(TrafficMode.tunnel.name())))
            .map(s -> parseCatchingNullable(TrafficMode::valueOf, s, logger, WlConst.SsidParameter.trafficModeVAP.name()))
            .map(TrafficMode::getNumber)
            .ifPresent(ssid::setTunnelMode);

        // Follows the same pattern as the traffic mode, with VapStatus.up as the default when no
        // status parameter exists.
        Optional.ofNullable(allSsidParams.getString(WlConst.SsidParameter.status.name(), VapStatus.up.name()))
            .map(value -> parseCatchingNullable(VapStatus::valueOf, value, logger, WlConst.SsidParameter.status.name()))
            .map(VapStatus::getNumber)
            .ifPresent(ssid::setVapStatus);

        return ssid;
    }

    /**
     * Turns any exception from the parser into a logged null, which Optional.map converts into an
     * empty Optional, so the caller's ifPresent is skipped.
     */
    private static <T, R> R parseCatchingNullable(Function<T, R> function, T object, Logger logger, String paramName) {
        try {
            return function.apply(object);
        } catch (Exception e) {
            logger.error("Invalid %s value '%s'".formatted(paramName, object), e.getMessage());
            return null;
        }
    }
}
