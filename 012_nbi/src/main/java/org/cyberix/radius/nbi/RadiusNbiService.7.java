package org.cyberix.radius.nbi;

import org.cyberix.radius.nbi.commander.domain.RetrieveDomainTypeCommander;
import org.cyberix.radius.nbi.commander.ems.ChangeEsrDomainCmd;
import org.cyberix.radius.nbi.commander.ems.CreateTreeObjectCommander;
import org.cyberix.radius.nbi.commander.ems.EditTreeObjectCommander;
import org.cyberix.radius.nbi.commander.ems.FindObjectIdsByParamCmd;
import org.cyberix.radius.nbi.commander.ems.GeocodeCmd;
import org.cyberix.radius.nbi.commander.ems.GetAddressesListByKladrCmd;
import org.cyberix.radius.nbi.commander.ems.GetDynamicTunnelsStationsByClientCmd;
import org.cyberix.radius.nbi.commander.ems.GetMacCellListCmd;
import org.cyberix.radius.nbi.commander.ems.RemoveTreeObjectByIdCmd;
import org.cyberix.radius.nbi.commander.entityProfile.CreateEntityProfileClassCmd;
import org.cyberix.radius.nbi.commander.entityProfile.CreateEntityProfileCmd;
import org.cyberix.radius.nbi.commander.entityProfile.CreateEntityProfileValuesCmd;
import org.cyberix.radius.nbi.commander.entityProfile.DeleteEntityProfileByIdCmd;
import org.cyberix.radius.nbi.commander.entityProfile.DeleteEntityProfileClassByIdCmd;
import org.cyberix.radius.nbi.commander.entityProfile.DeleteEntityProfileValuesCmd;
import org.cyberix.radius.nbi.commander.entityProfile.EditEntityProfileByIdCmd;
import org.cyberix.radius.nbi.commander.entityProfile.EditEntityProfileClassCmd;
import org.cyberix.radius.nbi.commander.entityProfile.EditEntityProfileValuesCmd;
import org.cyberix.radius.nbi.commander.entityProfile.GetEntityProfileByIdCmd;
import org.cyberix.radius.nbi.commander.entityProfile.GetEntityProfileClassByIdCmd;
import org.cyberix.radius.nbi.commander.entityProfile.GetEntityProfileClassesByProfileIdAndRelationTypeCmd;
import org.cyberix.radius.nbi.commander.entityProfile.GetEntityProfileClassesByProfileIdCmd;
import org.cyberix.radius.nbi.commander.entityProfile.GetEntityProfileListCmd;
import org.cyberix.radius.nbi.commander.entityProfile.GetEntityProfileValueByClassIdAndKeyCmd;
import org.cyberix.radius.nbi.commander.entityProfile.GetEntityProfileValuesByClassIdCmd;
import org.cyberix.radius.nbi.commander.entityProfile.SetEntityProfileValuesCmd;
import org.cyberix.radius.nbi.commander.ngw.SendEmailCommander;
import org.cyberix.radius.nbi.commander.pcrf.vrf.DeleteVrfCmd;
import org.cyberix.radius.nbi.commander.pcrf.vrf.GetVrfCmd;
import org.cyberix.radius.nbi.commander.pcrf.vrf.GetVrfListCmd;
import org.cyberix.radius.nbi.commander.pcrf.vrf.SetVrfCmd;
import org.cyberix.radius.nbi.commander.ssid.GetAsyncProcessStatusCommander;
import org.cyberix.radius.nbi.commander.sso.AddSsoUserCommander;
import org.cyberix.radius.nbi.commander.sso.DeleteSsoUserCommander;
import org.cyberix.radius.nbi.commander.sso.GetSsoUserByEmailCommander;
import org.cyberix.radius.nbi.commander.sso.GetSsoUserByNameCommander;
import org.cyberix.radius.nbi.commander.sso.GetSsoUserByParamCommander;
import org.cyberix.radius.nbi.commander.statistic.GetAPInfoByMacListCommander;
import org.cyberix.radius.nbi.commander.statistic.RetrieveDomainSsidTypeStatisticCmd;
import org.cyberix.radius.nbi.commander.statistic.RetrieveUserSessionsCmd;
import org.cyberix.radius.nbi.commander.sys.GetHostNameCommander;
import org.cyberix.radius.nbi.object.ems.xml.GeocodeResponse;
import org.cyberix.radius.nbi.object.ems.xml.kladr.GetAddressesListResponse;
import org.cyberix.radius.nbi.object.ngw.NgwResponse;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.response.AsyncProcessResponse;
import org.cyberix.radius.nbi.object.response.NbiCodeResponse;
import org.cyberix.radius.nbi.object.response.NbiIntegerArrayResponse;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.apListByMac.NbiApInfoByMacResponse;
import org.cyberix.radius.nbi.object.response.cell.NbiMacCellListResponse;
import org.cyberix.radius.nbi.object.response.domainTraffic.NbiDomainSsidTypeStatisticResponse;
import org.cyberix.radius.nbi.object.response.domains.ProfileValueArray;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileClassListResponse;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileClassResponse;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileListResponse;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileResponse;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileValue;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileValueListResponse;
import org.cyberix.radius.nbi.object.response.entityProfile.EntityProfileValueResponse;
import org.cyberix.radius.nbi.object.response.pcrf.urlFilters.NbiStringList;
import org.cyberix.radius.nbi.object.response.pcrf.vrf.NbiVrfListResponse;
import org.cyberix.radius.nbi.object.response.pcrf.vrf.NbiVrfResponse;
import org.cyberix.radius.nbi.object.response.sso.NbiSsoUsersResponse;
import org.cyberix.radius.nbi.object.response.tunnel.DynamicTunnelsStationsResponse;
import org.cyberix.radius.nbi.object.response.userSessions.NbiUserSessionsResponse;
import org.cyberix.radius.nbi.service.Northbound;

