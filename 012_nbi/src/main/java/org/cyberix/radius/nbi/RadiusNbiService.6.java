package org.cyberix.radius.nbi;
import org.cyberix.radius.nbi.commander.GetGlobalConfigCommander;
import org.cyberix.radius.nbi.commander.GetServerInfoCommander;
import org.cyberix.radius.nbi.commander.domain.GetCurrentDomainCounter;
import org.cyberix.radius.nbi.commander.domain.GetFullDomainsChangedCmd;
import org.cyberix.radius.nbi.commander.domain.GetFullDomainsPartitionCmd;
import org.cyberix.radius.nbi.commander.domain.GetNbiDomainFlat;
import org.cyberix.radius.nbi.commander.domain.RetrieveDomainCommander;
import org.cyberix.radius.nbi.commander.ems.GetGeoObjectsCmd;
import org.cyberix.radius.nbi.commander.ems.GetInitializationApListCmd;
import org.cyberix.radius.nbi.commander.ems.GetTreeObjectListCmd;
import org.cyberix.radius.nbi.commander.ems.RemoveTreeObjectsCmd;
import org.cyberix.radius.nbi.commander.nbi.RetrieveApGraphicCommander;
import org.cyberix.radius.nbi.commander.ott.GetOttConfigCmd;
import org.cyberix.radius.nbi.commander.ott.link.CreateOttLinkCmd;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.CreateHotspotAccessList;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.CreateHotspotDefAccessList;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.DeleteHotspotAccessList;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.DeleteHotspotDefAccessList;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.EditHotspotAccessList;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.EditHotspotDefAccessList;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.RetrieveHotspotAccessList;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.RetrieveHotspotAccessLists;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.RetrieveHotspotDefAccessList;
import org.cyberix.radius.nbi.commander.pcrf.UsersLists.RetrieveHotspotDefAccessLists;
import org.cyberix.radius.nbi.commander.pcrf.apps.DeleteAppsCmd;
import org.cyberix.radius.nbi.commander.pcrf.apps.GetAppsCmd;
import org.cyberix.radius.nbi.commander.pcrf.apps.GetAppsListCmd;
import org.cyberix.radius.nbi.commander.pcrf.apps.GetAvailableAppsListCmd;
import org.cyberix.radius.nbi.commander.pcrf.apps.SetAppsCmd;
import org.cyberix.radius.nbi.commander.pcrf.session.DisconnectDomainCmd;
import org.cyberix.radius.nbi.commander.pcrf.session.DisconnectSessionCmd;
import org.cyberix.radius.nbi.commander.pcrf.session.DisconnectSsidCmd;
import org.cyberix.radius.nbi.commander.pcrf.session.GetPcrfSessionsStatCmd;
import org.cyberix.radius.nbi.commander.pcrf.urlFilters.DeleteUrlFilterCmd;
import org.cyberix.radius.nbi.commander.statistic.TopActiveRadiusUsersCommander;
import org.cyberix.radius.nbi.commander.user.UpdateRadiusUserActivityCmd;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ott.NbiOttDocumentResponse;
import org.cyberix.radius.nbi.object.ott.NbiOttLinkResponse;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.NbiKeyArray;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.response.NbiCodeParameterListResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeServerInfoResponse;
import org.cyberix.radius.nbi.object.response.NbiDisconnectSessionResponse;
import org.cyberix.radius.nbi.object.response.NbiDomainFlatResponse;
import org.cyberix.radius.nbi.object.response.NbiInitializationApListResponse;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.apList.NbiTreeObjResponse;
import org.cyberix.radius.nbi.object.response.domains.NbiCodeDomainResponse;
import org.cyberix.radius.nbi.object.response.domains.NbiDomain2ArrayResponse;
import org.cyberix.radius.nbi.object.response.geo.NbiGeoApResponse;
import org.cyberix.radius.nbi.object.response.pcrf.apps.NbiAppsListResponse;
import org.cyberix.radius.nbi.object.response.pcrf.apps.NbiAppsResponse;
import org.cyberix.radius.nbi.object.response.pcrf.apps.NbiAvailableAppsResponse;
import org.cyberix.radius.nbi.object.response.pcrf.apps.NbiSetAppsList;
import org.cyberix.radius.nbi.object.response.pcrf.urlFilters.NbiStringList;
import org.cyberix.radius.nbi.object.response.pcrf.userLists.NbiHotspotAccessListsResponse;
import org.cyberix.radius.nbi.object.response.sorm2.NbiSorm2ClientListResponse;
import org.cyberix.radius.nbi.object.response.sorm2.NbiSorm2ClientProfile;
import org.cyberix.radius.nbi.object.response.sorm2.NbiSorm2ClientResponse;
import org.cyberix.radius.nbi.object.response.statistic.NbiGraphItemResponse;
import org.cyberix.radius.nbi.object.response.topactiveusers.NbiTopActiveUsersResponse;
import org.cyberix.radius.nbi.service.Northbound;
import org.cyberix.radius.nbi.tools.RequestInfo;

