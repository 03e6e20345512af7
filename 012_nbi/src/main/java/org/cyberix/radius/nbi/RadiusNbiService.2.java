package org.cyberix.radius.nbi;
import java.util.Calendar;
import org.cyberix.radius.nbi.commander.InvalidateCacheCommander;
import org.cyberix.radius.nbi.commander.nas.CreateNasCommander;
import org.cyberix.radius.nbi.commander.nas.EditNasCommander;
import org.cyberix.radius.nbi.commander.nas.EditNasIpCommander;
import org.cyberix.radius.nbi.commander.nas.RemoveNasCommander;
import org.cyberix.radius.nbi.commander.nas.RetrieveNasListCommander;
import org.cyberix.radius.nbi.commander.nas.RetrieveNasListWithPagesCommander;
import org.cyberix.radius.nbi.commander.nas.SetNasPropsCommander;
import org.cyberix.radius.nbi.commander.profile.RetrieveProfileListCommander;
import org.cyberix.radius.nbi.commander.profile.SetProfileByDomainCommander;
import org.cyberix.radius.nbi.commander.profile.SetProfileByIpCommander;
import org.cyberix.radius.nbi.commander.profile.SetProfileByMacCommander;
import org.cyberix.radius.nbi.commander.service.RetrieveServiceListCachedCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrievePolicyListCommander;
import org.cyberix.radius.nbi.commander.ssid.RetrieveSSIDAttrListCommander;
import org.cyberix.radius.nbi.commander.tariff.GetCurrentTariffsHashCmd;
import org.cyberix.radius.nbi.commander.tariff.GetFullTariffsPartitionCmd;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffCachedCommander;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffListByTypeCmd;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffListCommanderV1;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffListCommanderV2;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffListCommanderV3;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffListCommanderV4;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffListCommanderV5;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffListForPortalCmd;
import org.cyberix.radius.nbi.commander.tariff.RetrieveRadiusTariffListFreeFilterCmd;
import org.cyberix.radius.nbi.commander.tariff.RetrieveTariffCommanderV1;
import org.cyberix.radius.nbi.commander.tariff.RetrieveTariffCommanderV2;
import org.cyberix.radius.nbi.commander.user.AddRadiusUserGroupCommander;
import org.cyberix.radius.nbi.commander.user.RemoveRadiusUserGroupCommander;
import org.cyberix.radius.nbi.commander.user.RetrieveRadiusAcctDataCommander;
import org.cyberix.radius.nbi.commander.user.RetrieveRadiusUserAcctDataCommander;
import org.cyberix.radius.nbi.commander.user.RetrieveRadiusUserAcctDataCommander2;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.response.NbiAttr;
import org.cyberix.radius.nbi.object.response.NbiCodeAcctResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeAcctSummaryResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeEntryDescrResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeNameResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeNasResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeSingleTariffResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeSingleTariffWithBrasResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeTariffExtendedResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeTariffHashReponse;
import org.cyberix.radius.nbi.object.response.NbiCodeTariffIncludeBrasResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeTariffResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeTariffWithBrasHashResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeTariffWithPortalsResponse;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.service.NbiCodeServicesHashResponse;
import org.cyberix.radius.nbi.service.Northbound;

