package org.cyberix.radius.nbi;
import java.util.Calendar;
import org.cyberix.radius.nbi.commander.dashboard.RetrieveApSummaryCommander;
import org.cyberix.radius.nbi.commander.dashboard.RetrieveGuestStatisticsCommander;
import org.cyberix.radius.nbi.commander.dashboard.RetrieveOnlineUsersCountCommander;
import org.cyberix.radius.nbi.commander.dashboard.RetrieveTodayNewUsersCountCommander;
import org.cyberix.radius.nbi.commander.dashboard.RetrieveTodayTrafficCommander;
import org.cyberix.radius.nbi.commander.dashboard.RetrieveTodayUsersCountCommander;
import org.cyberix.radius.nbi.commander.ems.GetAccessParamNamesListCmd;
import org.cyberix.radius.nbi.commander.ems.GetApAccessParamListCmd;
import org.cyberix.radius.nbi.commander.ems.RetrieveDomainsIntegralStatusCmd2;
import org.cyberix.radius.nbi.commander.ems.RetrieveDomainsIntegralStatusCmd3;
import org.cyberix.radius.nbi.commander.nas.GetNbiApDeviceCommander;
import org.cyberix.radius.nbi.commander.nas.GetSubnetProfileListCommander;
import org.cyberix.radius.nbi.commander.nbi.Sorm3GetAndDeleteAbonentsCSVUpdateCommander;
import org.cyberix.radius.nbi.commander.pcrf.scripts.AddScriptCmd;
import org.cyberix.radius.nbi.commander.pcrf.scripts.DeleteScriptCmd;
import org.cyberix.radius.nbi.commander.pcrf.scripts.EditScriptCmd;
import org.cyberix.radius.nbi.commander.pcrf.scripts.GetScriptsListCachedCmd;
import org.cyberix.radius.nbi.commander.pcrf.scripts.GetScriptsListCmd;
import org.cyberix.radius.nbi.commander.pcrf.service.GetServiceProfileCmd;
import org.cyberix.radius.nbi.commander.pcrf.shaper.DeleteVlanShaperDownCmd;
import org.cyberix.radius.nbi.commander.pcrf.shaper.DeleteVlanShaperUpCmd;
import org.cyberix.radius.nbi.commander.pcrf.shaper.GetVlanShaperDownCmd;
import org.cyberix.radius.nbi.commander.pcrf.shaper.GetVlanShaperUpCmd;
import org.cyberix.radius.nbi.commander.statistic.RetrieveAPDomainTimeStatisticsCommander;
import org.cyberix.radius.nbi.commander.statistic.RetrieveApTimeStatsCommander;
import org.cyberix.radius.nbi.commander.statistic.RetrieveNasTimeStatisticsCommander;
import org.cyberix.radius.nbi.commander.statistic.RetrieveRadiusSSIDGroupStatisticsCommander;
import org.cyberix.radius.nbi.commander.statistic.RetrieveRadiusSSIDIntervalStatisticsCommander;
import org.cyberix.radius.nbi.commander.statistic.RetrieveRadiusUserTimeStatisticsCommander;
import org.cyberix.radius.nbi.commander.statistic.RetrieveUserLocationHistoryCommander;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.response.NbiApSummary;
import org.cyberix.radius.nbi.object.response.NbiCodeAcctResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeApDomainStatisticsResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeBigIntegerResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeNasStatisticsResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeParameterListResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeResponse;
import org.cyberix.radius.nbi.object.response.NbiGuestStatistics;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.object.response.NbiPCRFScriptArrayHashResponse;
import org.cyberix.radius.nbi.object.response.NbiPCRFScriptArrayResponse;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.apList.NbiApDeviceResponse;
import org.cyberix.radius.nbi.object.response.domains.NbiDomainsIntegralStatusResponse;
import org.cyberix.radius.nbi.object.response.locationHistory.NbiLocationHistoryResponse;
import org.cyberix.radius.nbi.object.response.pcrf.service.NbiServiceProfileResponse;
import org.cyberix.radius.nbi.object.response.pcrf.subnets.NbiLocationSubnetProfileBonnieResponse;
import org.cyberix.radius.nbi.object.response.sorm3.NbiSorm3CsvFileResponse;
import org.cyberix.radius.nbi.object.response.ssidstats.NbiRadiusSSIDIntervalStatisticsResponse;
import org.cyberix.radius.nbi.object.response.ssidstats.NbiRadiusSSIDStatisticsResponse;
import org.cyberix.radius.nbi.object.response.statistic.NbiApStatisticsResponse;
import org.cyberix.radius.nbi.service.Northbound;

