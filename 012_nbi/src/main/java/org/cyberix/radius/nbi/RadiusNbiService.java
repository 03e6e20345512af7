package org.cyberix.radius.nbi;

import org.cyberix.radius.nbi.annotation.AlwaysAllowed;
import org.cyberix.radius.nbi.commander.GetClientInfoCommander;
import org.cyberix.radius.nbi.commander.GetClientStatisticsCommander;
import org.cyberix.radius.nbi.commander.GetVersionCommander;
import org.cyberix.radius.nbi.commander.tariff.CreateTariffCommander;
import org.cyberix.radius.nbi.commander.tariff.EditTariffCommander;
import org.cyberix.radius.nbi.commander.tariff.RemoveTariffCommander;
import org.cyberix.radius.nbi.commander.tariff.RetrieveTariffAttrListCommander;
import org.cyberix.radius.nbi.commander.tariff.RetrieveTariffFullAttrListCommander;
import org.cyberix.radius.nbi.commander.user.CreateRadiusUserCommander;
import org.cyberix.radius.nbi.commander.user.CreateRadiusUserCommanderV2;
import org.cyberix.radius.nbi.commander.user.DeactivateRadiusUserCommander;
import org.cyberix.radius.nbi.commander.user.DeactivateRadiusUserTemporarilyCommander;
import org.cyberix.radius.nbi.commander.user.EditRadiusUserCommander;
import org.cyberix.radius.nbi.commander.user.EditRadiusUserDomainCommander;
import org.cyberix.radius.nbi.commander.user.GenerateUserTLSCertificateCommander;
import org.cyberix.radius.nbi.commander.user.GenerateUserTLSCertificateCommanderV2;
import org.cyberix.radius.nbi.commander.user.GroupRemoveRadiusUsersCommander;
import org.cyberix.radius.nbi.commander.user.RemoveRadiusUserAttributesCommander;
import org.cyberix.radius.nbi.commander.user.RemoveRadiusUserByDomainCommander;
import org.cyberix.radius.nbi.commander.user.RemoveRadiusUserByGroupCommander;
import org.cyberix.radius.nbi.commander.user.RemoveRadiusUserCommander;
import org.cyberix.radius.nbi.commander.user.RetrieveLastRadiusUserListByCategoryCommander;
import org.cyberix.radius.nbi.commander.user.RetrieveLastRadiusUserListCommander;
import org.cyberix.radius.nbi.commander.user.RetrieveRadiusOperListCommander;
import org.cyberix.radius.nbi.commander.user.RetrieveRadiusUserAttrListCommander;
import org.cyberix.radius.nbi.commander.user.RetrieveRadiusUserCommander;
import org.cyberix.radius.nbi.commander.user.RetrieveRadiusUserListCommander;
import org.cyberix.radius.nbi.commander.user.RetrieveRadiusUserShortInfoListCommander;
import org.cyberix.radius.nbi.commander.user.RetrieveRadiusUsersFreeSearchCommander;
import org.cyberix.radius.nbi.commander.user.RetrieveRadiusUsersStatCountersCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.response.NbiAttr;
import org.cyberix.radius.nbi.object.response.NbiCodeClientInfo;
import org.cyberix.radius.nbi.object.response.NbiCodeClientStatistics;
import org.cyberix.radius.nbi.object.response.NbiCodeEntryDescrResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeLightRadiusUserResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeMessageResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusUserItemResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusUserItemSingleResponse;
import org.cyberix.radius.nbi.object.response.NbiNameDomainArray;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.NbiTariffAttrListResponse;
import org.cyberix.radius.nbi.object.response.radiusUser.NbiRadiusUsersFlatResponse;
import org.cyberix.radius.nbi.object.response.radiusUser.NbiRadiusUsersStatCountersResponse;
import org.cyberix.radius.nbi.object.tls.CertificateSubjectInfo;
import org.cyberix.radius.nbi.object.tls.TlsCrtData;
import org.cyberix.radius.nbi.service.Northbound;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.Convert;