/**
 * Every method builds one request and hands it to the Northbound service with a commander class,
 * and that class decides which response type comes back. Public method names start with a capital
 * letter, which FindBugs reports under this rule. Renaming a method changes it for every caller.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("NM_METHOD_NAMING_CONVENTION")
public class RadiusNbiService {

    /** сервис */
    private final Northbound service;

    /**
     * With no attributes, the varargs parameter arrives as an empty array. It is null only if a
     * caller passes null explicitly.
     */
    public NbiCodeTariffResponse RetrieveTariffList(final String tariffName, final String tariffCode,
        final String tariffDomain, final NbiAttr... tariffAttr) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.NAME, tariffName);
        request.setParam(NbiRequestKey.CODE, tariffCode);
        request.setParam(NbiRequestKey.DOMAIN, tariffDomain);
        request.setParam(NbiRequestKey.ATTR_LIST, tariffAttr);
        // COUNT_USERS is pinned to FALSE, so callers cannot ask this list for user counts.
        request.setParam(NbiRequestKey.COUNT_USERS, Boolean.FALSE);
        return service.handle(RetrieveRadiusTariffListCommanderV1.class, request);
    }

    /**
     * The caller's hash and attributes go to the cached commander unchanged, with COUNT_USERS
     * fixed to FALSE.
     */
    public NbiCodeTariffHashReponse RetrieveTariffListCached(final Integer hash, final NbiAttr... tariffAttr) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.HASH, hash);
        request.setParam(NbiRequestKey.ATTR_LIST, tariffAttr);
        request.setParam(NbiRequestKey.COUNT_USERS, Boolean.FALSE);
        return service.handle(RetrieveRadiusTariffCachedCommander.class, request);
    }

    public NbiCodeTariffIncludeBrasResponse RetrieveTariffListV2(final String tariffName, final String tariffCode,
        final String tariffDomain, final NbiAttr... tariffAttr) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.NAME, tariffName);
        request.setParam(NbiRequestKey.CODE, tariffCode);
        request.setParam(NbiRequestKey.DOMAIN, tariffDomain);
        request.setParam(NbiRequestKey.ATTR_LIST, tariffAttr);
        request.setParam(NbiRequestKey.COUNT_USERS, Boolean.FALSE);
        return service.handle(RetrieveRadiusTariffListCommanderV2.class, request);
    }

    public NbiCodeTariffResponse RetrieveTariffListV3(final String tariffName, final String tariffCode,
        final String tariffDomain, final Integer count, final Integer page, final NbiAttr... tariffAttr) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.NAME, tariffName);
        request.setParam(NbiRequestKey.CODE, tariffCode);
        request.setParam(NbiRequestKey.DOMAIN, tariffDomain);
        request.setParam(NbiRequestKey.COUNT, count);
        request.setParam(NbiRequestKey.PAGE, page);
        request.setParam(NbiRequestKey.ATTR_LIST, tariffAttr);
        // COUNT_USERS is never set here, while V1 and V2 set it to FALSE. Paging uses COUNT and
        // PAGE.
        return service.handle(RetrieveRadiusTariffListCommanderV3.class, request);
    }

    /**
     * Поиск тарифов
     * @param tariffName название тарифа
     * @param tariffCode код тарифа
     * @param tariffDomain домен
     * @param count число возвращаемых записей
     * @param page номер страницы
     * @param tariffAttr свойство тарифа
     */
    public NbiCodeTariffWithPortalsResponse RetrieveTariffListV4(final String tariffName, final String tariffCode,
        final String tariffDomain, final Integer count, final Integer page, final NbiAttr... tariffAttr) {
        // Takes the same keys as V3 and differs only in its commander and response type.
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.NAME, tariffName);
        request.setParam(NbiRequestKey.CODE, tariffCode);
        request.setParam(NbiRequestKey.DOMAIN, tariffDomain);
        request.setParam(NbiRequestKey.COUNT, count);
        request.setParam(NbiRequestKey.PAGE, page);
        request.setParam(NbiRequestKey.ATTR_LIST, tariffAttr);
        return service.handle(RetrieveRadiusTariffListCommanderV4.class, request);
    }

    /**
     * Поиск тарифов по порталу и доменам
     * @param portal портал
     * @param domains домены
     */
    public NbiCodeTariffExtendedResponse RetrieveTariffListV5(final String portal, final String[] domains) {
        // Filters by portal and a domain array under DOMAINS, not the single DOMAIN key, with
        // COUNT_USERS fixed to FALSE.
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.PORTAL, portal);
        request.setParam(NbiRequestKey.DOMAINS, domains);
        request.setParam(NbiRequestKey.COUNT_USERS, Boolean.FALSE);
        return service.handle(RetrieveRadiusTariffListCommanderV5.class, request);
    }

    /**
     * Поиск тарифного плана по коду
     * @param tariffCode код тарифного плана
     */
    public NbiCodeSingleTariffResponse RetrieveTariff(final String tariffCode) {
        // appendParam returns the request, so the chain builds it inline. COUNT_USERS is fixed to
        // FALSE here as well.
        return service.handle(RetrieveTariffCommanderV1.class,
            new NbiRequestImpl().appendParam(NbiRequestKey.CODE, tariffCode).appendParam(NbiRequestKey.COUNT_USERS,
                Boolean.FALSE));
    }

    /**
     * Поиск тарифного плана по коду. В поиске учитываются настройки BRAS
     * @param tariffCode код тарифного плана
     */
    public NbiCodeSingleTariffWithBrasResponse RetrieveTariffWithBrasParams(final String tariffCode) {
        // Same request as RetrieveTariff. Only the commander differs.
        return service.handle(RetrieveTariffCommanderV2.class,
            new NbiRequestImpl().appendParam(NbiRequestKey.CODE, tariffCode).appendParam(NbiRequestKey.COUNT_USERS,
                Boolean.FALSE));
    }

    public NbiCodeTariffWithBrasHashResponse GetFullTariffsPartition(final int skip, final int count) {
        // The constructor seeds SKIP and COUNT is added after it, so both keys are always set. The
        // ints are boxed, so neither value can be null.
        final INbiRequest request = new NbiRequestImpl(NbiRequestKey.SKIP, skip);
        request.setParam(NbiRequestKey.COUNT, count);
        return service.handle(GetFullTariffsPartitionCmd.class, request);
    }

    public NbiCodeResponse GetCurrentTariffsHash() {
        return service.handle(GetCurrentTariffsHashCmd.class, new NbiRequestImpl());
    }

    /**
     * This lookup pages with SKIP and COUNT, not PAGE like V3 and V4. Both are primitive ints, so
     * they are always present and never null, 0 included. COUNT_USERS is not set here, unlike the
     * V1 and V2 lists.
     */
    public NbiCodeTariffWithPortalsResponse RetrieveRadiusTariffListByType(final String tariffName,
        final String tariffDomain, final String tariffType, final int skip, final int count) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.COUNT, count);
        request.setParam(NbiRequestKey.SKIP, skip);
        request.setParam(NbiRequestKey.NAME, tariffName);
        request.setParam(NbiRequestKey.DOMAIN, tariffDomain);
        request.setParam(NbiRequestKey.TYPE, tariffType);
        return service.handle(RetrieveRadiusTariffListByTypeCmd.class, request);
    }

    /**
     * Unlike the other tariff lists, COUNT_USERS comes from the caller and is passed on as given,
     * null included. Paging uses SKIP and COUNT, and ORDER_BY and ORDER_TYPE are passed through
     * unchecked.
     */
    public NbiCodeTariffWithPortalsResponse RetrieveRadiusTariffListFreeSearch(final String filter,
        final String[] domains, final String tariffType, final Boolean countUsers, final Integer count,
        final Integer skip, final String orderBy, final String orderType) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.FLEX_FILTER, filter);
        request.setParam(NbiRequestKey.DOMAINS, domains);
        request.setParam(NbiRequestKey.TYPE, tariffType);
        request.setParam(NbiRequestKey.COUNT, count);
        request.setParam(NbiRequestKey.SKIP, skip);
        request.setParam(NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(NbiRequestKey.ORDER_TYPE, orderType);
        request.setParam(NbiRequestKey.COUNT_USERS, countUsers);
        return service.handle(RetrieveRadiusTariffListFreeFilterCmd.class, request);
    }

    /**
     * Takes the same PORTAL and DOMAINS keys as V5 but never sets COUNT_USERS.
     */
    public NbiCodeTariffIncludeBrasResponse RetrieveRadiusTariffListForPortal(final String portalName,
        final String[] domains) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.PORTAL, portalName);
        request.setParam(NbiRequestKey.DOMAINS, domains);
        return service.handle(RetrieveRadiusTariffListForPortalCmd.class, request);
    }

    public NbiResponse InvalidatePortalDatabaseCache() {
        // This passes null, not an empty request, so the commander gets no request object at all.
        // GetCurrentTariffsHash passes an empty request instead, and the two are not
        // interchangeable without checking the commander.
        return service.handle(InvalidateCacheCommander.class, null);
    }

    public NbiCodeServicesHashResponse RetrieveBRASServiceListCached(final Integer hash) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.HASH, hash);
        return service.handle(RetrieveServiceListCachedCommander.class, request);
    }

    /**
     * The user goes in as one NbiNameDomain under USER, and the tariff code goes under CODE.
     */
    public NbiResponse SetTariffForRadiusUser(final NbiNameDomain user, final String tariffCode) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.USER, user);
        request.setParam(NbiRequestKey.CODE, tariffCode);
        return service.handle(AddRadiusUserGroupCommander.class, request);
    }

    /**
     * Removal takes the name and domain as separate strings under USER_NAME and DOMAIN, not the
     * USER object that SetTariffForRadiusUser uses.
     */
    public NbiResponse RemoveRadiusUserTariff(final String username, final String domain) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.USER_NAME, username);
        request.setParam(NbiRequestKey.DOMAIN, domain);
        return service.handle(RemoveRadiusUserGroupCommander.class, request);
    }

    public NbiCodeAcctResponse RetrieveRadiusAcctData(final String username, final String domain, final String userMac,
        final String nasIp, final Calendar workTime, final String nasDomain) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.USER_NAME, username);
        if (username != null && !username.isEmpty()) {
            request.setParam(NbiRequestKey.USER_NAME, username);
        }
        request.setParam(NbiRequestKey.DOMAIN, domain);
        request.setParam(NbiRequestKey.MAC, userMac);
        if (userMac != null && !userMac.isEmpty()) {
            request.setParam(NbiRequestKey.MAC, userMac);
        }
        request.setParam(NbiRequestKey.IP, nasIp);
        if (nasIp != null && !nasIp.isEmpty()) {
            request.setParam(NbiRequestKey.IP, nasIp);
        }
        request.setParam(NbiRequestKey.TIME, workTime);
        // The NAS domain has its own key, apart from the user's DOMAIN.
        request.setParam(NbiRequestKey.NAS_DOMAIN, nasDomain);
        return service.handle(RetrieveRadiusAcctDataCommander.class, request);
    }

    public NbiCodeAcctResponse RetrieveRadiusUserAcctData(final String userIp, final Calendar timeStart,
        final Calendar timeEnd) {
        final INbiRequest request = new NbiRequestImpl();
        // Here IP carries the user's address, not a NAS address.
        request.setParam(NbiRequestKey.IP, userIp);
        request.setParam(NbiRequestKey.TIME_START, timeStart);
        request.setParam(NbiRequestKey.TIME_END, timeEnd);
        return service.handle(RetrieveRadiusUserAcctDataCommander.class, request);
    }

    public NbiCodeAcctSummaryResponse RetrieveRadiusUserAcctData2(final String username, final String nasIp,
        final String domain, final Calendar timeStart, final Calendar timeEnd, final Integer count, final Integer page,
        final String orderBy, final String orderType) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.USER_NAME, username);
        // The NAS address goes under NAS_FILTER, not IP as in the other accounting calls.
        request.setParam(NbiRequestKey.NAS_FILTER, nasIp);
        request.setParam(NbiRequestKey.DOMAIN, domain);
        request.setParam(NbiRequestKey.TIME_START, timeStart);
        request.setParam(NbiRequestKey.TIME_END, timeEnd);
        request.setParam(NbiRequestKey.COUNT, count);
        request.setParam(NbiRequestKey.PAGE, page);
        request.setParam(NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(NbiRequestKey.ORDER_TYPE, orderType);
        return service.handle(RetrieveRadiusUserAcctDataCommander2.class, request);
    }

    public NbiResponse CreateNas(final String ip, final String name, final String domain, final String secret,
        final String descr) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.IP, ip);
        request.setParam(NbiRequestKey.NAME, name);
        request.setParam(NbiRequestKey.DOMAIN, domain);
        request.setParam(NbiRequestKey.SECRET, secret);
        request.setParam(NbiRequestKey.DESCR, descr);
        return service.handle(CreateNasCommander.class, request);
    }

    public NbiResponse RemoveNas(final String ip) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.IP, ip);
        return service.handle(RemoveNasCommander.class, request);
    }

    /**
     * Uses exactly the same keys as CreateNas. Only the commander decides whether an entry is
     * created or edited.
     */
    public NbiResponse EditNas(final String ip, final String name, final String domain, final String secret,
        final String descr) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.IP, ip);
        request.setParam(NbiRequestKey.NAME, name);
        request.setParam(NbiRequestKey.DOMAIN, domain);
        request.setParam(NbiRequestKey.SECRET, secret);
        request.setParam(NbiRequestKey.DESCR, descr);
        return service.handle(EditNasCommander.class, request);
    }

    /**
     * The current address goes under IP and the new one under NAS_IP. Swapping the two keys would
     * reverse the edit.
     */
    public NbiResponse EditNasIp(final String ip, final String newIp) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.IP, ip);
        request.setParam(NbiRequestKey.NAS_IP, newIp);
        return service.handle(EditNasIpCommander.class, request);
    }

    /**
     * NAS parameters reuse the ATTR_LIST key that the tariff lists use for NbiAttr arrays, so the
     * element type depends on the commander.
     */
    public NbiResponse SetNasProps(final String ip, final NbiParameter[] param) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.IP, ip);
        request.setParam(NbiRequestKey.ATTR_LIST, param);
        return service.handle(SetNasPropsCommander.class, request);
    }

    public NbiCodeNasResponse RetrieveNasList(final String search) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.SEARCH, search);
        return service.handle(RetrieveNasListCommander.class, request);
    }

    /**
     * The free-text SEARCH and the per-field filters travel together in one request, with paging
     * by COUNT and PAGE.
     */
    public NbiCodeNasResponse RetrieveNasList2(final String search, final Integer count, final Integer page,
        final String orderBy, final String orderType, final String ip, final String domain, final String descr,
        final String name) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.SEARCH, search);
        request.setParam(NbiRequestKey.COUNT, count);
        request.setParam(NbiRequestKey.PAGE, page);
        request.setParam(NbiRequestKey.IP, ip);
        request.setParam(NbiRequestKey.DOMAIN, domain);
        request.setParam(NbiRequestKey.DESCR, descr);
        request.setParam(NbiRequestKey.NAME, name);
        request.setParam(NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(NbiRequestKey.ORDER_TYPE, orderType);
        return service.handle(RetrieveNasListWithPagesCommander.class, request);
    }

    public NbiCodeNameResponse RetrieveProfileList(final String search) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.SEARCH, search);
        return service.handle(RetrieveProfileListCommander.class, request);
    }

    /**
     * The profile name travels under NAME, the same key the tariff and NAS calls use for names.
     */
    public NbiResponse SetProfileByIp(final String ip, final String profile) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.IP, ip);
        request.setParam(NbiRequestKey.NAME, profile);
        return service.handle(SetProfileByIpCommander.class, request);
    }

    public NbiResponse SetProfileByMac(final String mac, final String profile) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.MAC, mac);
        request.setParam(NbiRequestKey.NAME, profile);
        return service.handle(SetProfileByMacCommander.class, request);
    }

    public NbiResponse SetProfileByDomain(final String domain, final String profile) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.DOMAIN, domain);
        request.setParam(NbiRequestKey.NAME, profile);
        return service.handle(SetProfileByDomainCommander.class, request);
    }

    public NbiCodeNameResponse RetrievePolicyMapList(final String domain) {
        final INbiRequest request = new NbiRequestImpl();
        request.setParam(NbiRequestKey.DOMAIN, domain);
        return service.handle(RetrievePolicyListCommander.class, request);
    }

    public NbiCodeEntryDescrResponse RetrieveSSIDAttrList() {
        // As with cache invalidation, the request passed here is null, not an empty request.
        return service.handle(RetrieveSSIDAttrListCommander.class, null);
    }

}