/**
 * Northbound API methods that build a request from their arguments and
 * hand it to the Northbound service, along with deprecated methods
 * that return a fixed obsolete-error response.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("NM_METHOD_NAMING_CONVENTION")
public class RadiusNbiService {

    /**
     * Every non-deprecated method builds its request and returns what this service's handle
     * returns for the given command class, without change.
     */
    private final Northbound service;

    /**
     * This is one of four VLAN shaper methods with the same shape. Domain and SSID go into a new
     * request, and only the command class decides whether the shaper is read or deleted, and in
     * which direction.
     */
    public NbiResponse DeleteVlanShaperDown(final String apDomain, final NbiNameDomain ssid) {
        // A fresh request is built per call, so no parameters carry over from one call into the
        // next.
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, apDomain);
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        return service.handle(DeleteVlanShaperDownCmd.class, request);
    }

    public NbiResponse DeleteVlanShaperUp(final String apDomain, final NbiNameDomain ssid) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, apDomain);
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        return service.handle(DeleteVlanShaperUpCmd.class, request);
    }

    public NbiResponse GetVlanShaperDown(final String apDomain, final NbiNameDomain ssid) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, apDomain);
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        return service.handle(GetVlanShaperDownCmd.class, request);
    }

    public NbiResponse GetVlanShaperUp(final String apDomain, final NbiNameDomain ssid) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, apDomain);
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        return service.handle(GetVlanShaperUpCmd.class, request);
    }

    /**
     * The three time statistics methods build identical requests (domain, start, end and SSID).
     * They differ only in command and response type.
     */
    public NbiCodeApDomainStatisticsResponse RetrieveAPDomainTimeStatistics(final String domain, final Calendar timeStart, final Calendar timeEnd, final NbiNameDomain ssid) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.TIME_START, timeStart);
        request.setParam(INbiRequest.NbiRequestKey.TIME_END, timeEnd);
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        return service.handle(RetrieveAPDomainTimeStatisticsCommander.class, request);
    }

    public NbiCodeNasStatisticsResponse RetrieveNasTimeStatistics(final String domain, final Calendar timeStart, final Calendar timeEnd, final NbiNameDomain ssid) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.TIME_START, timeStart);
        request.setParam(INbiRequest.NbiRequestKey.TIME_END, timeEnd);
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        return service.handle(RetrieveNasTimeStatisticsCommander.class, request);
    }

    public NbiApStatisticsResponse RetrieveApTimeStatistics(final String domain, final Calendar timeStart, final Calendar timeEnd, final NbiNameDomain ssid) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.TIME_START, timeStart);
        request.setParam(INbiRequest.NbiRequestKey.TIME_END, timeEnd);
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        return service.handle(RetrieveApTimeStatsCommander.class, request);
    }

    /**
     * Only the domain is sent, and the device data comes entirely from the command.
     */
    public NbiApDeviceResponse GetNbiApDevice(final String domain) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(GetNbiApDeviceCommander.class, request);
    }

    /**
     * Filters are passed as one NbiParameterArray under FILTER_PARAMS, and no domain is set for
     * this call.
     */
    public NbiLocationSubnetProfileBonnieResponse GetSubnetProfileList(final NbiParameterArray filters) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.FILTER_PARAMS, filters);
        return service.handle(GetSubnetProfileListCommander.class, request);

    }

    public NbiCodeAcctResponse RetrieveRadiusUserTimeStatisics(final String username, final String domain, final Calendar timeStart, final Calendar timeEnd) {
        final INbiRequest request = new NbiRequestImpl();
        // Username and domain sit alongside the time range, so one request identifies both the
        // user and the period.
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.TIME_START, timeStart);
        request.setParam(INbiRequest.NbiRequestKey.TIME_END, timeEnd);
        return service.handle(RetrieveRadiusUserTimeStatisticsCommander.class, request);
    }

    public NbiRadiusSSIDStatisticsResponse RetrieveRadiusSSIDGroupStatistics(final String domain, final Calendar timeStart, final Calendar timeEnd) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.TIME_START, timeStart);
        request.setParam(INbiRequest.NbiRequestKey.TIME_END, timeEnd);
        return service.handle(RetrieveRadiusSSIDGroupStatisticsCommander.class, request);
    }

    public NbiRadiusSSIDIntervalStatisticsResponse RetrieveRadiusSSIDIntervalStatistics(final String ssid, final String domain, final Integer intervalLength, final Calendar timeStart, final Calendar timeEnd) {
        final INbiRequest request = new NbiRequestImpl();
        // SSID holds a plain String here. The VLAN shaper and time statistics methods put an
        // NbiNameDomain under the same key.
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.INTERVAL, intervalLength);
        request.setParam(INbiRequest.NbiRequestKey.TIME_START, timeStart);
        request.setParam(INbiRequest.NbiRequestKey.TIME_END, timeEnd);
        return service.handle(RetrieveRadiusSSIDIntervalStatisticsCommander.class, request);
    }

    /**
     * The argument is ignored and the Northbound service is never called. Every call gets
     * OBSOLETE_AND_NOT_SUPPORTED with that code's default message.
     */
    @Deprecated
    public NbiCodeResponse SyncDevice(final String ip) {
        return new NbiCodeResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED, ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }

    @Deprecated
    public NbiCodeResponse GetRadioState(final String ip) {
        return new NbiCodeResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED, ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }

    /**
     * None of the eight arguments is read, and the result is always the obsolete error.
     */
    @Deprecated
    public NbiCodeResponse RetrieveApInfo(final String domains,
                                          final NbiParameterArray filters,
                                          final Integer count,
                                          final Integer page,
                                          final String orderBy,
                                          final String orderType,
                                          final String deviceType,
                                          final String locale) {
        return new NbiCodeResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED, ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }

    /**
     * This returns a plain NbiResponse rather than the NbiCodeResponse of SyncDevice and
     * RetrieveApInfo. The error code and message are the same.
     */
    @Deprecated
    public NbiResponse Sorm3RetrieveWPVapInfo(final String id, final NbiParameterArray filters) {
        return new NbiResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED, ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }

    /**
     * The file name travels under NAME, the key the PCRF script methods use for a script title.
     * What happens to the named file is left to the command.
     */
    public NbiSorm3CsvFileResponse Sorm3GetAndDeleteAbonentsCSVUpdate(final String filename) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, filename);
        return service.handle(Sorm3GetAndDeleteAbonentsCSVUpdateCommander.class, request);
    }

    /**
     * Like the other deprecated methods, this returns the obsolete error without reading any
     * argument or calling the service.
     */
    @Deprecated
    public NbiResponse RetrieveApListExtended(final String domains,
                                              final NbiParameterArray filters,
                                              final String flexFilter,
                                              final Integer count,
                                              final Integer page,
                                              final Integer startIndex,
                                              final String orderBy,
                                              final String orderType,
                                              final Boolean requestSSIDs,
                                              final String locale) {
        return new NbiResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED, ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }

    public NbiDomainsIntegralStatusResponse RetrieveDomainsIntegralStatus(final String domains,
                                                                          final Integer count,
                                                                          final Integer page,
                                                                          final Integer startIndex,
                                                                          final String locale) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAINS, domains);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.PAGE, page);
        request.setParam(INbiRequest.NbiRequestKey.START_INDEX, startIndex);
        request.setParam(INbiRequest.NbiRequestKey.LOCALE, locale);
        // This dispatches to Cmd2, not a command of its own. The request carries no FILTER_PARAMS,
        // which is the only thing V2 adds before handing the same command its request.
        return service.handle(RetrieveDomainsIntegralStatusCmd2.class, request);
    }

    public NbiDomainsIntegralStatusResponse RetrieveDomainsIntegralStatusV2(final String domains,
                                                                            final NbiParameterArray filters,
                                                                            final Integer count,
                                                                            final Integer page,
                                                                            final Integer startIndex,
                                                                            final String locale) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAINS, domains);
        request.setParam(INbiRequest.NbiRequestKey.FILTER_PARAMS, filters);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.PAGE, page);
        request.setParam(INbiRequest.NbiRequestKey.START_INDEX, startIndex);
        request.setParam(INbiRequest.NbiRequestKey.LOCALE, locale);
        // This is the same command as RetrieveDomainsIntegralStatus. The only difference in the
        // request is FILTER_PARAMS, so Cmd2 receives requests both with and without filters.
        return service.handle(RetrieveDomainsIntegralStatusCmd2.class, request);
    }

    /**
     * V3 uses Cmd3 and a different paging scheme from V1 and V2. Domains arrive as an array rather
     * than a single String, SKIP replaces PAGE and START_INDEX, and NESTED is added. Callers
     * moving from V2 cannot pass their paging arguments through unchanged.
     */
    public NbiDomainsIntegralStatusResponse RetrieveDomainsIntegralStatusV3(final String[] domains,
                                                                            final Boolean nested,
                                                                            final Integer count,
                                                                            final Integer skip,
                                                                            final NbiParameterArray filters) {

        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAINS, domains);
        request.setParam(INbiRequest.NbiRequestKey.NESTED, nested);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.SKIP, skip);
        request.setParam(INbiRequest.NbiRequestKey.FILTER_PARAMS, filters);
        return service.handle(RetrieveDomainsIntegralStatusCmd3.class, request);
    }

    public NbiLocationHistoryResponse RetrieveUserLocationHistory(final String trackingObjectType,
                                                                  final String username,
                                                                  final String mac,
                                                                  final String APDomain,
                                                                  final String startTime,
                                                                  final String endTime,
                                                                  final String pauseBetweenSessions,
                                                                  final String ssidType,
                                                                  final Integer count,
                                                                  final Integer offset,
                                                                  final String orderBy,
                                                                  final String orderType,
                                                                  final Boolean queryTotalCount) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.TRACK_TYPE, trackingObjectType);
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.MAC, mac);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, APDomain);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        // The offset argument is stored under START_INDEX, the same key the domain status methods
        // use for startIndex. There is no separate offset key.
        request.setParam(INbiRequest.NbiRequestKey.START_INDEX, offset);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_TYPE, orderType);
        // Here TIME_START and TIME_END hold the caller's raw Strings. The statistics methods put
        // Calendar values under the same keys, so the command reading them has to handle the
        // String form.
        request.setParam(INbiRequest.NbiRequestKey.TIME_START, startTime);
        request.setParam(INbiRequest.NbiRequestKey.TIME_END, endTime);
        request.setParam(INbiRequest.NbiRequestKey.QUERY_TOTAL, queryTotalCount);
        request.setParam(INbiRequest.NbiRequestKey.PAUSE_BETWEEN_SESSIONS, pauseBetweenSessions);
        request.setParam(INbiRequest.NbiRequestKey.SSID_TYPE, ssidType);
        return service.handle(RetrieveUserLocationHistoryCommander.class, request);
    }

    public NbiResponse AddPCRFScript(final String title, final String domain, final String[] services) {
        final INbiRequest request = new NbiRequestImpl();
        // The title goes under NAME and the service list under PCRF_SERVICES. EditPCRFScript
        // builds the identical request, so only the command class separates adding from editing.
        request.setParam(INbiRequest.NbiRequestKey.NAME, title);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.PCRF_SERVICES, services);
        return service.handle(AddScriptCmd.class, request);
    }

    public NbiResponse EditPCRFScript(final String title, final String domain, final String[] services) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, title);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.PCRF_SERVICES, services);
        return service.handle(EditScriptCmd.class, request);
    }

    /**
     * Deletion is keyed by title and domain alone, and no service list is sent.
     */
    public NbiResponse DeletePCRFScript(final String title, final String domain) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, title);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(DeleteScriptCmd.class, request);
    }

    /**
     * This uses the same NAME and DOMAIN pair as DeletePCRFScript. How they narrow the list is up
     * to the command.
     */
    public NbiPCRFScriptArrayResponse GetPCRFScriptsList(final String title, final String domain) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, title);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(GetScriptsListCmd.class, request);
    }

    /**
     * Only the hash is sent. How it is compared, and what comes back when it matches, is left to
     * the command.
     */
    public NbiPCRFScriptArrayHashResponse GetPCRFScriptsListCached(final Integer hash) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.HASH, hash);
        return service.handle(GetScriptsListCachedCmd.class, request);
    }

    /**
     * The four dashboard counters that follow send the same SSID and DOMAIN pair and differ only
     * in the command class.
     */
    public NbiCodeBigIntegerResponse RetrieveOnlineUsersCount(final String ssid, final String domain) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(RetrieveOnlineUsersCountCommander.class, request);
    }

    public NbiCodeBigIntegerResponse RetrieveTodayTraffic(final String ssid, final String domain) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(RetrieveTodayTrafficCommander.class, request);
    }

    public NbiCodeBigIntegerResponse RetrieveTodayUsersCount(final String ssid, final String domain) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(RetrieveTodayUsersCountCommander.class, request);
    }

    public NbiCodeBigIntegerResponse RetrieveTodayNewUsersCount(final String ssid, final String domain) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(RetrieveTodayNewUsersCountCommander.class, request);
    }

    /**
     * The summary is requested by domain only, with no SSID.
     */
    public NbiApSummary RetrieveApSummary(final String domain) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(RetrieveApSummaryCommander.class, request);
    }

    /**
     * Guest statistics are requested by SSID only, with no domain.
     */
    public NbiGuestStatistics RetrieveGuestStatistics(final String ssid) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        return service.handle(RetrieveGuestStatisticsCommander.class, request);
    }

    /**
     * No arguments are taken, yet an empty request is still built and passed, so the command
     * always receives a non-null request.
     */
    public NbiCodeParameterListResponse GetAccessParamNamesList() {
        final INbiRequest request = new NbiRequestImpl();
        return service.handle(GetAccessParamNamesListCmd.class, request);
    }

    public NbiCodeParameterListResponse GetApAccessParamList(final String ip) {
        final INbiRequest request = new NbiRequestImpl();
        // The access parameter list is looked up by IP alone, through the IP key used nowhere else
        // in this class.
        request.setParam(INbiRequest.NbiRequestKey.IP, ip);
        return service.handle(GetApAccessParamListCmd.class, request);
    }
    public NbiServiceProfileResponse GetServicePropfile(final String username, final String userdomain) {
        final INbiRequest request = new NbiRequestImpl();
        // The user's domain goes under the generic DOMAIN key, as in
        // RetrieveRadiusUserTimeStatisics.
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, userdomain);
        return service.handle(GetServiceProfileCmd.class, request);
    }
}
