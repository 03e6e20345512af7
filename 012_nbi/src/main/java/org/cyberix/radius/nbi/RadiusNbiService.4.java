package org.cyberix.radius.nbi;

import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import org.cyberix.radius.nbi.commander.domain.CreateDomainCommander;
import org.cyberix.radius.nbi.commander.domain.DeleteDomainCommander;
import org.cyberix.radius.nbi.commander.domain.DeleteDomainWithDependenciesCommander;
import org.cyberix.radius.nbi.commander.domain.EditDomainCommander;
import org.cyberix.radius.nbi.commander.domain.IsDomainUsedCommander;
import org.cyberix.radius.nbi.commander.domain.RetrieveDomainTimezoneCommander;
import org.cyberix.radius.nbi.commander.domain.RetrieveDomainsTimezoneCommander;
import org.cyberix.radius.nbi.commander.domain.RetrieveDomainsTreeCommander;
import org.cyberix.radius.nbi.commander.cyberixAuth.GetAuthAttrGroupListCmd;
import org.cyberix.radius.nbi.commander.cyberixAuth.GetAuthAttrListCmd;
import org.cyberix.radius.nbi.commander.cyberixAuth.GetAuthRoleListFullCmd;
import org.cyberix.radius.nbi.commander.cyberixAuth.GetAuthUserListCmd;
import org.cyberix.radius.nbi.commander.portal.ClonePortalCommander;
import org.cyberix.radius.nbi.commander.portal.EditPortalParamsCommander;
import org.cyberix.radius.nbi.commander.portal.GetPortalParamsCommander;
import org.cyberix.radius.nbi.commander.portal.RetrieveAvailablePortalParamsCommander;
import org.cyberix.radius.nbi.commander.portal.RetrievePortalListCommander;
import org.cyberix.radius.nbi.commander.portal.RetrievePortalTariffListCommander;
import org.cyberix.radius.nbi.commander.portal.SetTariffsForPortalCommander;
import org.cyberix.radius.nbi.commander.profile.SetRuleByDomainCommander;
import org.cyberix.radius.nbi.commander.profile.SetRuleByIpCommander;
import org.cyberix.radius.nbi.commander.profile.SetRuleByMacCommander;
import org.cyberix.radius.nbi.commander.user.GenerateRadiusUserCommander;
import org.cyberix.radius.nbi.commander.user.GenerateRadiusUserCommanderV2;
import org.cyberix.radius.nbi.commander.user.UpdateRadiusUserPortalScenarioIndexCommander;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.authService.NbiAuthAttrArrayResponse;
import org.cyberix.radius.nbi.object.authService.NbiAuthRoleArrayResponse;
import org.cyberix.radius.nbi.object.authService.NbiAuthUserArrayResponse;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.response.NbiAttr;
import org.cyberix.radius.nbi.object.response.NbiCodeEntryDescrResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeNameDescrResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeNameResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeParameterListResponse;
import org.cyberix.radius.nbi.object.response.NbiCodePortalListResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusUserGItemResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusUserItemSingleResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeResponse;
import org.cyberix.radius.nbi.object.response.NbiDomain;
import org.cyberix.radius.nbi.object.response.NbiDomainUsage;
import org.cyberix.radius.nbi.object.response.NbiEntryDescr;
import org.cyberix.radius.nbi.object.response.NbiNameArray;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.domains.NbiDomainsTimezoneResponse;
import org.cyberix.radius.nbi.object.response.pcrf.urlFilters.NbiStringList;
import org.cyberix.radius.nbi.object.response.portal.NbiPortalPropertiesResponse;
import org.cyberix.radius.nbi.object.tls.CertificateSubjectInfo;
import org.cyberix.radius.nbi.object.tls.TlsCrtData;
import org.cyberix.radius.nbi.service.Northbound;
import org.cyberix.radius.nbi.service.elvis.data.portals.PortalEditProperties;
import org.cyberix.radius.nbi.tools.CommonUtils;