/**
 * Facade over Northbound: each method packs its arguments into a fresh request under NbiRequestKey
 * keys and hands it to the command class named in the call. The command reads the parameters by
 * key, so the key a value is stored under matters more than the argument name. The suppressed
 * warning covers the capitalized method names; renaming them changes the public method names
 * callers use.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("NM_METHOD_NAMING_CONVENTION")
public class RadiusNbiService {

  private final Northbound service;

  /* VRF */

  /**
   * Добавление VRF
   * @param vrf Имя VRF
   * @param params Список параметров
   * @return Идентификатор и статус выполнения операции
   */
  public NbiResponse AddVrf(String vrf, NbiParameterArray params) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.VRF, vrf);
    request.setParam(NbiRequestKey.ATTR_LIST, params);
    // Add and edit both go through SetVrfCmd and differ only by this flag: false here, true in
    // EditVrf. Flipping it turns an add into an edit.
    request.setParam(NbiRequestKey.ACTION, false);

    return service.handle(SetVrfCmd.class, request);
  }

  /**
   * Редактирование VRF
   * @param vrf Имя VRF
   * @param params Список параметров
   * @return Идентификатор и статус выполнения операции
   */
  public NbiResponse EditVrf(String vrf, NbiParameterArray params) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.VRF, vrf);
    request.setParam(NbiRequestKey.ATTR_LIST, params);
    // true marks an edit of an existing VRF; AddVrf sends the same keys with false.
    request.setParam(NbiRequestKey.ACTION, true);

    return service.handle(SetVrfCmd.class, request);
  }

  /**
   * Получение параметров VRF
   * @param vrf Имя VRF
   * @return Параметры VRF
   */
  public NbiVrfResponse GetVrf(String vrf) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.VRF, vrf);

    return service.handle(GetVrfCmd.class, request);
  }

  /**
   * Получение списка VRF
   * @return Имена VRF
   */
  public NbiVrfListResponse GetVrfList() {
    // No parameters are set, but a non-null empty request is still sent.
    INbiRequest request = new NbiRequestImpl();

    return service.handle(GetVrfListCmd.class, request);
  }

  /**
   * Удаление VRF
   * @param vrf Имя VRF
   * @return Идентификатор и статус выполнения операции
   */
  public NbiResponse DeleteVrf(String vrf) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.VRF, vrf);

    return service.handle(DeleteVrfCmd.class, request);
  }

  /* ТУННЕЛИ */

  /**
   * Получение списка станций динамических туннелей
   * @param client Идентификатор клиента
   * @return Запись, содержащая статус, сообщение и список станций динамических туннелей
   */
  public DynamicTunnelsStationsResponse GetDynamicTunnelsStationsByClient(int client) {
    INbiRequest request = new NbiRequestImpl();
    // The client id is stored under the generic ID key.
    request.setParam(NbiRequestKey.ID, client);

    return service.handle(GetDynamicTunnelsStationsByClientCmd.class, request);
  }

  /* ADDRESSES */

  /**
   * Получение координат по адресу
   * @param  parameters Список параметров. Должна присутствовать хотя бы одна пара: имя параметра - значение
   * Допустимые имена для параметров:
   * <ul>
   * <li>geocode — Полный адрес или часть адреса. Если прочие параметры опущены, то в качестве адреса будет использоваться значение этого параметра.</li>
   * <li>country — Наименование страны.</li>
   * <li>area — Наименование края, области или автономной республики РФ.</li>
   * <li>district — Наименование района края, области или автономной республики РФ.</li>
   * <li>locality — Наименование населенного пункта.</li>
   * <li>street — Наименование улицы.</li>
   * <li>house — Номер дома.</li>
   * </ul>
   *
   * @return Набор данных, содержащая статус и результат поиска по адресу
   */
  public GeocodeResponse Geocode(NbiParameterArray parameters) {
    INbiRequest request = new NbiRequestImpl();
    // The list is forwarded unchanged. This method does not check that at least one name/value
    // pair is present.
    request.setParam(NbiRequestKey.ATTR_LIST, parameters);

    return service.handle(GeocodeCmd.class, request);
  }

  /**
   * Получение списка адресов по коду КЛАДР
   * @param parameters Набор параметров, должны содержать пару ключ "ID" и значение - код КЛАДР
   * @return Набор данных, содержащая статус и результат поиска по адресу
   */
  public GetAddressesListResponse GetAddressesListByKladr(NbiParameterArray parameters) {
    INbiRequest request = new NbiRequestImpl();
    // The KLADR code is expected inside the list as an "ID" pair, not under NbiRequestKey.ID. The
    // list is forwarded unchanged under ATTR_LIST.
    request.setParam(NbiRequestKey.ATTR_LIST, parameters);

    return service.handle(GetAddressesListByKladrCmd.class, request);
  }

  /* NGW */

  /**
   * Отправить уведомление на Email
   * @param email E-mail адрес
   * @param subject Заголовок сообщения
   * @param message Текст сообщения
   */
  public NgwResponse SendEmailRequest(String email, String subject, String message) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.EMAIL, email);
    request.setParam(NbiRequestKey.SUBJECT, subject);
    // The message body is stored under the generic VALUE key; there is no dedicated message key.
    request.setParam(NbiRequestKey.VALUE, message);

    return service.handle(SendEmailCommander.class, request);
  }

  /* SSO */

  /**
   * Добавить нового пользователя системы в домене единого входа SSO
   * @param username имя пользователя
   * @param password пароль пользователя
   * @param email email пользователя
   * @param phone номер телефона пользователя
   * @param description описание пользователя
   */
  public NbiResponse AddSsoUser(String username, String password, String email, String phone, String description) {
    final INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.USER_NAME, username);
    request.setParam(NbiRequestKey.PASSWORD, password);
    request.setParam(NbiRequestKey.EMAIL, email);
    request.setParam(NbiRequestKey.PHONE, phone);
    request.setParam(NbiRequestKey.DESCRIPTION, description);

    return service.handle(AddSsoUserCommander.class, request);
  }

  /**
   * Удалить пользователя системы из домена единого входа SSO
   * @param username имя пользователя
   */
  public NbiResponse DeleteSsoUser(String username) {
    final INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.USER_NAME, username);

    return service.handle(DeleteSsoUserCommander.class, request);
  }

  /**
   * Получить пользователя  по имени
   * @param username имя пользователя
   */
  public NbiSsoUsersResponse GetSsoUserByName(String username) {
    final INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.USER_NAME, username);

    return service.handle(GetSsoUserByNameCommander.class, request);
  }

  /**
   * Получить пользователя по email
   * @param email email пользователя
   */
  public NbiSsoUsersResponse GetSsoUserByEmail(String email) {
    final INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.EMAIL, email);

    return service.handle(GetSsoUserByEmailCommander.class, request);
  }

  /**
   * Получить пользователей, содержащих в своем имени или описании переданную
   * подстроку
   * @param username имя пользователя или его часть
   */
  public NbiSsoUsersResponse GetSsoUserByParam(String username){
    final INbiRequest request = new NbiRequestImpl();
    // The search substring goes under USER_NAME, the same key GetSsoUserByName uses for an exact
    // name. Only the command class tells the two lookups apart.
    request.setParam(NbiRequestKey.USER_NAME, username);

    return service.handle(GetSsoUserByParamCommander.class, request);
  }

  /* SESSIONS */

  /**
   * Получение списка сессий в БД
   * @param username Имя пользователя
   * @param mac MAC-адрес
   * @param apDomain Домен ТД ограничивающий выборку
   * @param startTime Начальная дата и время для выборки сессий
   * @param endTime Конечная дата и время для выборки сессий
   * @param ssidType Тип SSID ограничивающий выборку, возможные значения: all, public, private
   * @param orderType Тип упорядочивания выборки, по возрастанию - ascending или по убыванию - descending
   * @param count Количество сессий в ответе
   * @return Количество ссессий
   */
  public NbiUserSessionsResponse RetrieveUserSessions(String username, String mac, String apDomain, String startTime, String endTime,
          String ssidType, String orderType, int count, int offset, boolean queryTotal) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.USER_NAME, username);
    request.setParam(NbiRequestKey.MAC, mac);
    request.setParam(NbiRequestKey.DOMAIN, apDomain);
    request.setParam(NbiRequestKey.TIME_START, startTime);
    request.setParam(NbiRequestKey.TIME_END, endTime);
    request.setParam(NbiRequestKey.SSID_TYPE, ssidType);
    request.setParam(NbiRequestKey.ORDER_TYPE, orderType);
    request.setParam(NbiRequestKey.COUNT, count);
    // Paging: count under COUNT and offset under START_INDEX. QUERY_TOTAL carries the flag that
    // asks for a total count.
    request.setParam(NbiRequestKey.START_INDEX, offset);
    request.setParam(NbiRequestKey.QUERY_TOTAL, queryTotal);

    return service.handle(RetrieveUserSessionsCmd.class, request);
  }

  /* CELL */

  /**
   * Получение списка  MAC-адресов и соответствующих ячеек
   *
   * @param count Количество записей в выборке
   * @param offset Смещение выборки
   * @return Набор данных, содержащая статус, список MAC-адресов, список соответствующих ячеек
   */
  public NbiMacCellListResponse GetMacCellList(int count, int offset) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.COUNT, count);
    // The offset is stored under START_INDEX, the same key RetrieveUserSessions and
    // GetEntityProfileList use for paging.
    request.setParam(NbiRequestKey.START_INDEX, offset);

    return service.handle(GetMacCellListCmd.class, request);
  }

  /* STATISTIC */

  /**
   * Получение списка статистики трафика по SSID (PUBLIC/PRIVATE) с привязкой
   * к домену и времени
   * @param apDomain Домен ТД ограничивающий выборку
   * @param startTime Начальная дата и время для выборки
   * @param endTime Конечная дата и время для выборки
   * @return Количество сессий и записи статистики трафика в формате SSID | SERVICE | LOGIN | UPLOAD | DOWNLOAD
   */
  public NbiDomainSsidTypeStatisticResponse RetrieveDomainSsidTypeStatistic(String apDomain, String startTime, String endTime) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.DOMAIN, apDomain);
    request.setParam(NbiRequestKey.TIME_START, startTime);
    request.setParam(NbiRequestKey.TIME_END, endTime);

    return service.handle(RetrieveDomainSsidTypeStatisticCmd.class, request);
  }

  /**
   * Изменение домена сессий по домену узла
   */
  public NbiResponse ChangeEsrDomain(String nodeDomain, String esrDomain) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.NODE_DOMAIN, nodeDomain);
    // The node domain and the ESR domain go under separate keys, NODE_DOMAIN and ESR_DOMAIN.
    request.setParam(NbiRequestKey.ESR_DOMAIN, esrDomain);

    return service.handle(ChangeEsrDomainCmd.class, request);
  }

  /** Получение имени узла */
  public NbiResponse GetHostName() {
    // Unlike every other method, this passes null instead of a request, so GetHostNameCommander
    // gets no parameters to read. GetVrfList, which also has no arguments, still sends an empty
    // request.
    return service.handle(GetHostNameCommander.class, null);
  }

  /* PROFILES */

  /**
   * Получение списка профилей
   */
  public EntityProfileListResponse GetEntityProfileList(int offset, int count) {
    INbiRequest request = new NbiRequestImpl();
    // The arguments arrive as (offset, count), the reverse of GetMacCellList's (count, offset),
    // but both store count under COUNT and offset under START_INDEX. Keep this in mind when
    // swapping arguments at call sites.
    request.setParam(NbiRequestKey.COUNT, count);
    request.setParam(NbiRequestKey.START_INDEX, offset);

    return service.handle(GetEntityProfileListCmd.class, request);
  }

  /**
   * Создание профиля по имени
   */
  public NbiCodeResponse CreateEntityProfile(String name, String descr) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.NAME, name);
    request.setParam(NbiRequestKey.DESCR, descr);

    return service.handle(CreateEntityProfileCmd.class, request);
  }

  /**
   * Редактирование профиля по Id
   */
  public NbiCodeResponse EditEntityProfileById(int id, String newName, String newDescr) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.ID, id);
    request.setParam(NbiRequestKey.NAME, newName);
    request.setParam(NbiRequestKey.DESCR, newDescr);

    return service.handle(EditEntityProfileByIdCmd.class, request);
  }

  /**
   * Удаление профиля по Id
   */
  public NbiCodeResponse DeleteEntityProfileById(int id) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.ID, id);

    return service.handle(DeleteEntityProfileByIdCmd.class, request);
  }

  /**
   * Получение профиля по Id
   */
  public EntityProfileResponse GetEntityProfileById(int id) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.ID, id);

    return service.handle(GetEntityProfileByIdCmd.class, request);
  }

  /* PROFILE CLASSES */

  /**
   * Создание класса профиля
   */
  public NbiCodeResponse CreateEntityProfileClass(int profileId, String name, String valueRegex, String relationType, String descr) {
    INbiRequest request = new NbiRequestImpl();
    // The owning profile's id goes under ID and the relation type under TYPE.
    // EditEntityProfileClass uses the same keys, but there ID is the class's own id.
    request.setParam(NbiRequestKey.ID, profileId);
    request.setParam(NbiRequestKey.NAME, name);
    request.setParam(NbiRequestKey.VALUE_REGEX, valueRegex);
    request.setParam(NbiRequestKey.TYPE, relationType);
    request.setParam(NbiRequestKey.DESCR, descr);

    return service.handle(CreateEntityProfileClassCmd.class, request);
  }

  /**
   * Получение списка классов профиля по Id профиля
   */
  public EntityProfileClassListResponse GetEntityProfileClassesByProfileId(int profileId) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.ID, profileId);

    return service.handle(GetEntityProfileClassesByProfileIdCmd.class, request);
  }

  /**
   * Получение списка классов профиля по Id профиля и типу связи
   */
  public EntityProfileClassListResponse GetEntityProfileClassesByProfileIdAndRelationType(int profileId, String relationType) {
    INbiRequest request = new NbiRequestImpl();
    // The relation type goes under TYPE, the same key the class create and edit methods use.
    request.setParam(NbiRequestKey.ID, profileId);
    request.setParam(NbiRequestKey.TYPE, relationType);

    return service.handle(GetEntityProfileClassesByProfileIdAndRelationTypeCmd.class, request);
  }

  /**
   * Получение класса профиля по Id класса
   */
  public EntityProfileClassResponse GetEntityProfileClassById(int id) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.ID, id);

    return service.handle(GetEntityProfileClassByIdCmd.class, request);
  }

  /**
   * Удаление класса профиля
   */
  public NbiCodeResponse DeleteEntityProfileClassById(int id) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.ID, id);

    return service.handle(DeleteEntityProfileClassByIdCmd.class, request);
  }

  /**
   * Редактирование класса профиля
   */
  public NbiCodeResponse EditEntityProfileClass(int id, String name, String valueRegex, String relationType, String descr) {
    INbiRequest request = new NbiRequestImpl();
    // ID here is the class id, not the profile id that CreateEntityProfileClass stores under the
    // same key.
    request.setParam(NbiRequestKey.ID, id);
    request.setParam(NbiRequestKey.NAME, name);
    request.setParam(NbiRequestKey.VALUE_REGEX, valueRegex);
    request.setParam(NbiRequestKey.TYPE, relationType);
    request.setParam(NbiRequestKey.DESCR, descr);

    return service.handle(EditEntityProfileClassCmd.class, request);
  }

  /* PROFILE VALUES */

  /**
   * Создание значений профиля
   */
  public NbiResponse CreateEntityProfileValues(EntityProfileValue... profileValues) {
    INbiRequest request = new NbiRequestImpl();
    // The varargs array is stored as is. A call with no arguments sends a zero-length array, not
    // null.
    request.setParam(NbiRequestKey.PROFILE_VALUE_LIST, profileValues);

    return service.handle(CreateEntityProfileValuesCmd.class, request);
  }

  /**
   * Удаление значений профиля по Id
   */
  public NbiCodeResponse DeleteEntityProfileValues(Integer... ids) {
    INbiRequest request = new NbiRequestImpl();
    // The whole Integer[] goes under ID, the key other methods use for a single int, so
    // DeleteEntityProfileValuesCmd receives an array under ID. A call with no arguments sends a
    // zero-length array.
    request.setParam(NbiRequestKey.ID, ids);

    return service.handle(DeleteEntityProfileValuesCmd.class, request);
  }

  /**
   * Редактирование значений профиля
   */
  public NbiCodeResponse EditEntityProfileValues(EntityProfileValue... profileValues) {
    INbiRequest request = new NbiRequestImpl();
    // The same PROFILE_VALUE_LIST key as CreateEntityProfileValues; only the command class
    // differs.
    request.setParam(NbiRequestKey.PROFILE_VALUE_LIST, profileValues);

    return service.handle(EditEntityProfileValuesCmd.class, request);
  }

  /**
   * Установка значений профиля
   */
  public NbiCodeResponse SetEntityProfileValues(String keyName, ProfileValueArray profileValues) {
    INbiRequest request = new NbiRequestImpl();
    // The key name goes under KEY_NAME and the values under PROFILE_PARAMS. These keys differ from
    // the PROFILE_VALUE_LIST used by the create and edit methods.
    request.setParam(NbiRequestKey.KEY_NAME, keyName);
    request.setParam(NbiRequestKey.PROFILE_PARAMS, profileValues);

    return service.handle(SetEntityProfileValuesCmd.class, request);
  }

  /**
   * Получение значений профиля по Id класса
   */
  public EntityProfileValueListResponse GetEntityProfileValuesByClassId(int classId) {
    INbiRequest request = new NbiRequestImpl();
    // The class id goes under ID.
    request.setParam(NbiRequestKey.ID, classId);

    return service.handle(GetEntityProfileValuesByClassIdCmd.class, request);
  }

  /**
   * Получение значений профиля по Id класса и ключу/имени
   */
  public EntityProfileValueResponse GetEntityProfileValueByClassIdAndKey(int classId, String keyName) {
    INbiRequest request = new NbiRequestImpl();
    request.setParam(NbiRequestKey.ID, classId);
    // The key name goes under NAME, while SetEntityProfileValues puts its key name under KEY_NAME.
    // The two commands read different keys for the same idea.
    request.setParam(NbiRequestKey.NAME, keyName);

    return service.handle(GetEntityProfileValueByClassIdAndKeyCmd.class, request);
  }

  /* DOMAIN TYPE */

  /**
   * Получение типа домена по его имени
   * @param domain имя домена
   * @return тип домена
   */
  public NbiCodeResponse RetrieveDomainType(String domain) {
    INbiRequest request = new NbiRequestImpl();
    // The domain name goes under DOMAIN, the same key the session and statistic queries use for
    // the access point domain.
    request.setParam(NbiRequestKey.DOMAIN, domain);

    return service.handle(RetrieveDomainTypeCommander.class, request);
  }

  /* AP */

  /**
   * Получение информации из БД по точкам доступа
   * @param macs MAC-адреса для которых выбираются данные из БД
   * @return Запись, содержащая статус операции и поля данных для каждой ТД в массиве
   */
  public NbiApInfoByMacResponse GetAPInfoByMacList(NbiStringList macs) {
    INbiRequest request = new NbiRequestImpl();
    // The MAC list is passed whole under MAC_LIST.
    request.setParam(NbiRequestKey.MAC_LIST, macs);

    return service.handle(GetAPInfoByMacListCommander.class, request);
  }

  /* Async Process */

  /**
   * Получить статус асинхронной операции
   *
   * @param processId идентификатор процесса
   *
   * @return результат проверки статуса
   */
  public AsyncProcessResponse GetAsyncProcessStatus(int processId) {
    final INbiRequest request = new NbiRequestImpl();
    // The process id has its own PROCESS_ID key, not the generic ID.
    request.setParam(NbiRequestKey.PROCESS_ID, processId);

    return service.handle(GetAsyncProcessStatusCommander.class, request);
  }

  /* EMS Tree*/

  /**
   * Поиск объектов по значению параметров
   *
   * @param parameter параметры для поиска
   *
   * @return массив с найденными объектами
   */
  public NbiIntegerArrayResponse FindObjectsIdsByParam(NbiParameter parameter) {
    final INbiRequest request = new NbiRequestImpl();
    // A single parameter goes under ATTR, not ATTR_LIST as in the list-based methods.
    request.setParam(NbiRequestKey.ATTR, parameter);

    return service.handle(FindObjectIdsByParamCmd.class, request);
  }

  /**
   * Удаление объекта
   *
   * @param id идентификатор дерева
   *
   * @return идентификатор объекта и статус выполнения
   */
  public NbiResponse RemoveTreeObjectById(Integer id) {
    final INbiRequest request = new NbiRequestImpl();
    // The Integer id is stored as given, with no unboxing or check here.
    request.setParam(NbiRequestKey.ID, id);

    return service.handle(RemoveTreeObjectByIdCmd.class, request);
  }

  /**
   * Создание объекта по новым параметрам
   *
   * @param pid идентификатор родительского дерева
   * @param type тип объекта
   * @param subtype подтип объекта
   * @param name имя создаваемого объекта
   * @param ip IP адрес (не обязательный, может быть null)
   * @param nodeDomain домен узла (не обязательный, может быть null)
   *
   * @return идентификатор объекта и статус выполнения
   */
  public NbiCodeResponse CreateTreeObject(Integer pid, String type, String subtype, String name, String ip, String nodeDomain) {
    final INbiRequest request = new NbiRequestImpl();
    // The parent id goes under PARENT, not ID.
    request.setParam(NbiRequestKey.PARENT, pid);
    request.setParam(NbiRequestKey.TYPE, type);
    request.setParam(NbiRequestKey.SUBTYPE, subtype);
    request.setParam(NbiRequestKey.NAME, name);
    // ip and nodeDomain are set even when null, as the javadoc allows. This method does no check
    // of its own.
    request.setParam(NbiRequestKey.IP, ip);
    request.setParam(NbiRequestKey.NODE_DOMAIN, nodeDomain);

    return service.handle(CreateTreeObjectCommander.class, request);
  }

  /**
   * Изменение объекта
   *
   * @param id идентификатор дерева
   * @param params новые параметры
   *
   * @return идентификатор объекта и статус выполнения
   */
  public NbiResponse EditTreeObject(Integer id, NbiParameterArray params) {
    final INbiRequest request = new NbiRequestImpl();
    // The id and the new parameter list go under ID and ATTR_LIST, the same keys the VRF methods
    // use for their lists.
    request.setParam(NbiRequestKey.ID, id);
    request.setParam(NbiRequestKey.ATTR_LIST, params);

    return service.handle(EditTreeObjectCommander.class, request);
  }
}
