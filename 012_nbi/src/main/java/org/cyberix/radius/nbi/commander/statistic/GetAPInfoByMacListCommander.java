/*
 * Looks up access points in the EMS database by MAC. The strings of MAC_LIST are converted with
 * CommonUtils.dbFormatMac. One query on CYBERIX_OBJ_GEO then selects the rows whose mac is in that
 * list and whose domain the caller's role may see, and maps each row to an NbiApInfoByMac. An
 * absent or empty list returns an empty response without opening a connection.
 */
package org.cyberix.radius.nbi.commander.statistic;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.db.dsl.DSL;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.apListByMac.NbiApInfoByMac;
import org.cyberix.radius.nbi.object.response.apListByMac.NbiApInfoByMacResponse;
import org.cyberix.radius.nbi.object.response.pcrf.urlFilters.NbiStringList;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The access points the EMS holds (CYBERIX_OBJ_GEO) for the MACs of MAC_LIST, within the caller's
 * domains.
 */
@Component
@Lazy
public class GetAPInfoByMacListCommander extends SimpleCommander<NbiApInfoByMacResponse> {

    /**
     * The qualifier selects the EMS pool, which holds CYBERIX_OBJ_GEO.
     */
    @Autowired
    @Qualifier("emsPool")
    private ConnectionPool emsPool;

    @Override
    public NbiApInfoByMacResponse handle(INbiRequest request) throws CyberixException {
        NbiStringList macs = request.getParam(NbiRequestKey.MAC_LIST);
        // Covers three cases: a missing parameter, a list without its array, and an empty array.
        // An IN clause is therefore never built without values.
        if (macs == null || macs.getStr() == null || macs.getStr().length == 0) {
            return new NbiApInfoByMacResponse(new NbiApInfoByMac[0]);
        }
        // The MACs are converted with the same formatter SsidLinkCommander uses for MAC link keys.
        // The result is an Object array, which DSL.dbIn takes.
        Object[] dbMacs = Arrays.stream(macs.getStr()).map(CommonUtils::dbFormatMac).toArray();
        org.cyberix.radius.nbi.auth.UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        // try-with-resources closes the connection on every path, including the exceptions caught
        // below.
        try (Connection connection = emsPool.getConnection()) {
            // The domain is selected through REVERSE and aliased back to domain, so the field name
            // of the result stays the same. The role clause from getReverseDomainClause is applied
            // to the domain column as stored.
            List<NbiApInfoByMac> items = DSL.select("mac", "name", "ip", "type", "REVERSE(domain) AS domain", "available",
                    "fwVersion", "serialNumber").from("CYBERIX_OBJ_GEO")
                    .where(DSL.dbIn(dbMacs, "mac"))
                    .and(org.cyberix.radius.nbi.tools.DomainUtils.getReverseDomainClause(null, "domain", role))
                    .fetch(NbiApInfoByMac.class, connection);
            return new NbiApInfoByMacResponse(items.toArray(new NbiApInfoByMac[0]));
        } catch (CyberixException e) {
            throw e;
        } catch (Exception e) {
            throw new SystemErrorException(e, "Failed to read access points by MAC: " + e.getMessage());
        }
    }
}