/**
 * Northbound service methods for radius users, rules, domains, portals and
 * authorization data, each building a request and passing it to the service.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("NM_METHOD_NAMING_CONVENTION")
public class RadiusNbiService {

    /**
     * Every non-obsolete method builds a request and passes it to this service together with a
     * commander class.
     */
    private final Northbound service;

    /**
     * Сгенерировать пользователей
     *
     * @param count             количество
     * @param domain            домен, к которому относится пользователь
     * @param nameLength        длина имени
     * @param passwordLength    длина пароля
     * @param passwordDigit     пароль состоит только из цифр
     * @param tariffCode        код тарифа
     * @param certificateSubjectInfo
     * @param attributes
     * @return
     */
    public NbiCodeRadiusUserGItemResponse GenerateRadiusUserNewV2(
            Integer count,
            String domain,
            Integer nameLength,
            Integer passwordLength,
            Boolean passwordDigit,
            String tariffCode,
            CertificateSubjectInfo certificateSubjectInfo,
            NbiAttr... attributes) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.USER_NAME_COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME_LENGTH, nameLength);
        request.setParam(INbiRequest.NbiRequestKey.PASSWORD_LENGTH, passwordLength);
        // PASSWORD_DIGIT is set only by the "New" variants; GenerateRadiusUserV2 and
        // GenerateRadiusUser leave this key absent from the request.
        request.setParam(INbiRequest.NbiRequestKey.PASSWORD_DIGIT, passwordDigit);
        // The tariff code is carried under the generic CODE key.
        request.setParam(INbiRequest.NbiRequestKey.CODE, tariffCode);
        request.setParam(INbiRequest.NbiRequestKey.CRT_SUBJ_INFO, certificateSubjectInfo);
        // With no attributes given, varargs hands parseRadiusAttr an empty array, not null.
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, CommonUtils.parseRadiusAttr(attributes));

        return service.handle(GenerateRadiusUserCommanderV2.class, request);
    }

    /**
     * Сгенерировать пользователей
     *
     * @param count             количество
     * @param domain            домен, к которому относится пользователь
     * @param nameLength        длина имени
     * @param passwordLength    длина пароля
     * @param passwordDigit     пароль состоит только из цифр
     * @param tariffCode        код тарифа
     * @param tlsCrtData
     * @param attributes
     * @return
     */
    @Deprecated
    public NbiCodeRadiusUserGItemResponse GenerateRadiusUserNew(
            Integer count,
            String domain,
            Integer nameLength,
            Integer passwordLength,
            Boolean passwordDigit,
            String tariffCode,
            TlsCrtData tlsCrtData,
            NbiAttr... attributes) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.USER_NAME_COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME_LENGTH, nameLength);
        request.setParam(INbiRequest.NbiRequestKey.PASSWORD_LENGTH, passwordLength);
        request.setParam(INbiRequest.NbiRequestKey.PASSWORD_DIGIT, passwordDigit);
        request.setParam(INbiRequest.NbiRequestKey.CODE, tariffCode);
        // Deprecated path: the certificate goes under TLS_CRT_DATA and the request goes to the
        // older commander, never the V2 one.
        request.setParam(INbiRequest.NbiRequestKey.TLS_CRT_DATA, tlsCrtData);
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, CommonUtils.parseRadiusAttr(attributes));

        return service.handle(GenerateRadiusUserCommander.class, request);
    }

    /**
     * Сгенерировать пользователей
     *
     * @param count             количество
     * @param domain            домен, к которому относится пользователь
     * @param nameLength        длина имени
     * @param passwordLength    длина пароля
     * @param tariffCode        код тарифа
     * @param certificateSubjectInfo
     * @param attributes
     * @return
     */
    public NbiCodeRadiusUserGItemResponse GenerateRadiusUserV2(
            Integer count,
            String domain,
            Integer nameLength,
            Integer passwordLength,
            String tariffCode,
            CertificateSubjectInfo certificateSubjectInfo,
            NbiAttr... attributes) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.USER_NAME_COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME_LENGTH, nameLength);
        request.setParam(INbiRequest.NbiRequestKey.PASSWORD_LENGTH, passwordLength);
        request.setParam(INbiRequest.NbiRequestKey.CODE, tariffCode);
        // The V2 generators store the certificate subject under CRT_SUBJ_INFO and route to
        // GenerateRadiusUserCommanderV2; the deprecated ones use TLS_CRT_DATA with
        // GenerateRadiusUserCommander. The key and the commander class change together.
        request.setParam(INbiRequest.NbiRequestKey.CRT_SUBJ_INFO, certificateSubjectInfo);
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, CommonUtils.parseRadiusAttr(attributes));

        return service.handle(GenerateRadiusUserCommanderV2.class, request);
    }

    /**
     * Сгенерировать пользователей
     *
     * @param count             количество
     * @param domain            домен, к которому относится пользователь
     * @param nameLength        длина имени
     * @param passwordLength    длина пароля
     * @param tariffCode        код тарифа
     * @param tlsCrtData
     * @param attributes
     * @return
     */
    @Deprecated
    public NbiCodeRadiusUserGItemResponse GenerateRadiusUser(
            Integer count,
            String domain,
            Integer nameLength,
            Integer passwordLength,
            String tariffCode,
            TlsCrtData tlsCrtData,
            NbiAttr... attributes) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.USER_NAME_COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME_LENGTH, nameLength);
        request.setParam(INbiRequest.NbiRequestKey.PASSWORD_LENGTH, passwordLength);
        request.setParam(INbiRequest.NbiRequestKey.CODE, tariffCode);
        request.setParam(INbiRequest.NbiRequestKey.TLS_CRT_DATA, tlsCrtData);
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, CommonUtils.parseRadiusAttr(attributes));

        return service.handle(GenerateRadiusUserCommander.class, request);
    }

    /**
     * Добавить правило с приоритетом ip-маска для пользователя
     *
     * @param ip
     * @param ruleName
     * @param ruleDomain
     * @return
     */
    public NbiResponse SetRuleByIp(
            String ip,
            String ruleName,
            String ruleDomain) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.IP, ip);
        request.setParam(INbiRequest.NbiRequestKey.NAME, ruleName);
        // DOMAIN is the rule's domain; the matching value sits under IP.
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ruleDomain);

        return service.handle(SetRuleByIpCommander.class, request);
    }
    /**
     * Добавить правило с приоритетом mac-маска для пользователя
     *
     * @param mac
     * @param ruleName
     * @param ruleDomain
     * @return
     */
    public NbiResponse SetRuleByMac(
            String mac,
            String ruleName,
            String ruleDomain) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.MAC, mac);
        request.setParam(INbiRequest.NbiRequestKey.NAME, ruleName);
        // DOMAIN is the rule's domain; the matching value sits under MAC.
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ruleDomain);

        return service.handle(SetRuleByMacCommander.class, request);
    }
    /**
     * Добавить правило с приоритетом по домену NAS для пользователя
     *
     * @param nasDomain
     * @param ruleName
     * @param ruleDomain
     * @return
     */
    public NbiResponse SetRuleByDomain(
            String nasDomain,
            String ruleName,
            String ruleDomain) {

        INbiRequest request = new NbiRequestImpl();

        // The NAS domain has its own key so that it does not collide with DOMAIN, which holds the
        // rule's domain.
        request.setParam(INbiRequest.NbiRequestKey.NAS_DOMAIN, nasDomain);
        request.setParam(INbiRequest.NbiRequestKey.NAME, ruleName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, ruleDomain);

        return service.handle(SetRuleByDomainCommander.class, request);
    }
    /**
     * Получить дерево доменов, начиная с указанного
     *
     * @param domain корень дерева
     * @return
     */
    public NbiCodeNameResponse RetrieveDomainTree(String domain) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);

        // This is the same commander that RetrieveDomainTreeV2 calls; this method only reshapes
        // its result into a name-only response.
        NbiCodeNameDescrResponse response = service.handle(RetrieveDomainsTreeCommander.class, request);

        NbiDomain[] nameDescr = response.getResponse().getItem();

        List<String> name = new ArrayList<String>();

        // Only names are copied, in the same order as the items, so ["a", "a.b"] results from
        // items named a and a.b; descriptions returned by the commander are dropped. If the item
        // array is empty the result is an empty name array.
        for (int i = 0; i < nameDescr.length; i++) {
            name.add(nameDescr[i].getName());
        }

        NbiCodeNameResponse retReponse =
                new NbiCodeNameResponse();

        // The response is built fresh here, so the code from the commander's response is not
        // copied into the returned object.
        retReponse.setResponse(new NbiNameArray(name.toArray(new String[name.size()])));

        return retReponse;
    }
    /**
     * Получить дерево доменов, начиная с указанного
     *
     * @param domain корень дерева
     * @return
     */
    public NbiCodeNameDescrResponse RetrieveDomainTreeV2(String domain) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);

        return service.handle(RetrieveDomainsTreeCommander.class, request);
    }
    /**
     * Удалить домен
     *
     * @param domain имя домена
     * @return
     */
    public NbiResponse DeleteDomain(String domain) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);

        return service.handle(DeleteDomainCommander.class, request);
    }
    /**
     * Удалить домен вместе со всеми объектами домена
     *
     * @param domain
     * @return
     */
    public NbiResponse DeleteDomainWithDependencies(String domain) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);

        return service.handle(DeleteDomainWithDependenciesCommander.class, request);
    }
    /**
     * Создать дочерний домен
     *
     * @param parentDomain существующий родительский домен
     * @param name         имя создаваемого домена
     * @param descr        описание домена
     * @param params       остальные параметры
     * @return
     */
    public NbiResponse CreateDomain(
            String parentDomain,
            String name,
            String descr,
            NbiParameterArray params) {

        INbiRequest request = new NbiRequestImpl();

        // DOMAIN holds the parent domain and NAME the new child, so the two values must not be
        // swapped.
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, parentDomain);
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);
        request.setParam(INbiRequest.NbiRequestKey.DESCR, descr);
        // Domain parameters share the ATTR_LIST key that the user generators use for radius
        // attributes.
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, params);

        return service.handle(CreateDomainCommander.class, request);
    }
    /**
     * Изменение домена
     *
     * @param parentDomain родительский домен
     * @param name         имя изменяемого домена
     * @param descr        описание
     * @param params       остальные параметры
     * @return
     */
    public NbiResponse EditDomain(
            String parentDomain,
            String name,
            String descr,
            NbiParameterArray params) {

        INbiRequest request = new NbiRequestImpl();

        // As in CreateDomain, DOMAIN is the parent and NAME identifies the domain being edited.
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, parentDomain);
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);
        request.setParam(INbiRequest.NbiRequestKey.DESCR, descr);
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, params);

        return service.handle(EditDomainCommander.class, request);
    }
    /**
     * Редактирование имени домена
     *
     * @param parentDomain
     * @param name
     * @param newName
     * @return
     */
    @Deprecated
    public NbiResponse EditDomainName(
            String parentDomain,
            String name,
            String newName) {
        // Always returns the obsolete code without calling the service; all arguments are ignored.
        return new NbiResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED, ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }
    /**
     * Проверка, используется ли домен
     *
     * @param parentDomain
     * @param name
     * @return
     */
    public NbiDomainUsage IsDomainUsed(
            String parentDomain,
            String name) {

        INbiRequest request = new NbiRequestImpl();

        // DOMAIN is the parent and NAME the domain whose usage is checked.
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, parentDomain);
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);

        return service.handle(IsDomainUsedCommander.class, request);
    }
    /**
     * Получение информации о временной зоне, связанной с доменом
     *
     * @param domain
     * @return
     */
    public NbiCodeResponse RetrieveDomainTimezone(String domain) {
        // appendParam returns the request, which allows building it inline.
        return service.handle(RetrieveDomainTimezoneCommander.class, new NbiRequestImpl()
                .appendParam(INbiRequest.NbiRequestKey.DOMAIN, domain));
    }
    /**
     * Получение информации о временных зонах, связанных с доменами
     *
     * @param domains
     * @return
     */
    public NbiDomainsTimezoneResponse RetrieveDomainsTimezone(NbiStringList domains) {
        // The whole list goes under the single STRING_LIST key; one call covers every domain in
        // it.
        return service.handle(RetrieveDomainsTimezoneCommander.class, new NbiRequestImpl()
                .appendParam(INbiRequest.NbiRequestKey.STRING_LIST, domains));
    }

    /**
     * Редактирование параметров портала авторизации
     *
     * @param portalName       имя редактируемого портала
     * @param portalProperties новые параметры портала
     * @return
     */
    public NbiResponse EditPortalParams(
            String portalName,
            PortalEditProperties portalProperties) {

        INbiRequest request = new NbiRequestImpl();

        // PORTAL names the portal to edit; the new values go separately under PORTAL_PROPS.
        request.setParam(INbiRequest.NbiRequestKey.PORTAL, portalName);
        request.setParam(INbiRequest.NbiRequestKey.PORTAL_PROPS, portalProperties);

        return service.handle(EditPortalParamsCommander.class, request);
    }
    /**
     * Копирование портала авторизации
     *
     * @param copiedPortalName   имя копируемого портала
     * @param resultPortalName   имя создаваемого в результате клонирования портала
     * @param resultPortalDomain домен создаваемого в результате клонирования портала
     * @return
     */
    public NbiResponse ClonePortal(
            String copiedPortalName,
            String resultPortalName,
            String resultPortalDomain) {

        INbiRequest request = new NbiRequestImpl();

        // PORTAL is the source portal; the copy's name goes under NEW_NAME and its domain under
        // DOMAIN.
        request.setParam(INbiRequest.NbiRequestKey.PORTAL, copiedPortalName);
        request.setParam(INbiRequest.NbiRequestKey.NEW_NAME, resultPortalName);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, resultPortalDomain);

        return service.handle(ClonePortalCommander.class, request);
    }
    /**
     * Получение параметров портала авторизации
     *
     * @param portalName
     * @return
     */
    public NbiPortalPropertiesResponse GetPortalParams(String portalName) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.PORTAL, portalName);

        return service.handle(GetPortalParamsCommander.class, request);
    }
    /**
     * Создание портала авторизации
     *
     * @param webPortal
     * @param param
     * @return
     */
    @Deprecated
    public NbiResponse CreatePortal(String webPortal, NbiParameter... param) {
        // Always returns the obsolete code without calling the service; webPortal and param are
        // ignored.
        return new NbiResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED, ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }
    /**
     * Удаление портала авторизации
     *
     * @param webPortal
     * @return
     */
    @Deprecated
    public NbiResponse DeletePortal(String webPortal) {
        // Always returns the obsolete code; the portal is never passed to the service.
        return new NbiResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED, ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }
    /**
     * Доступные параметры, которые используются в портале авторизации
     *
     * @return
     */
    public NbiCodeEntryDescrResponse RetrieveAvailablePortalParams() {
        // A null request is passed here, whereas GetAuthAttrGroupList passes an empty request
        // object.
        return service.handle(RetrieveAvailablePortalParamsCommander.class, null);
    }
    /**
     * Параметры (шаблонные атрибуты) заданного портала авторизации
     *
     * @param webPortal
     * @return
     */
    @Deprecated
    public NbiCodeParameterListResponse RetrievePortalParams(String webPortal) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.PORTAL, webPortal);

        // The request built above is not passed anywhere; the result is always the obsolete code,
        // whatever webPortal is.
        return new NbiCodeParameterListResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED,
                ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }
    /**
     * Получение списка портала в домене
     *
     * @param dummy
     * @return
     */
    public NbiCodePortalListResponse RetrievePortalList(String dummy) {

        INbiRequest request = new NbiRequestImpl();

        // The single argument is stored under the plural DOMAINS key.
        request.setParam(INbiRequest.NbiRequestKey.DOMAINS, dummy);


        // This overload passes an operation name along with the commander class, unlike the
        // two-argument calls used elsewhere.
        return service.handle(
                "RetrievePortalList",
                RetrievePortalListCommander.class,
                request);
    }
    /**
     * Добавление тарифов к порталу
     *
     * @param webPortal
     * @param tariff
     * @return
     */
    public NbiResponse AddTariffToPortal(String webPortal, NbiEntryDescr[] tariff) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.PORTAL, webPortal);
        request.setParam(INbiRequest.NbiRequestKey.TARIFF, tariff);
        // Add, remove and edit share the name "SetTariffForPortal" and the same commander; only
        // this ACTION value tells them apart.
        request.setParam(INbiRequest.NbiRequestKey.ACTION, "ADD");

        return service.handle("SetTariffForPortal",
                SetTariffsForPortalCommander.class,
                request);
    }
    /**
     * Удаление тарифов из портала
     *
     * @param webPortal
     * @param tariffCode
     * @return
     */
    public NbiResponse RemoveTariffFromPortal(String webPortal, String[] tariffCode) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.PORTAL, webPortal);
        // The TARIFF key holds a String[] of codes for REMOVE but an NbiEntryDescr[] for ADD and
        // EDIT, so the element type under this key depends on ACTION.
        request.setParam(INbiRequest.NbiRequestKey.TARIFF, tariffCode);
        request.setParam(INbiRequest.NbiRequestKey.ACTION, "REMOVE");

        return service.handle("SetTariffForPortal",
                SetTariffsForPortalCommander.class,
                request);
    }
    /**
     * Изменение тарифов портала. Заменяет тариф на новый
     *
     * @param webPortal
     * @param tariff
     * @return
     */
    public NbiResponse EditTariffTitleForPortal(String webPortal, NbiEntryDescr[] tariff) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.PORTAL, webPortal);
        request.setParam(INbiRequest.NbiRequestKey.TARIFF, tariff);
        // EDIT is the third ACTION value sent through the shared commander; the tariffs array here
        // replaces existing titles rather than adding entries.
        request.setParam(INbiRequest.NbiRequestKey.ACTION, "EDIT");

        return service.handle("SetTariffForPortal",
                SetTariffsForPortalCommander.class,
                request);
    }
    /**
     * Информация о тарифах, доступных для данного портала
     *
     * @param webPortal
     * @return
     */
    public NbiCodeEntryDescrResponse RetrievePortalTariffList(String webPortal) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.PORTAL, webPortal);

        return service.handle("RetrievePortalTariffList",
                RetrievePortalTariffListCommander.class,
                request);
    }
    /**
     * Загрузка ресурсов портала авторизации
     *
     * @param webPortal
     * @param resourceId
     * @param resource
     * @return
     */
    @Deprecated
    public NbiResponse UploadPortalResources(String webPortal, String resourceId, DataHandler resource) {
        // Always returns the obsolete code; the resource is never read.
        return new NbiResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED, ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }
    /**
     * Обновить индекс портального сценария у пользователя
     *
     * @param user
     * @param index
     */
    public NbiCodeRadiusUserItemSingleResponse UpdateRadiusUserPortalScenarioIndex(
            NbiNameDomain user,
            Integer index) {

        INbiRequest request = new NbiRequestImpl();

        // USER carries an NbiNameDomain here but a String in GetAuthUserList.
        request.setParam(INbiRequest.NbiRequestKey.USER, user);
        // The scenario index is sent under the generic ID key.
        request.setParam(INbiRequest.NbiRequestKey.ID, index);

        return service.handle(UpdateRadiusUserPortalScenarioIndexCommander.class, request);
    }
    /**
     * Список групп, где встречаются атрибуты
     */
    public NbiCodeNameResponse GetAuthAttrGroupList() {

        INbiRequest request = new NbiRequestImpl();

        // An empty request is passed, not null; no parameters are set for this call.
        return service.handle(GetAuthAttrGroupListCmd.class, request);
    }
    /**
     * Получить список атрибутов без указания локализации
     *
     * @param attrGroup
     * @return
     */
    public NbiAuthAttrArrayResponse GetAuthAttrList(String attrGroup) {

        INbiRequest request = new NbiRequestImpl();

        // LOCALE is not set, so the commander receives no localization for this call.
        request.setParam(INbiRequest.NbiRequestKey.AUTH_ATTR_GROUP, attrGroup);

        return service.handle(GetAuthAttrListCmd.class, request);
    }
    /**
     * Получить список атрибутов c указанием локализации
     *
     * @param locale
     * @param attrGroup
     * @return
     */
    public NbiAuthAttrArrayResponse GetAuthAttrListV2(String locale, String attrGroup) {

        INbiRequest request = new NbiRequestImpl();

        // Same commander as GetAuthAttrList; this variant adds LOCALE, which the other one leaves
        // unset.
        request.setParam(INbiRequest.NbiRequestKey.AUTH_ATTR_GROUP, attrGroup);
        request.setParam(INbiRequest.NbiRequestKey.LOCALE, locale);

        return service.handle(GetAuthAttrListCmd.class, request);
    }
    /**
     * Список ролей системы Elvis Admin
     *
     * @param domain
     * @param role
     * @return
     */
    @Deprecated
    public NbiResponse GetAuthRoleList(String domain, String role,
                                       Integer count,
                                       Integer page,
                                       String orderBy,
                                       String orderType) {
        // Always returns the obsolete code; GetAuthRolesListAll is the method that still reaches a
        // commander.
        return new NbiResponse(ErrorCode.OBSOLETE_AND_NOT_SUPPORTED, ErrorCode.OBSOLETE_AND_NOT_SUPPORTED.getDefaultMessage());
    }
    /**
     * Все роли системы Elvis Admin
     *
     * @param role
     * @param count
     * @param page
     * @param orderBy
     * @param orderType
     * @return
     */
    public NbiAuthRoleArrayResponse GetAuthRolesListAll(String role,
                                                        Integer count,
                                                        Integer page,
                                                        String orderBy,
                                                        String orderType) {

        INbiRequest request = new NbiRequestImpl();

        request.setParam(INbiRequest.NbiRequestKey.AUTH_ROLE, role);
        // COUNT and PAGE are passed through as given, including null, with no range checks here.
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.PAGE, page);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_TYPE, orderType);

        return service.handle(GetAuthRoleListFullCmd.class, request);
    }
    /**
     * Пользователи системы Elvis Admin
     *
     * @param domain
     * @param role
     * @param user
     * @param count
     * @param page
     * @param orderBy
     * @param orderType
     * @return
     */
    public NbiAuthUserArrayResponse GetAuthUserList(
            String domain,
            String role,
            String user,
            Integer count,
            Integer page,
            String orderBy,
            String orderType) {
        INbiRequest request = new NbiRequestImpl();

        // On top of the role filter and paging keys of GetAuthRolesListAll, this call adds DOMAIN
        // and USER.
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.USER, user);
        request.setParam(INbiRequest.NbiRequestKey.AUTH_ROLE, role);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.PAGE, page);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_TYPE, orderType);

        return service.handle(GetAuthUserListCmd.class, request);
    }
}
