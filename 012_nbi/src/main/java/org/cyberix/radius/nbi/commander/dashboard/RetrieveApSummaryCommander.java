/*
 * Answers with three numbers for a domain approved by getMandatoryDomain. The first is how many AP
 * devices the EMS geo storage lists for it. The second is how many entries makeApAcctStats returns
 * for its open sessions. The third is the distinct usernames online whose acctapdomain matches the
 * domain.
 */
package org.cyberix.radius.nbi.commander.dashboard;

import java.util.Collections;
import java.util.List;

import org.cyberix.radius.nbi.db.SqlFilter;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiApSummary;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.apList.NbiApDeviceItem;
import org.cyberix.radius.nbi.storage.RadiusDBConstants.Radacct;
import org.cyberix.radius.nbi.storage.geo.EmsGeoStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The access points of DOMAIN: how many the EMS holds, how many carry open sessions,
 * and the users online on them.
 */
@Component
@Lazy
public class RetrieveApSummaryCommander extends DashboardCommander<NbiApSummary> {

    @Autowired
    private EmsGeoStorage emsGeoStorage;

    @Override
    public NbiApSummary handle(INbiRequest request) throws CyberixException {
        ErrorCodeWith<String> check = getMandatoryDomain(request, true);
        // A failed domain check is wrapped in the summary, so the caller still receives its error
        // code.
        if (!check.isSuccess()) {
            return new NbiApSummary((NbiResponse) check.getResponse());
        }
        String domain = check.getObject();
        List<NbiApDeviceItem> devices = emsGeoStorage.getAPDevicesList(domain);
        SqlFilter online = new SqlFilter().put(Radacct.acctstoptime + " IS NULL");
        // Only the size of the per-AP statistics is used, one count per returned entry.
        int activeAps = getRadiusStorage().makeApAcctStats(domain, online).size();
        List<Object> params = Collections.singletonList(domain);
        // The clause matches rows whose acctapdomain equals the domain spelled backwards, the same
        // reversed form buildWhere compares a.domain with. ONLINE appends the open-session test.
        return new NbiApSummary(devices.size(), activeAps, getRadiusStorage()
                .getAccountingEntriesDistinctUsernameCount("WHERE a.acctapdomain = REVERSE(?)" + ONLINE, params));
    }
}