/**
 * Public operation names start with an upper-case letter, which the method-naming check flags.
 * Renaming them would change the public method names callers use.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("NM_METHOD_NAMING_CONVENTION")
public class RadiusNbiService {

    /**
     * Every operation below delegates to this single Northbound, passing a commander class and a
     * request.
     */
    private final Northbound service;

    /**
     * Создание экземпляра сервиса
     */
    public RadiusNbiService() {
        // The Northbound instance is obtained once per RadiusNbiService. Any CyberixException or
        // RuntimeException is logged and rethrown as a RuntimeException, so no instance is ever
        // built without a working service.
        Northbound wrappedService;
        try {
            wrappedService = Northbound.getInstance();
        } catch (CyberixException | RuntimeException e) {
            Log.l.error("System error while initialize Northbound", e);
            throw new RuntimeException("Failed to start NBI service", e);
        }
        // The final field is assigned only after getInstance has returned.
        service = wrappedService;
    }

    /**
     * Запрос версии RADIUSNBI сервиса
     *
     * @return NbiCodeMessageResponse
     * @see NbiCodeMessageResponse
     * @see GetVersionCommander
     */
    @AlwaysAllowed
    public NbiCodeMessageResponse GetVersion() {

        // The operation takes no parameters, so null is passed instead of a request.
        return service.handle(GetVersionCommander.class, null);
    }

    /**
     * Запрос информации о RADIUSNBI клиенте
     *
     * @return NbiCodeClientInfo
     * @see NbiCodeClientInfo
     * @see GetClientInfoCommander
     */
    public NbiCodeClientInfo GetClientInfo() {

        return service.handle(GetClientInfoCommander.class, null);
    }

    /**
     * Запрос статистики RADIUSNBI клиента
     *
     * @return NbiCodeClientStatistics
     * @see NbiCodeClientStatistics
     * @see GetClientStatisticsCommander
     */
    public NbiCodeClientStatistics GetClientStatistics() {

        return service.handle(GetClientStatisticsCommander.class, null);
    }

    /**
     * Запрос списка атрибутов RADIUS пользователей
     *
     * @return NbiCodeEntryDescrResponse
     * @see NbiCodeEntryDescrResponse
     * @see RetrieveRadiusUserAttrListCommander
     */
    public NbiCodeEntryDescrResponse RetrieveRadiusUserAttrList() {

        return service.handle(RetrieveRadiusUserAttrListCommander.class, null);
    }

    /**
     * Запрос списка операций для RADIUS атрибута
     *
     * @param attr RADIUS атрибут
     * @return NbiCodeEntryDescrResponse
     * @see NbiCodeEntryDescrResponse
     * @see RetrieveRadiusOperListCommander
     */
    public NbiCodeEntryDescrResponse RetrieveRadiusOperList(String attr
    ) {
        // Each call builds its own request, so concurrent calls share no request state here.
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.ATTR, attr);

        return service.handle(RetrieveRadiusOperListCommander.class, request);
    }

    /**
     * Запрос списка операций для RADIUS атрибута
     * версии 2
     *
     * @param attr RADIUS атрибут
     * @param locale Локаль
     * @return NbiCodeEntryDescrResponse
     * @see NbiCodeEntryDescrResponse
     * @see RetrieveRadiusOperListCommander
     */
    public NbiCodeEntryDescrResponse RetrieveRadiusOperListV2(String locale,
            String attr
    ) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.ATTR, attr);
        // Version 2 differs only by also setting LOCALE. Both versions share
        // RetrieveRadiusOperListCommander, so the version 1 call simply leaves LOCALE unset.
        request.setParam(INbiRequest.NbiRequestKey.LOCALE, locale);

        return service.handle(RetrieveRadiusOperListCommander.class, request);
    }

    /**
     * Добавление нового RADIUS пользователя версии 2
     *
     * @param username Имя пользователя
     * @param domain Домен пользователя
     * @param tariffCode - код тарифа, к которому пользователь принадлежит
     * @param attribute Набор упаковываемых в сервис значений RADIUS атрибутов
     * @param certificateSubjectInfo Данные экземпляра сертификата
     * @return NbiCodeRadiusUserItemSingleResponse
     * @see NbiCodeRadiusUserItemSingleResponse
     * @see CreateRadiusUserCommanderV2
     */
    public NbiCodeRadiusUserItemSingleResponse CreateRadiusUserV2(
            String username,
            String domain,
            String tariffCode,
            CertificateSubjectInfo certificateSubjectInfo,
            NbiAttr... attribute) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.CODE, tariffCode);
        // Version 2 sends certificate subject data under CRT_SUBJ_INFO. The deprecated
        // CreateRadiusUser sends TlsCrtData under TLS_CRT_DATA to a different commander.
        request.setParam(INbiRequest.NbiRequestKey.CRT_SUBJ_INFO, certificateSubjectInfo);
        // Attributes are converted with CommonUtils.parseRadiusAttr before being stored. The
        // tariff methods put the raw NbiAttr array under the same ATTR_LIST key, and
        // RemoveRadiusUserAttributes puts plain strings there. The type under ATTR_LIST therefore
        // depends on the commander.
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, CommonUtils.parseRadiusAttr(attribute));

        return service.handle(CreateRadiusUserCommanderV2.class, request);
    }

    /**
     * Добавление нового RADIUS пользователя
     *
     * @param username Имя пользователя
     * @param domain Домен пользователя
     * @param tariffCode - код тарифа, к которому пользователь принадлежит
     * @param attribute Набор упаковываемых в сервис значений RADIUS атрибутов
     * @param tlsCrtData данные сертификата
     * @return NbiCodeRadiusUserItemSingleResponse
     * @see NbiCodeRadiusUserItemSingleResponse
     * @see CreateRadiusUserCommander
     */
    @Deprecated
    public NbiCodeRadiusUserItemSingleResponse CreateRadiusUser(
            String username,
            String domain,
            String tariffCode,
            TlsCrtData tlsCrtData,
            NbiAttr... attribute) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.CODE, tariffCode);
        // TlsCrtData is stored under TLS_CRT_DATA; see CreateRadiusUserV2 for the replacement key.
        request.setParam(INbiRequest.NbiRequestKey.TLS_CRT_DATA, tlsCrtData);
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, CommonUtils.parseRadiusAttr(attribute));

        return service.handle(CreateRadiusUserCommander.class, request);
    }

    /**
     * Редактирование RADIUS пользователя
     *
     * @param username Имя пользователя
     * @param domain Домен пользователя
     * @param attributes Набор упаковываемых в сервис значений RADIUS атрибутов
     * @return NbiResponse
     * @see NbiResponse
     * @see EditRadiusUserCommander
     */
    public NbiResponse EditRadiusUser(
            String username,
            String domain,
            NbiAttr... attributes) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, CommonUtils.parseRadiusAttr(attributes));

        return service.handle(EditRadiusUserCommander.class, request);
    }

    /**
     * Убрать установленные ранее параметры у RADIUS-пользователя по списку
     *
     * @param username Имя пользователя
     * @param domain Домен пользователя
     * @param attribute Список удаляемых атрибутов
     * @return NbiResponse
     * @see NbiResponse
     * @see RemoveRadiusUserAttributesCommander
     */
    public NbiResponse RemoveRadiusUserAttributes(
            String username,
            String domain,
            String... attribute) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        // Attribute names go in as a raw String array, not through CommonUtils.parseRadiusAttr. A
        // call with no names gives an empty array; an explicit null gives null.
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, attribute);

        return service.handle(RemoveRadiusUserAttributesCommander.class, request);
    }

    /**
     * Редактирование домена RADIUS пользователя
     *
     * @param username Имя пользователя
     * @param domain Текущий домен пользователя
     * @param newDomain Новый домен
     * @return NbiResponse
     * @see NbiResponse
     * @see EditRadiusUserDomainCommander
     */
    public NbiResponse EditRadiusUserDomain(
            String username,
            String domain,
            String newDomain) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        // DOMAIN names the user's current domain and NEW_DOMAIN the domain to move to; swapping
        // them would look the user up in the wrong domain.
        request.setParam(INbiRequest.NbiRequestKey.NEW_DOMAIN, newDomain);

        return service.handle(EditRadiusUserDomainCommander.class, request);
    }

    /**
     * Удаление RADIUS пользователя
     *
     * @param username Имя пользователя
     * @param domain Домен пользователя
     * @return NbiResponse
     * @see NbiResponse
     * @see RemoveRadiusUserCommander
     */
    public NbiResponse RemoveRadiusUser(
            String username,
            String domain) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);

        return service.handle(RemoveRadiusUserCommander.class, request);
    }

    /**
     * Групповое удаление пользователей
     *
     * @param users Набор пар имя пользователя / домен
     * @return NbiResponse
     */
    public NbiResponse GroupRemoveRadiusUsers(NbiNameDomainArray users) {
        INbiRequest request = new NbiRequestImpl();
        // The whole NbiNameDomainArray goes in as one parameter under USERS; pairs are not split
        // here.
        request.setParam(INbiRequest.NbiRequestKey.USERS, users);

        return service.handle(GroupRemoveRadiusUsersCommander.class, request);
    }

    /**
     * Удалить всех радиус-пользователей в домене
     *
     * @param domain Имя домена
     * @return NbiResponse
     * @see NbiResponse
     * @see RemoveRadiusUserByDomainCommander
     */
    public NbiResponse RemoveRadiusUserByDomain(String domain) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);

        return service.handle(RemoveRadiusUserByDomainCommander.class, request);
    }

    /**
     * Удалить всех радиус-пользователей для тарифа
     *
     * @param tariffCode Код тарифа
     * @return NbiResponse
     * @see NbiResponse
     * @see RemoveRadiusUserByGroupCommander
     */
    public NbiResponse RemoveRadiusUserByTariff(String tariffCode) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.CODE, tariffCode);

        // Removal by tariff is handled by RemoveRadiusUserByGroupCommander, with the tariff code
        // under CODE.
        return service.handle(RemoveRadiusUserByGroupCommander.class, request);
    }

    /**
     * Деактивация RADIUS пользователя
     *
     * @param username Имя пользователя
     * @param domain Домен пользователя
     * @param deactivate Переключатель
     * @return NbiResponse
     * @see NbiResponse
     * @see DeactivateRadiusUserCommander
     */
    public NbiResponse DeactivateRadiusUser(
            String username,
            String domain,
            Boolean deactivate) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        // The Boolean flag is passed as is, so null is forwarded as well as true and false.
        request.setParam(INbiRequest.NbiRequestKey.FLAG, deactivate);

        // Unlike most methods here, this call passes the commander's simple name as an extra first
        // argument to handle. The name is taken from the class itself, so renaming the commander
        // keeps the two in step.
        return service.handle(DeactivateRadiusUserCommander.class.getSimpleName(),
                DeactivateRadiusUserCommander.class,
                request);
    }

    /**
     * Временная деактивация RADIUS пользователя
     *
     * @param username Имя пользователя
     * @param domain Домен пользователя
     * @param deactivate переключатель
     * @param deactivationStopTime время окончания деактивации
     * @return NbiResponse
     * @see NbiResponse
     * @see DeactivateRadiusUserTemporarilyCommander
     */
    public NbiResponse DeactivateRadiusUserTemporarily(
            String username,
            String domain,
            Boolean deactivate,
            String deactivationStopTime) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.FLAG, deactivate);
        // The stop time is passed on as the caller's string, not parsed here.
        request.setParam(INbiRequest.NbiRequestKey.TIME, deactivationStopTime);

        // Same three-argument form of handle as DeactivateRadiusUser, with the name derived from
        // the commander class.
        return service.handle(DeactivateRadiusUserTemporarilyCommander.class
                .getSimpleName(),
                DeactivateRadiusUserTemporarilyCommander.class,
                request);
    }

    /**
     * Создать новый сертификат для RADIUS пользователя на определённый срок
     * версии 2
     *
     * @param username Имя пользователя
     * @param oldDomain Текущий домен пользователя
     * @param newDomain Новый домен пользователя
     * @param password Пароль для доступа к закрытому ключу
     * @param validityPeriod Срок действия сертификата
     * @return NbiResponse
     * @see GenerateUserTLSCertificateCommanderV2
     */
    public NbiResponse CreateUserTLSCertificateV2(
            String username,
            String oldDomain,
            String newDomain,
            String password,
            Integer validityPeriod) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        // The current domain goes under DOMAIN and the target under NEW_DOMAIN, the same pairing
        // as in EditRadiusUserDomain.
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, oldDomain);
        request.setParam(INbiRequest.NbiRequestKey.NEW_DOMAIN, newDomain);
        request.setParam(INbiRequest.NbiRequestKey.PASSWORD, password);
        // Version 2 sends only an Integer validity period under CERT_VALIDITY_PERIOD instead of a
        // full TlsCrtData, and it goes to GenerateUserTLSCertificateCommanderV2.
        request.setParam(INbiRequest.NbiRequestKey.CERT_VALIDITY_PERIOD, validityPeriod);

        return service.handle(GenerateUserTLSCertificateCommanderV2.class,
                request);
    }

    /**
     * Создать новый сертификат для RADIUS пользователя
     *
     * @param username Имя пользователя
     * @param oldDomain Текущий домен пользователя
     * @param newDomain Новый домен пользователя
     * @param password Пароль для доступа к закрытому ключу
     * @param tlsCrtData данные сертификата
     * @return NbiResponse
     * @see NbiResponse
     * @see GenerateUserTLSCertificateCommander
     */
    @Deprecated
    public NbiResponse CreateUserTLSCertificate(
            String username,
            String oldDomain,
            String newDomain,
            String password,
            TlsCrtData tlsCrtData) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, oldDomain);
        request.setParam(INbiRequest.NbiRequestKey.NEW_DOMAIN, newDomain);
        request.setParam(INbiRequest.NbiRequestKey.PASSWORD, password);
        request.setParam(INbiRequest.NbiRequestKey.TLS_CRT_DATA, tlsCrtData);

        return service.handle(GenerateUserTLSCertificateCommander.class,
                request);
    }

    /**
     * Запрос RADIUS пользователя
     *
     * @param username Имя пользователя
     * @param domain Домен пользователя
     * @return NbiCodeRadiusUserItemSingleResponse
     * @see NbiCodeRadiusUserItemSingleResponse
     * @see RetrieveRadiusUserCommander
     */
    public NbiCodeRadiusUserItemSingleResponse RetrieveRadiusUser(
            String username,
            String domain) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);

        return service.handle(RetrieveRadiusUserCommander.class, request);
    }

    /**
     * Запрос списка RADIUS пользователей версии 2
     *
     * @param username Имя пользователя
     * @param domain Домен пользователя
     * @param tariffCode код тарифа
     * @param attributeName Список запрашиваемых атрибутов
     * @param deactivated Флаг деактивации
     * @param count Количество записей на странице
     * @param page Номер страницы
     * @param orderBy Поле, по которому выполняется сортировка
     * @param orderType Тип сортировки
     * @param attrFilter Фильтр на атрибут; не применяется, если имя атрибута
     * не задано
     * @return NbiCodeRadiusUserItemResponse
     * @see NbiCodeRadiusUserItemResponse
     * @see RetrieveRadiusUserListCommander
     */
    public NbiCodeRadiusUserItemResponse RetrieveRadiusUserListV2(
            String username,
            String domain,
            String tariffCode,
            NbiAttr attrFilter,
            Boolean deactivated,
            Integer count,
            Integer page,
            String orderBy,
            String orderType,
            String... attributeName) {

        INbiRequest request = new NbiRequestImpl();
        // An empty or null username leaves USER_NAME unset, so "" and null both mean "any user".
        // Domain, tariff code and the other parameters below are passed on even when null or
        // empty.
        if (username != null && !username.isEmpty()) {
            request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        }
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.CODE, tariffCode);
        // An attribute filter whose name is empty is replaced by null, so the filter is not
        // applied, as the method's javadoc promises. A filter with a non-empty name is passed on
        // as given, whatever its value.
        if (attrFilter != null && Convert.isEmpty(attrFilter.getName())) {
            attrFilter = null;
        }
        request.setParam(INbiRequest.NbiRequestKey.ATTR_FILTER, attrFilter);
        // The deactivated filter uses the same FLAG key as DeactivateRadiusUser.
        request.setParam(INbiRequest.NbiRequestKey.FLAG, deactivated);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.PAGE, page);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_TYPE, orderType);
        // With no attribute names given, varargs yields an empty array rather than null.
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, attributeName);

        return service.handle(RetrieveRadiusUserListCommander.class, request);
    }

    /**
     * Получение краткой информации о RADIUS пользователях
     *
     * @param domain Домен
     * @param ssid SSID
     * @return NbiCodeRadiusUserItemResponse
     * @see NbiCodeRadiusUserItemResponse
     * @see RetrieveRadiusUserShortInfoListCommander
     */
    public NbiCodeRadiusUserItemResponse RetrieveRadiusUserShortInfoList(
            String domain,
            String ssid) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.SSID, ssid);

        // Only DOMAIN and SSID are set; no paging keys are sent for the short list.
        return service.handle(RetrieveRadiusUserShortInfoListCommander.class,
                request);
    }

    /**
     * Запрос списка RADIUS пользователей (свободный поиск)
     *
     * @param filter строка поиска пользователей
     * @param domain Домен
     * @param count Количество записей
     * @param startIndex Смещение данных
     * @param orderBy Поле, по которому выполняется сортировка
     * @param orderType Тип сортировки
     * @param categories категории поиска
     * @return NbiRadiusUsersFlatResponse
     * @see NbiRadiusUsersFlatResponse
     * @see RetrieveRadiusUsersFreeSearchCommander
     */
    public NbiRadiusUsersFlatResponse RetrieveRadiusUsersFreeSearch(
            String filter,
            String domain,
            Integer count,
            Integer startIndex,
            String orderBy,
            String orderType,
            String... categories) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.FLEX_FILTER, filter);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        // Free search pages by offset, with COUNT and START_INDEX, while the list methods page by
        // COUNT and PAGE. Neither value is checked here.
        request.setParam(INbiRequest.NbiRequestKey.START_INDEX, startIndex);
        request.setParam(INbiRequest.NbiRequestKey.USER_CATEGORY, categories);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_TYPE, orderType);

        return service.handle(RetrieveRadiusUsersFreeSearchCommander.class,
                request);
    }

    /**
     * Запрос списка RADIUS пользователей (поиск с фильтрацией по полям)
     *
     * @param domain Домен
     * @param count Количество записей
     * @param startIndex Смещение данных
     * @param orderBy Поле, по которому выполняется сортировка
     * @param orderType Тип сортировки
     * @param fieldFilters Фильтры, наложенные на атрибуты
     * @param categories категории поиска
     * @return NbiRadiusUsersFlatResponse
     * @see NbiRadiusUsersFlatResponse
     * @see RetrieveRadiusUsersFreeSearchCommander
     */
    public NbiRadiusUsersFlatResponse RetrieveRadiusUsersWithFieldFilters(
            String domain,
            Integer count,
            Integer startIndex,
            String orderBy,
            String orderType,
            NbiParameterArray fieldFilters,
            String... categories) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.START_INDEX, startIndex);
        request.setParam(INbiRequest.NbiRequestKey.USER_CATEGORY, categories);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_TYPE, orderType);
        // This method shares RetrieveRadiusUsersFreeSearchCommander with
        // RetrieveRadiusUsersFreeSearch. It sets no FLEX_FILTER and puts the field filters under
        // ATTR_LIST, which the free search never sets.
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, fieldFilters);

        return service.handle(RetrieveRadiusUsersFreeSearchCommander.class,
                request);
    }

    /**
     * Запрос счетчиков RADIUS пользователей
     *
     * @param domain Домен
     * @param categories Категории
     * @return NbiRadiusUsersStatCountersResponse
     * @see NbiRadiusUsersStatCountersResponse
     * @see RetrieveRadiusUsersStatCountersCommander
     */
    public NbiRadiusUsersStatCountersResponse RetrieveRadiusUsersStatCounters(
            String domain,
            String... categories
    ) {
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        // An empty categories array is still stored under USER_CATEGORY.
        request.setParam(INbiRequest.NbiRequestKey.USER_CATEGORY, categories);

        return service.handle(RetrieveRadiusUsersStatCountersCommander.class,
                request);
    }

    /**
     * Запрос списка RADIUS пользователей
     *
     * @param username Имя пользователя
     * @param domain Домен пользователя
     * @param tariffCode код тарифа
     * @param attributeName Список запрашиваемых атрибутов
     * @param deactivated Флаг деактивации
     * @param count Количество записей на странице
     * @param page Номер страницы
     * @param orderBy Поле, по которому выполняется сортировка
     * @param orderType Тип сортировки
     * @return NbiCodeRadiusUserItemResponse
     * @see NbiCodeRadiusUserItemResponse
     * @see RetrieveRadiusUserListCommander
     */
    public NbiCodeRadiusUserItemResponse RetrieveRadiusUserList(
            String username,
            String domain,
            String tariffCode,
            Boolean deactivated,
            Integer count,
            Integer page,
            String orderBy,
            String orderType,
            String... attributeName) {

        INbiRequest request = new NbiRequestImpl();
        if (username != null && !username.isEmpty()) {
            request.setParam(INbiRequest.NbiRequestKey.USER_NAME, username);
        }
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.CODE, tariffCode);
        request.setParam(INbiRequest.NbiRequestKey.FLAG, deactivated);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.PAGE, page);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_BY, orderBy);
        request.setParam(INbiRequest.NbiRequestKey.ORDER_TYPE, orderType);
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, attributeName);
        // Only this older list method sets SHOW_TARIFFS, and always to true.
        // RetrieveRadiusUserListV2 uses the same commander without it and adds ATTR_FILTER
        // instead, so the two versions can return differently shaped results.
        request.setParam(INbiRequest.NbiRequestKey.SHOW_TARIFFS, true);

        return service.handle(RetrieveRadiusUserListCommander.class, request);
    }

    /**
     * Запрос списка RADIUS пользователей с последним обновлением информации
     *
     * @param domain Домен пользователя
     * @param date Дата
     * @param count Количество записей на странице
     * @param page Номер страницы
     * @return NbiCodeLightRadiusUserResponse
     * @see NbiCodeLightRadiusUserResponse
     * @see RetrieveLastRadiusUserListCommander
     */
    public NbiCodeLightRadiusUserResponse RetrieveLastRadiusUserList(
            String domain,
            String date,
            Integer count,
            Integer page
    ) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        // The date shares the TIME key with the temporary deactivation stop time and is likewise
        // not parsed here.
        request.setParam(INbiRequest.NbiRequestKey.TIME, date);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.PAGE, page);

        return service
                .handle(RetrieveLastRadiusUserListCommander.class, request);
    }

    /**
     * Запрос списка последних обновленных RADIUS пользователей по категориям
     *
     * @param domain Домен пользователя
     * @param date Дата
     * @param count Количество записей на странице
     * @param page Номер страницы
     * @param category Категория RadiusUser
     * @param notcat негативный флаг на категорию
     * @return NbiCodeLightRadiusUserResponse - сокращенное состояние текущего
     * RADIUS пользователя
     */
    public NbiCodeLightRadiusUserResponse RetrieveLastRadiusUserListByCategory(
            String domain,
            String date,
            Integer count,
            Integer page,
            String category,
            Integer notcat
    ) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.TIME, date);
        request.setParam(INbiRequest.NbiRequestKey.COUNT, count);
        request.setParam(INbiRequest.NbiRequestKey.PAGE, page);
        request.setParam(INbiRequest.NbiRequestKey.CATEGORY, category);
        // The notcat flag is carried under the PRIORITY key; there is no separate key for it.
        request.setParam(INbiRequest.NbiRequestKey.PRIORITY, notcat);

        return service.handle(RetrieveLastRadiusUserListByCategoryCommander.class, request);
    }

    /**
     * Создание нового тарифа
     *
     * @param name Имя тарифа
     * @param code Код тарифа
     * @param domain Домен тарифа
     * @param descr Описание тарифа
     * @param attribute Набор упаковываемых в сервис значений атрибутов
     * @return NbiResponse
     * @see NbiResponse
     * @see CreateTariffCommander
     */
    public NbiResponse CreateTariff(
            String name,
            String code,
            String domain,
            String descr,
            NbiAttr... attribute) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, name);
        request.setParam(INbiRequest.NbiRequestKey.CODE, code);
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, domain);
        request.setParam(INbiRequest.NbiRequestKey.DESCR, descr);
        // The NbiAttr array is stored as given, without CommonUtils.parseRadiusAttr, unlike the
        // user create and edit methods.
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, attribute);

        return service.handle(CreateTariffCommander.class, request);
    }

    /**
     * Редактирование тарифа
     *
     * @param code Код тарифа
     * @param newName Новое имя тарифа
     * @param newCode Новый код тарифа
     * @param newDomain Новый домен тарифа
     * @param newDescr Новое описание тарифа
     * @param attribute Набор упаковываемых в сервис значений атрибутов
     * @return NbiResponse
     * @see NbiResponse
     * @see EditTariffCommander
     */
    public NbiResponse EditTariff(
            String code,
            String newName,
            String newCode,
            String newDomain,
            String newDescr,
            NbiAttr... attribute) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NEW_NAME, newName);
        // CODE selects the existing tariff; the replacement code goes under NEW_CODE. Keys are set
        // in a different order from the parameters, so match them by name, not position.
        request.setParam(INbiRequest.NbiRequestKey.CODE, code);
        request.setParam(INbiRequest.NbiRequestKey.NEW_DOMAIN, newDomain);
        request.setParam(INbiRequest.NbiRequestKey.NEW_DESCR, newDescr);
        request.setParam(INbiRequest.NbiRequestKey.NEW_CODE, newCode);
        // As in CreateTariff, the attribute array is passed without parsing.
        request.setParam(INbiRequest.NbiRequestKey.ATTR_LIST, attribute);

        return service.handle(EditTariffCommander.class, request);
    }

    /**
     * Удаление тарифа
     *
     * @param code код тарифа
     * @return NbiResponse
     * @see NbiResponse
     * @see RemoveTariffCommander
     */
    public NbiResponse RemoveTariff(String code) {

        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.CODE, code);

        return service.handle(RemoveTariffCommander.class, request);
    }

    /**
     * Получение списка атрибутов для тарифов.
     *
     * @return NbiCodeEntryDescrResponse
     * @see NbiCodeEntryDescrResponse
     * @see RetrieveTariffAttrListCommander
     */
    public NbiCodeEntryDescrResponse RetrieveTariffAttrList() {

        // No parameters are needed, so no request object is built.
        return service.handle(RetrieveTariffAttrListCommander.class, null);
    }

    /**
     * Получение списка атрибутов для тарифов (расширенная поддержка).
     *
     * @param locale Язык
     * @return NbiTariffAttrListResponse
     * @see NbiTariffAttrListResponse
     * @see RetrieveTariffFullAttrListCommander
     */
    public NbiTariffAttrListResponse RetrieveTariffFullAttrList(
            String locale) {

        INbiRequest request = new NbiRequestImpl();
        // The locale is passed as given; a null locale is stored the same way.
        request.setParam(INbiRequest.NbiRequestKey.LOCALE, locale);

        return service.handle(RetrieveTariffFullAttrListCommander.class, request);
    }
}