/**
 * Method names start with a capital letter on purpose, so this check is silenced. Renaming a
 * method changes the public name callers invoke.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("NM_METHOD_NAMING_CONVENTION")
public class RadiusNbiService {

	/**
	 * Every operation goes through this one Northbound instance. The result type of each call is
	 * set by the method's declared return type.
	 */
	private final Northbound service;

    /**
     * Each operation below follows the same pattern: pack the arguments into an INbiRequest under
     * fixed NbiRequestKey keys, then hand it to the matching command class. Commands read
     * arguments by key, not by position, so changing a key silently drops that argument for the
     * command. No argument is checked here; validation is left to the command.
     */
    public NbiResponse DeleteUrlFilter(String name) {
        INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.NAME, name);
        return service.handle(DeleteUrlFilterCmd.class, request);
    }

    public NbiDomain2ArrayResponse GetFullDomainsChanged(Integer hash) {
        // hash is a boxed Integer, so a null from the caller reaches the command as is.
        INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.HASH,hash);
        return service.handle(GetFullDomainsChangedCmd.class, request);
    }

    public NbiDomain2ArrayResponse GetFullDomainsPartition(int skip, int count) {
        // skip and count are primitives, so this command never receives null for either key.
        INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.SKIP, skip);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        return service.handle(GetFullDomainsPartitionCmd.class, request);
    }


    public NbiResponse GetCurrentDomainCounter() {
        // The request is empty rather than null; the command gets an object with no parameters
        // set.
        INbiRequest request = new NbiRequestImpl();
        return service.handle(GetCurrentDomainCounter.class, request);
    }


    public NbiDomainFlatResponse GetDomainsFlat(Integer id, String domain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.ID,id);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN,domain);
        return service.handle(GetNbiDomainFlat.class, request);
    }

    public NbiResponse RemoveTreeObjects(NbiKeyArray keys) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.KEYS, keys);
        return service.handle(RemoveTreeObjectsCmd.class, request);
    }

    public NbiTreeObjResponse GetTreeObjectList(String domain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(GetTreeObjectListCmd.class, request);
    }

    public NbiInitializationApListResponse GetInitializationApList(
            String filter, Integer count, Integer startIndex, String orderBy, String orderType) {
        INbiRequest request = new NbiRequestImpl();
        // Paging here is offset-based: startIndex goes under START_INDEX, unlike the hotspot list
        // queries, which use PAGE.
        request.setParam(INbiRequest.NbiRequestKey.FLEX_FILTER,filter);
        request.setParam(INbiRequest.NbiRequestKey.COUNT,count);
        request.setParam(INbiRequest.NbiRequestKey.START_INDEX,startIndex);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_BY,orderBy);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_TYPE,orderType);
        return service.handle(GetInitializationApListCmd.class, request);
    }

    public NbiCodeDomainResponse RetrieveDomain(String domain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(RetrieveDomainCommander.class, request);
    }

    public NbiResponse UpdateUserActivity(NbiNameDomain user) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.USER, user);
        return service.handle(UpdateRadiusUserActivityCmd.class, request);
    }

    public NbiHotspotAccessListsResponse RetrieveHotspotAccessList(String name, String domain) {
        // The plain and "Def" hotspot operations build identical requests; only the command class
        // differs.
        INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.NAME, name).appendParam(INbiRequest.NbiRequestKey.DOMAIN,
                domain);

        return service.handle(RetrieveHotspotAccessList.class, request);
    }

    public NbiHotspotAccessListsResponse RetrieveHotspotDefAccessList(String name, String domain) {
        INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.NAME, name).appendParam(INbiRequest.NbiRequestKey.DOMAIN,
                domain);
        return service.handle(RetrieveHotspotDefAccessList.class, request);

    }

    public NbiHotspotAccessListsResponse RetrieveHotspotAccessLists(String filter,
                                String domain, Integer count, Integer page, String orderBy, String orderType) {
        // Paging here is page-based under PAGE, not START_INDEX. Mixing up the two keys makes the
        // command ignore the caller's paging.
        INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.FLEX_FILTER,
                filter).appendParam(INbiRequest.NbiRequestKey.DOMAIN, domain).appendParam(INbiRequest.NbiRequestKey.COUNT,
                count).appendParam(INbiRequest.NbiRequestKey.PAGE, page).appendParam(INbiRequest.NbiRequestKey.ORDER_BY,
                orderBy).appendParam(INbiRequest.NbiRequestKey.ORDER_TYPE, orderType);
        return service.handle(RetrieveHotspotAccessLists.class, request);

    }

    public NbiHotspotAccessListsResponse RetrieveHotspotDefAccessLists(String filter,
                                String domain, Integer count, Integer page, String orderBy, String orderType) {
        INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.FLEX_FILTER,
                filter).appendParam(INbiRequest.NbiRequestKey.DOMAIN, domain).appendParam(INbiRequest.NbiRequestKey.COUNT,
                count).appendParam(INbiRequest.NbiRequestKey.PAGE, page).appendParam(INbiRequest.NbiRequestKey.ORDER_BY,
                orderBy).appendParam(INbiRequest.NbiRequestKey.ORDER_TYPE, orderType);
        return service.handle(RetrieveHotspotDefAccessLists.class, request);

    }

    public NbiResponse CreateHotspotAccessList(String name, String domain,
                                                       String listType, NbiStringList list) {
        INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.NAME, name)
                .appendParam(INbiRequest.NbiRequestKey.DOMAIN, domain)
                .appendParam(INbiRequest.NbiRequestKey.LIST_TYPE, listType)
                .appendParam(INbiRequest.NbiRequestKey.STRING_LIST, list);
        return service.handle(CreateHotspotAccessList.class, request);
    }

    public NbiResponse CreateHotspotDefAccessList(String name, String domain,
                                                          String listType,  NbiStringList list) {
            INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.NAME, name).appendParam(INbiRequest.NbiRequestKey.DOMAIN, domain).appendParam(INbiRequest.NbiRequestKey.LIST_TYPE, listType).appendParam(INbiRequest.NbiRequestKey.STRING_LIST, list);
            return service.handle(CreateHotspotDefAccessList.class, request);

    }

    public NbiResponse EditHotspotAccessList(String name, String domain,
                                                           String newDomain, String listType, NbiStringList list) {
        // domain and newDomain travel under distinct keys. Swapping them would make the command
        // see the two values reversed.
        INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.NAME, name).
                appendParam(INbiRequest.NbiRequestKey.DOMAIN, domain).appendParam(INbiRequest.NbiRequestKey.NEW_DOMAIN, newDomain).appendParam(INbiRequest.NbiRequestKey.LIST_TYPE, listType).appendParam(INbiRequest.NbiRequestKey.STRING_LIST, list);
        return service.handle(EditHotspotAccessList.class, request);

    }

    public NbiResponse EditHotspotDefAccessList(String name,
                                 String domain, String newDomain, String listType,
                                 NbiStringList list) {
        INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.NAME, name).
                appendParam(INbiRequest.NbiRequestKey.DOMAIN, domain).appendParam(INbiRequest.NbiRequestKey.NEW_DOMAIN, newDomain).appendParam(INbiRequest.NbiRequestKey.LIST_TYPE, listType).appendParam(INbiRequest.NbiRequestKey.STRING_LIST, list);
        return service.handle(EditHotspotDefAccessList.class, request);

    }

    public NbiResponse DeleteHotspotAccessList(String name, String domain) {
        INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.NAME,  name).appendParam(INbiRequest.NbiRequestKey.DOMAIN,
                domain);
        // Only this method passes an explicit operation name to handle; every other method uses
        // the two-argument form.
        return service.handle("DeleteHotspotAccessList", DeleteHotspotAccessList.class, request);
    }

    public  NbiResponse DeleteHotspotDefAccessList(String name, String domain) {
        INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.NAME,  name).appendParam(INbiRequest.NbiRequestKey.DOMAIN,
                domain);
        return service.handle(DeleteHotspotDefAccessList.class, request);
    }

    public  NbiGraphItemResponse GetPcrfSessionsStat(String[] type, NbiParameter[] param) {
        INbiRequest request = new NbiRequestImpl();
        // The type array goes under TYPE and the parameters under ATTR_LIST, not ATTR as in the
        // geo and OTT calls.
        request.setParam(INbiRequest.NbiRequestKey.TYPE,type);
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST,param);
        return service.handle(GetPcrfSessionsStatCmd.class,request);
    }

    public NbiCodeServerInfoResponse GetServerInfo() {
        // The command receives null, not an empty request, so it must not read any parameter.
        return service.handle(GetServerInfoCommander.class, null);
    }

    public NbiCodeResponse RetrieveApGraphic(String domains,
                                             Integer emsObjId,
                                             String code,
                                             String dataView,
                                             Integer timePeriod,
                                             String subtype){
        INbiRequest request = new NbiRequestImpl();
        // Several arguments reuse general-purpose keys: emsObjId goes under ID, dataView under
        // TYPE and timePeriod under INTERVAL. The command must read them under these keys.
        request.setParam(INbiRequest.NbiRequestKey.DOMAINS, domains);
        request.setParam(INbiRequest.NbiRequestKey.ID, emsObjId);
        request.setParam(INbiRequest.NbiRequestKey.CODE, code);
        request.setParam(INbiRequest.NbiRequestKey.TYPE, dataView);
        request.setParam(INbiRequest.NbiRequestKey.INTERVAL, timePeriod);
        request.setParam(INbiRequest.NbiRequestKey.SUBTYPE, subtype);
        return service.handle(RetrieveApGraphicCommander.class, request);
    }

    /**
     * Kept callable, but it never reaches the service: every call returns
     * OBSOLETE_AND_NOT_SUPPORTED, whatever the argument.
     */
    @Deprecated
    public NbiSorm2ClientResponse GetSorm2Client(String domain) {
        final ErrorCode error = ErrorCode.OBSOLETE_AND_NOT_SUPPORTED;
        // The message is localized with the locale of the current request, taken from RequestInfo.
        return new NbiSorm2ClientResponse(error, error.getMsg(RequestInfo.getCurrent().getLocale() ));
    }

    @Deprecated
    public NbiSorm2ClientListResponse GetSorm2ClientList(String domain){
        final ErrorCode error = ErrorCode.OBSOLETE_AND_NOT_SUPPORTED;
        return new NbiSorm2ClientListResponse(error, error.getMsg(RequestInfo.getCurrent().getLocale() ));
    };

    /**
     * Unlike the two Sorm2 getters, this one and SetSorm2Client build the error through
     * NbiResponse.localized. The arguments are ignored.
     */
    @Deprecated
    public NbiResponse ClearSorm2Client(String domain, boolean recursive) {
        return NbiResponse.localized(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED);
    }

    @Deprecated
    public NbiResponse SetSorm2Client(NbiSorm2ClientProfile profile) {
        return NbiResponse.localized(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED);
    }

    
    /**
     * userName, domain and macAddress are all set, even when null. Which of them the command
     * requires is decided there.
     */
    public NbiDisconnectSessionResponse DisconnectSession(String userName, String domain, String macAddress){
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, userName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.MAC, macAddress);
        return service.handle(DisconnectSessionCmd.class, request);
    }

    public NbiResponse DisconnectSsid(String ssid, String domain){
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(DisconnectSsidCmd.class, request);
    }

    public NbiResponse DisconnectDomain(String domain){
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        return service.handle(DisconnectDomainCmd.class, request);
    }

    public NbiResponse SetApps(String name,
                               String domain,
                               NbiSetAppsList appsList){
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.APPS_LIST, appsList);
        return service.handle(SetAppsCmd.class, request);
    }

    public NbiAppsResponse GetApps (String name){
            INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);
            return service.handle(GetAppsCmd.class, request);
    }


    public NbiAppsListResponse GetAppsList (
                                                String name,
                                                String domain,
                                                Integer count,
                                                Integer offset,
                                                String orderBy,
                                                String orderType){
            // offset is stored under START_INDEX, the same key that GetInitializationApList and
            // GetTopActiveUsers use for their start position.
            INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.DOMAIN , domain).appendParam(INbiRequest.NbiRequestKey.NAME, name).appendParam(INbiRequest.NbiRequestKey.COUNT,count).appendParam(INbiRequest.NbiRequestKey.START_INDEX,offset).appendParam(INbiRequest.NbiRequestKey.ORDER_BY,orderBy).appendParam(INbiRequest.NbiRequestKey.ORDER_TYPE,orderType);
            return service.handle(GetAppsListCmd.class, request);
    }

    public NbiResponse DeleteApps (String name){
            INbiRequest request = new NbiRequestImpl(INbiRequest.NbiRequestKey.NAME , name);
            return service.handle(DeleteAppsCmd.class, request);
    }

    public NbiAvailableAppsResponse GetAvailableAppsList () {
        // This command gets an empty request, whereas GetServerInfo and GetGlobalConfig pass null.
        return service.handle(GetAvailableAppsListCmd.class, new NbiRequestImpl());
    }

    public NbiCodeParameterListResponse GetGlobalConfig() {
        // The command receives a null request, not an empty one, so it must not read parameters.
        INbiRequest request = null;
        return service.handle(GetGlobalConfigCommander.class, request);
    }

    public NbiTopActiveUsersResponse GetTopActiveUsers(String startTime, String endTime,
                                               Boolean deactivated, String orderBy, String APDomain,
                                               Integer offset, Integer count, String[] userCategories){
        INbiRequest request = new NbiRequestImpl();
        // APDomain is sent under DOMAIN and offset under START_INDEX. startTime and endTime stay
        // strings here; any parsing happens in the command.
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, APDomain);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.DEACTIVATED, deactivated);
        request.setParam(INbiRequest.NbiRequestKey.START_INDEX,offset);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(INbiRequest.NbiRequestKey.TIME_START,startTime);
        request.setParam(INbiRequest.NbiRequestKey.TIME_END, endTime);
        request.setParam(INbiRequest.NbiRequestKey.USER_CATEGORY,userCategories);

        return service.handle(TopActiveRadiusUsersCommander.class, request);
    }

    public NbiGeoApResponse GetGeoObjects(Double wsLatitude, Double wsLongitude,
                                          Double neLatitude, Double neLongitude,
                                          NbiParameterArray params){
        INbiRequest request = new NbiRequestImpl();
        // The four coordinates go under separate keys; the extra parameters go under ATTR, the key
        // CreateOttLink also uses.
        request.setParam(INbiRequest.NbiRequestKey.WS_LATITUDE, wsLatitude);
        request.setParam(INbiRequest.NbiRequestKey.WS_LONGITUDE, wsLongitude);
        request.setParam(INbiRequest.NbiRequestKey.NE_LATITUDE, neLatitude);
        request.setParam(INbiRequest.NbiRequestKey.NE_LONGITUDE, neLongitude);
        request.setParam(INbiRequest.NbiRequestKey.ATTR, params);
        return service.handle(GetGeoObjectsCmd.class, request);
    }
    
    public NbiOttDocumentResponse GetOttConfig() {
        // An empty request is passed; the command takes no arguments.
        INbiRequest request = new NbiRequestImpl();
        return service.handle(GetOttConfigCmd.class, request);
    }
    
    public NbiOttLinkResponse CreateOttLink(String mac, String ip, NbiParameterArray params) {
        INbiRequest request = new NbiRequestImpl();
        // mac and ip are forwarded as strings without format checks; params shares the ATTR key
        // with GetGeoObjects.
        request.setParam(INbiRequest.NbiRequestKey.MAC, mac);
        request.setParam(INbiRequest.NbiRequestKey.IP, ip);
        request.setParam(INbiRequest.NbiRequestKey.ATTR, params);
        
        return service.handle(CreateOttLinkCmd.class, request);
    }
    
}
