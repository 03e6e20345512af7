package org.cyberix.radius.nbi.commander.dashboard;

import java.util.List;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the dashboard counters: sessions of radacct (alias a) of an SSID (SSID, DOMAIN) or of a domain
 * with its subdomains.
 */
public abstract class DashboardCommander<T extends IResponse> extends SimpleCommander<T> {

    /** Sessions still open. */
    protected static final String ONLINE = " AND a.acctstoptime IS NULL";

    /** Sessions that ran today. */
    protected static final String TODAY = " AND (a.acctstoptime IS NULL OR a.acctstoptime >= CURDATE())";

    @Autowired
    private RadiusStorage radiusStorage;

    public RadiusStorage getRadiusStorage() {
        return radiusStorage;
    }

    /**
     * Fills the WHERE clause of the SSID and DOMAIN keys: the SSID of that domain, or every session of the
     * domain and its subdomains without SSID; with no DOMAIN, every domain of the caller.
     */
    protected NbiResponse buildWhere(INbiRequest request, StringBuilder where, List<Object> params) {
        String ssid = request.getStringParam(NbiRequestKey.SSID, null);
        String domain = request.getStringParam(NbiRequestKey.DOMAIN, null);
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        if (CommonUtils.isEmpty(domain)) {
            where.append("WHERE ").append(DomainUtils.getReverseDomainClause("a", "domain", role));
        } else {
            NbiResponse check = DomainUtils.checkDomainR(domain, role, false, true).getResponse();
            if (check.getCode() != ErrorCode.SUCCESS.getCode()) {
                return check;
            }
            where.append("WHERE (a.domain = REVERSE(?) OR a.domain LIKE ?)");
            params.add(domain);
            params.add(CommonUtils.escapeLike(new StringBuilder(domain).reverse().toString()) + ".%");
        }
        if (!CommonUtils.isEmpty(ssid)) {
            where.append(" AND a.acctssid = ?");
            params.add(ssid);
        }
        return new NbiResponse();
    }
}
