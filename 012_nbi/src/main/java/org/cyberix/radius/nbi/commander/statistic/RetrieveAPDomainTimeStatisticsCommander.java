/*
 * Builds accounting totals for one access point domain. An optional leading dot on DOMAIN switches
 * on nested mode. In that mode the dot is removed, the domain is checked, the child domains
 * visible to the caller's role are fetched from DomainStorage, and all of it goes to
 * RadiusStorage.fillNasDomainStatistics together with the period, the SSID and the start time of
 * the call. A failed domain check is returned as the response without any query.
 */
package org.cyberix.radius.nbi.commander.statistic;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeApDomainStatisticsResponse;
import org.cyberix.radius.nbi.object.response.NbiDomainFlat;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.storage.DomainStorage;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Accounting totals of the access point domain DOMAIN between TIME_START and TIME_END, optionally of
 * one SSID; a leading dot adds the totals of each child domain.
 */
@Component
@Lazy
public class RetrieveAPDomainTimeStatisticsCommander extends StatisticCommander<NbiCodeApDomainStatisticsResponse> {

    /**
     * This storage is used only in nested mode, to list the child domains.
     */
    @Autowired
    private DomainStorage domainStorage;

    @Override
    public NbiCodeApDomainStatisticsResponse handle(INbiRequest request) throws CyberixException {
        // The time at which handling begins is passed on to fillNasDomainStatistics.
        long start = System.currentTimeMillis();
        String domain = request.getStringParam(NbiRequestKey.DOMAIN, null);
        // For example, ".a.b" becomes "a.b" with nested set to true. Writing the stripped name
        // back into the request lets getMandatoryDomain check the bare name rather than the dotted
        // one.
        boolean nested = domain != null && domain.startsWith(".");
        if (nested) {
            domain = domain.substring(1);
            request.setParam(NbiRequestKey.DOMAIN, domain);
        }
        // If the check fails, its response is wrapped so that the caller gets the error code
        // instead of statistics.
        ErrorCodeWith<String> check = getMandatoryDomain(request, true);
        if (!check.isSuccess()) {
            return new NbiCodeApDomainStatisticsResponse((NbiResponse) check.getResponse());
        }
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        // Children are looked up by the reversed domain name and the caller's role. When the
        // request is not nested, the list is empty and DomainStorage is not called.
        List<NbiDomainFlat> children = nested ? domainStorage.getDomainsFlat(null, DomainUtils.reverseDomain(domain), role) : Collections.emptyList();
        NbiNameDomain ssid = request.getParam(NbiRequestKey.SSID);
        // The stripped domain string is passed on here rather than check.getObject(). Both times
        // are mandatory Instants converted to Date, and the SSID may be null.
        return new NbiCodeApDomainStatisticsResponse(getRadiusStorage().fillNasDomainStatistics(domain, children,
                Date.from(getMandatoryTime(request, NbiRequestKey.TIME_START)),
                Date.from(getMandatoryTime(request, NbiRequestKey.TIME_END)), ssid, nested, start));
    }
}
