/*
 * Base class for commanders that create, edit and delete domains in the RADIUS domain tree. It
 * validates domain request parameters such as name, users limit, domain type, time zone, hotel id,
 * region id and personal account. It also finds or removes references to a domain across every
 * storage that can point to one. Spring setter injection fills the storages, and they must be set
 * before any check or cleanup runs. doGeneralChecks chains the parameter validators and stops at
 * the first failure. searchDomainUsages and deleteDomainDependencies walk the same fixed list of
 * storages in the same order, skipping Mongo-backed storages that are disabled.
 */
package org.cyberix.radius.nbi.commander.domain;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.Domain;
import org.cyberix.radius.nbi.object.DomainProperty;
import org.cyberix.radius.nbi.object.DomainType;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.TreeElement;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.storage.DomainStorage;
import org.cyberix.radius.nbi.storage.CyberixStorage;
import org.cyberix.radius.nbi.storage.EmsTreeStorage;
import org.cyberix.radius.nbi.storage.EntityProfileStorage;
import org.cyberix.radius.nbi.storage.PortalStorage;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.cyberix.radius.nbi.storage.SSIDStorage;
import org.cyberix.radius.nbi.storage.ServiceStorageMySql;
import org.cyberix.radius.nbi.storage.TariffStorage;
import org.cyberix.radius.nbi.storage.TechnicalProfileStorage;
import org.cyberix.radius.nbi.storage.auth.AuthServiceStorage;
import org.cyberix.radius.nbi.storage.netconf.TemplateStorage;
import org.cyberix.radius.nbi.storage.pcrf.filters.FiltersStorage;
import org.cyberix.radius.nbi.storage.pcrf.HotspotAccessListsStorage;
import org.cyberix.radius.nbi.storage.pcrf.HotspotDefAccessListsStorage;
import org.cyberix.radius.nbi.storage.pcrf.MongoStorage;
import org.cyberix.radius.nbi.storage.pcrf.PcrfScriptsStorage;
import org.cyberix.radius.nbi.storage.pcrf.ShaperStorage;
import org.cyberix.radius.nbi.storage.pcrf.SubnetsStorage;
import org.cyberix.radius.nbi.storage.pcrf.apps.AppsMongoStorage;
import org.cyberix.radius.nbi.storage.sorm2.Sorm2LinksStorage;
import org.cyberix.radius.nbi.storage.sorm2.Sorm2ProfilesStorage;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.StringTools;
import org.cyberix.radius.nbi.tools.sso.Result;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * DomainCommander - работа с доменным деревом RADIUS.
 */
public abstract class DomainCommander<T extends IResponse> extends SimpleCommander<T> {

	/**
	 * Each of these storage fields also appears in getDomainAwareStorage, so each type must
	 * implement DomainAwareStorage. A new field is only included in usage searches and dependency
	 * deletion if it is also added to that array.
	 */
	private TariffStorage tariffStorage;
	private RadiusStorage radiusStorage;
	private SSIDStorage ssidStorage;
	private DomainStorage domainStorage;
	private EmsTreeStorage emsTreeStorage;
	private PcrfScriptsStorage pcrfScriptsStorage;
	private TechnicalProfileStorage technicalProfileStorage;
	private AuthServiceStorage authServiceStorage;
	private SubnetsStorage subnetsStorage;
	private FiltersStorage filtersStorage;
	private HotspotAccessListsStorage hotspotAccessListsStorage;
	private HotspotDefAccessListsStorage hotspotDefAccessListsStorage;
	private ShaperStorage shaperStorage;
	private AppsMongoStorage appsMongoStorage;
	private ServiceStorageMySql serviceStorageMySql;
	private PortalStorage portalStorage;
	private TemplateStorage templateStorage;
	private Sorm2LinksStorage sorm2LinksStorage;
	private Sorm2ProfilesStorage sorm2ProfilesStorage;
	private EntityProfileStorage entityProfileStorage;

	public EntityProfileStorage getEntityProfileStorage() {
		return entityProfileStorage;
	}

	@Autowired
	public void setEntityProfileStorage(EntityProfileStorage entityProfileStorage) {
		this.entityProfileStorage = entityProfileStorage;
	}

	public TariffStorage getTariffStorage() {
		return tariffStorage;
	}

	@Autowired
	public void setTariffStorage(TariffStorage tariffStorage) {
		this.tariffStorage = tariffStorage;
	}

	public RadiusStorage getRadiusStorage() {
		return radiusStorage;
	}

	@Autowired
	public void setRadiusStorage(RadiusStorage radiusStorage) {
		this.radiusStorage = radiusStorage;
	}

	public SubnetsStorage getSubnetsStorage() {
		return subnetsStorage;
	}

	/**
	 * The qualifier picks the bean registered under this name, for when several beans of the same
	 * type exist; the other qualified setters below work the same way.
	 */
	@Autowired
	@Qualifier("pcrfSubnetsStorage")
	public void setSubnetsStorage(SubnetsStorage subnetsStorage) {
		this.subnetsStorage = subnetsStorage;
	}

	public AppsMongoStorage getAppsMongoStorage() {
		return appsMongoStorage;
	}

	@Autowired
	@Qualifier("pcrfAppsStorage")
	public void setAppsMongoStorage(AppsMongoStorage appsMongoStorage) {
		this.appsMongoStorage = appsMongoStorage;
	}


	public ShaperStorage getShaperStorage() {
		return shaperStorage;
	}

	@Autowired
	@Qualifier("pcrfShapersStorage")
	public void setShaperStorage(ShaperStorage shaperStorage) {
		this.shaperStorage = shaperStorage;
	}

	public HotspotAccessListsStorage getHotspotAccessListsStorage() {
		return hotspotAccessListsStorage;
	}

	@Autowired
	@Qualifier("hotspotAccessListsStorage")
	public void setHotspotAccessListsStorage(HotspotAccessListsStorage hotspotAccessListsStorage) {
		this.hotspotAccessListsStorage = hotspotAccessListsStorage;
	}

	public HotspotDefAccessListsStorage getHotspotDefAccessListsStorage() {
		return hotspotDefAccessListsStorage;
	}

	@Autowired
	@Qualifier("hotspotDefAccessListsStorage")
	public void setHotspotDefAccessListsStorage(HotspotDefAccessListsStorage hotspotDefAccessListsStorage) {
		this.hotspotDefAccessListsStorage = hotspotDefAccessListsStorage;
	}

	public FiltersStorage getFiltersStorage() {
		return filtersStorage;
	}

	@Autowired
	@Qualifier("pcrfFiltersStorage")
	public void setFiltersStorage(FiltersStorage filtersStorage) {
		this.filtersStorage = filtersStorage;
	}

	public ServiceStorageMySql getServiceStorageMySql() {
		return serviceStorageMySql;
	}

	@Autowired
	public void setServiceStorageMySql(ServiceStorageMySql serviceStorageMySql) {
		this.serviceStorageMySql = serviceStorageMySql;
	}


	public SSIDStorage getSsidStorage() {
		return ssidStorage;
	}

	@Autowired
	public void setSsidStorage(SSIDStorage ssidStorage) {
		this.ssidStorage = ssidStorage;
	}

	public DomainStorage getDomainStorage() {
		return domainStorage;
	}

	@Autowired
	public void setDomainStorage(DomainStorage domainStorage) {
		this.domainStorage = domainStorage;
	}

	/**
	 * The declared return type is the wider CyberixStorage, so callers cannot use
	 * EmsTreeStorage-specific methods through this getter.
	 */
	public CyberixStorage getEmsTreeStorage() {
		return emsTreeStorage;
	}

	@Autowired
	public void setEmsTreeStorage(EmsTreeStorage emsTreeStorage) {
		this.emsTreeStorage = emsTreeStorage;
	}

	public PcrfScriptsStorage getPcrfScriptsStorage() {
		return pcrfScriptsStorage;
	}

	@Autowired
	public void setPcrfScriptsStorage(PcrfScriptsStorage pcrfScriptsStorage) {
		this.pcrfScriptsStorage = pcrfScriptsStorage;
	}


	public TechnicalProfileStorage getTechnicalProfileStorage() {
		return technicalProfileStorage;
	}

	@Autowired
	public void setTechnicalProfileStorage(TechnicalProfileStorage technicalProfileStorage) {
		this.technicalProfileStorage = technicalProfileStorage;
	}

	public AuthServiceStorage getAuthServiceStorage() {
		return authServiceStorage;
	}

	@Autowired
	public void setAuthServiceStorage(AuthServiceStorage authServiceStorage) {
		this.authServiceStorage = authServiceStorage;
	}

	/**
	 * portalStorage has no getter; this class uses it only through getDomainAwareStorage.
	 */
	@Autowired
	public void setPortalStorage(PortalStorage portalStorage) {
		this.portalStorage = portalStorage;
	}

	public TemplateStorage getTemplateStorage() {
		return templateStorage;
	}

	@Autowired
	public void setTemplateStorage(TemplateStorage templateStorage) {
		this.templateStorage = templateStorage;
	}

	public Sorm2LinksStorage getSorm2LinksStorage() {
		return sorm2LinksStorage;
	}

	@Autowired
	@Qualifier("sorm2Links")
	public void setSorm2LinksStorage(Sorm2LinksStorage sorm2LinksStorage) {
		this.sorm2LinksStorage = sorm2LinksStorage;
	}

	public Sorm2ProfilesStorage getSorm2ProfilesStorage() {
		return sorm2ProfilesStorage;
	}

	@Autowired
	@Qualifier("sorm2Profiles")
	public void setSorm2ProfilesStorage(Sorm2ProfilesStorage sorm2ProfilesStorage) {
		this.sorm2ProfilesStorage = sorm2ProfilesStorage;
	}

	/**
	 * Проверяет число пользователей в домене.
	 *
	 * @param params  - параметры запроса.
	 * @return - число пользователей в домене, ошибка при неверном вводе.
	 */
	protected ErrorCodeWith<Integer> getUsersLimitParam(Map<String, String> params) {
		// Returns one of three outcomes: an empty result when params is null or has no users_limit
		// key, the parsed value, or a localized INCORRECT_ATTR_VALUE error.
		String paramName = DomainProperty.users_limit.name();
		String usersLimitStr = params == null ? null : params.get(paramName);
		if (usersLimitStr != null) {
			// The fallback is -1, so any result below zero gives the same error, whether it comes
			// from the fallback or from a negative input. For example, "-5" is rejected, while "0"
			// is accepted as a limit of zero.
			int usersLimit = Convert.getInt(usersLimitStr, -1);
			if (usersLimit < 0) {
				return new ErrorCodeWith<>(NbiResponse.localized(ErrorCode.INCORRECT_ATTR_VALUE,
						paramName, usersLimitStr));
			}
			return new ErrorCodeWith<>(usersLimit);
		} else {
			return new ErrorCodeWith<>();
		}
	}

	protected List<Integer> getFilteredDomainProfileIds(Map<String, String> parameters) {
		// Splits profile_id on commas and trims each piece. Guava tryParse turns non-integers into
		// null, and those are dropped along with values of zero or less. For example, "3, x,-1,7"
		// gives [3, 7]. A missing key gives an empty list, but a null map throws
		// NullPointerException.
		return Optional.ofNullable(parameters.get(DomainProperty.profile_id.name()))
				.map(profileIds -> profileIds.split(","))
				.map(profileIdsArray -> Arrays.stream((profileIdsArray))
						.map(String::trim)
						.map(Ints::tryParse)
						.filter(Objects::nonNull)
						.filter(i -> i > 0)
						.collect(Collectors.toList())
				).orElse(Collections.emptyList());
	}

	/**
	 * Проверяет ограничение на количество пользователей, назначаемое родительскому домену.
	 *
	 * @param parentDomain - родительский домен.
	 * @param usersLimit   - число пользователей в текущем домене.
	 * @return ошибка при неверных параметрах.
	 */
	protected NbiResponse checkParentUsersLimit(Domain parentDomain, int usersLimit) throws CyberixException {
		// Reads the parent's users_limit with the flag set to true. Returns success when no value
		// comes back.
		String inheritedStr = domainStorage.getDomainParam(parentDomain,
				DomainProperty.users_limit.name(), true);
		if (inheritedStr != null) {
			// An unparsable stored value becomes 0, so any positive child limit then fails.
			// Example: with a parent limit of 100, a child limit of 150 is rejected and 100 is
			// accepted, because only a strictly larger child limit fails.
			int inherited = Convert.getInt(inheritedStr, 0);
			if (inherited < usersLimit) {
				return NbiResponse.localized(ErrorCode.DOMAIN_USERS_LIMIT_GREATER_THAN_PARENT, inherited);
			}
		}
		return new NbiResponse();
	}

	/**
	 * Проверяет использование домена профилем.
	 *
	 * @param domain - домен.
	 * @return ошибка со списком использований, если домен используется.
	 */
	protected NbiResponse checkDomainNotUsed(String domain) throws CyberixException {
		List<String> usages = searchDomainUsages(domain);
		if (!usages.isEmpty()) {
			// Reports every usage found, joined with ", ", in the order the storages are walked.
			return NbiResponse.localized(ErrorCode.DOMAIN_HAVE_LINK, domain, StringUtils.join(usages, ", "));
		} else {
			return new NbiResponse();
		}
	}

	/**
	 * Возвращает набор хранилищ,  которые могут быть привязаны к домену.
	 *
	 * @return массив хранилищ.
	 */
	private DomainAwareStorage[] getDomainAwareStorage() {
		// A new array is built on each call. Its order sets the order in which usages are
		// collected and dependencies are deleted.
		return new DomainAwareStorage[]{
				templateStorage, domainStorage, emsTreeStorage, radiusStorage, ssidStorage, portalStorage
				, tariffStorage, pcrfScriptsStorage, technicalProfileStorage, authServiceStorage,
				subnetsStorage, filtersStorage, hotspotAccessListsStorage, hotspotDefAccessListsStorage,
				shaperStorage, appsMongoStorage, serviceStorageMySql, sorm2LinksStorage, sorm2ProfilesStorage,
				entityProfileStorage
		};
	}

	/**
	 * Удаляет привязку домена к профилям.
	 *
	 * @param domain - домен.
	 */
	protected void deleteDomainDependencies(String domain) throws CyberixException {
		for (DomainAwareStorage service : getDomainAwareStorage()) {
			// Only Mongo-backed storages can be skipped, and only when isEnabled reports false;
			// every other storage is always processed. The time spent on each storage is logged.
			if (!(service instanceof MongoStorage) || ((MongoStorage) service).isEnabled()) {
				String className = service.getClass().getSimpleName();
				long start = System.currentTimeMillis();
				// Deletion runs one storage at a time with no rollback. If one storage throws, the
				// loop stops, and the storages earlier in the array have already removed their
				// records.
				service.deleteDomainDependencies(domain);
				long result = System.currentTimeMillis() - start;
				Log.l.info(className + " was deleting records during " + result + " ms.");
			}
		}
	}

	/**
	 * Проверяет использование домена профилем.
	 *
	 * @param domain - домен.
	 * @return список профилей приписанных к домену.
	 */
	protected List<String> searchDomainUsages(String domain) throws CyberixException {
		List<String> usages = new ArrayList<>();
		for (DomainAwareStorage service : getDomainAwareStorage()) {
			if (!(service instanceof MongoStorage) || ((MongoStorage) service).isEnabled()) {
				String className = service.getClass().getSimpleName();
				long start = System.currentTimeMillis();
				// Each storage returns its own list of usage descriptions; these are appended in
				// array order, so an empty result means no storage reported a usage.
				usages.addAll(service.isDomainNameUsed(domain));
				long result = System.currentTimeMillis() - start;
				Log.l.info("isDomainNameUsed for " + className + " was executed during " + result + " ms.");
			}
		}
		return usages;
	}

	/**
	 * Возвращает список поддоменов для домена.
	 *
	 * @param domain Домен
	 * @return список поддоменов домена.
	 */
	protected List<String> searchDomainSubdomains(String domain) throws CyberixException {
		List<String> usages = new ArrayList<>();
		Domain label;
		// An unknown domain raises an unchecked exception, not CyberixException.
		if ((label = domainStorage.checkDomain(domain)) == null) {
			throw new IllegalArgumentException("No such domain: " + domain);
		}
		// The tree is rooted at the resolved domain, which is not added to the result; only its
		// descendants are. For "corp" with child "a" and grandchild "b", the result is ["Domain
		// 'a.corp'", "Domain 'b.a.corp'"].
		TreeElement<Domain> tree = domainStorage.getDomainAsTree(label);
		for (TreeElement<Domain> d : tree.getLeafs()) {
			addSubDomains(d, usages, domain);
		}
		return usages;
	}

	/**
	 * Walks depth first in pre-order, prefixing each node's name to the path of its parent, so
	 * deeper domains get longer dotted names. It fills the passed list in place, and the returned
	 * list is that same object.
	 */
	private List<String> addSubDomains(TreeElement<Domain> domains, List<String> list, String fullPath) {
		String nameAndFullPath = domains.getElement().getName() + "." + fullPath;
		list.add("Domain '" + nameAndFullPath + "'");
		for (TreeElement<Domain> domain : domains.getLeafs()) {
			addSubDomains(domain, list, nameAndFullPath);
		}
		return list;
	}

	/**
	 * Выбирает из запроса доменное имя.
	 *
	 * @param request - запрос.
	 * @return доменное имя или ошибка.
	 */
	protected Result<String, NbiResponse> getNameResult(INbiRequest request) {
		// A valid name has 1 to 63 letters, digits, underscores or hyphens, must not start with
		// '-' or '_', and must not contain "__" or "--". For example, "my-dom" passes, while
		// "-dom" and "a__b" fail. A missing name also fails, and the error then shows the raw
		// parameter or "".
		if (request == null) {
			return new Result.Err<>(NbiResponse.localized(ErrorCode.SYSTEM_ERROR, "No request params!"));
		}
		return request.getStringParamResult(INbiRequest.NbiRequestKey.NAME)
				.filterValue(
						name -> name.isPresent() && name.get().matches("((?!-|_|.*(__|--).*)[a-zA-Z0-9_\\-]{1,63})"),
						() -> NbiResponse.localized(ErrorCode.INCORRECT_NAME, request.getStringParam(INbiRequest.NbiRequestKey.NAME, "")))
				.mapValue(Optional::get);
	}

	/**
	 * Applies the same name rule as getNameResult to NEW_NAME, but throws instead of returning an
	 * error result. A null request gives SystemErrorException. A bad or missing name gives
	 * INCORRECT_NEWNAME, with the message in the request's LOCALE parameter.
	 */
	protected String getNewName(INbiRequest request) throws CyberixException {
		if (request == null) {
			throw new SystemErrorException("No request params!");
		}

		String name = request.getStringParam(INbiRequest.NbiRequestKey.NEW_NAME);

		if ((name == null) || !name.matches("((?!-|_|.*(__|--).*)[a-zA-Z0-9_\\-]{1,63})")) {
			throw new CyberixException(ErrorCode.INCORRECT_NEWNAME,
					ErrorCode.INCORRECT_NEWNAME.getMsg((Locale) request.getParam(INbiRequest.NbiRequestKey.LOCALE), ""));
		}
		return name;
	}


	/**
	 * The length counts name, the separating dot and pLabel. For example, a 10-character name
	 * under a 225-character parent gives 236 characters and is rejected, while 234 characters in
	 * total are accepted.
	 */
	protected NbiResponse validate(String pLabel, String name, Locale locale) {
		StringBuilder label = new StringBuilder(name);
		label.append('.').append(pLabel);
		if (label.length() > 235) {
			return new NbiResponse(ErrorCode.INCORRECT_FULLDOMAIN_LENGTH,
					ErrorCode.INCORRECT_FULLDOMAIN_LENGTH.getMsg(locale, ""));
		}
		return new NbiResponse();
	}


	/**
	 * Валидация параметра "domain_type"
	 *
	 * @param params - Параметры запроса
	 * @return - ошибка в случае неверных данных, иначе успешный ответ
	 * @throws CyberixException Ошибка на уровне работы с бд
	 */
	protected NbiResponse checkDomainTypeParam(Map<String, String> params, String fullDomainName, String name) throws CyberixException {
		// Does nothing unless domain_type is present. It checks that the value is a known type and
		// that the root does not have a fixed type. It then checks that no resolved ancestor has a
		// different fixed type, and that, unless the new type is both, no descendant holds a
		// conflicting one.
		String paramName = DomainProperty.domain_type.name();
		//Смотрим параметр
		String domainTypeStr = params == null ? null : params.get(paramName);
		if (domainTypeStr != null) {
			//Проверим, что значение вообще допустимо
			if (!DomainType.toArrayStringList().contains(domainTypeStr)) {
				return NbiResponse.localized(ErrorCode.INCORRECT_ATTR_VALUE, paramName, domainTypeStr);
			}

			if (StringUtils.isBlank(fullDomainName) || StringUtils.isBlank(name))
				return NbiResponse.localized(ErrorCode.INCORRECT_DOMAIN, fullDomainName, name);

			// fullDomainName is split on dots and reversed so that index 0 is the root. For
			// example, "b.a.root" becomes [root, a, b].
			String[] subDomains = fullDomainName.split("\\.");
			ArrayUtils.reverse(subDomains);

			Domain label = null;

			//Проверяем домены вышестоящие
			Domain rootDomain = domainStorage.checkDomain(subDomains[0]);
			if (rootDomain == null)
				return NbiResponse.localized(ErrorCode.INCORRECT_DOMAIN, fullDomainName, name);
			String rootDomainType = rootDomain.getParam(paramName);

			//Локально назначить параметр "domain_type" у корневого домена нельзя, только наследовать.
			if (rootDomainType != null && !DomainType.both.name().equals(rootDomainType))
				return NbiResponse.localized(ErrorCode.DOMAIN_ROOT);

			//Проверим родительские домены
			//Проверим, что сверху по доменам нет домена у которого устанволен противоположный параметру добавляемого домена параметр.
			//Будем идти на каждой итерации вглубь дерева
			for (int i = 0; i < subDomains.length - 1; i++) {
				int parentId = label == null ? 0 : label.getId();
				label = domainStorage.checkDomainByParentID(subDomains[i], parentId);
				if (label == null) break;

				if (i == 0) continue;
				String parentDomainType = label.getParam(paramName);

				//В родительском домене не задан тип. Значит берется тип родительского домена выше по дереву.
				if (parentDomainType != null) {
					//Можно наследовать значение типа Both
					if (DomainType.both.name().equals(parentDomainType)) continue;

					//Домены должны быть одного типа
					if (!parentDomainType.equals(domainTypeStr)) {
						StringBuilder parentDomainName = new StringBuilder();
						//Составим имя домена, по которои идет конфликт
						for (int j = i; j >= 0; j--) {
							parentDomainName.append(subDomains[j]);
							if (j > 0) parentDomainName.append(".");
						}
						return NbiResponse.localized(ErrorCode.DOMAIN_AP_SERVICE, parentDomainName.toString(),
								parentDomainType, name + "." + fullDomainName, domainTypeStr);
					}
				}
			}

			//Проверим дочерние домены
			if (label != null) label = domainStorage.checkDomainByParentID(name, label.getId());

			//Правило: Нельзя указывать для домена значение, отличное от Both, если его дочерние домены имеют тип,
			//отличный от Both и от значения, которое мы хотим записать
			//Для ветки дочерних доменов дерево проверяется до листа
			if (label != null && !DomainType.both.name().equals(domainTypeStr)) {
				List<String> childPath = new ArrayList<>();
				TreeElement<Domain> domainTree = domainStorage.getDomainAsTree(label);
				Domain childDomainObj = getWrongDomainObj(domainTree, domainTypeStr, childPath);
				if (childDomainObj != null)
					return NbiResponse.localized(ErrorCode.DOMAIN_AP_SERVICE_CHILD, name + "." + fullDomainName,
							domainTypeStr, getChildPath(childPath) + fullDomainName, childDomainObj.getParam(DomainProperty.domain_type.name()));
			}
		}
		return new NbiResponse();
	}

	/**
	 * path holds names from the shallowest level to the deepest, and this reverses them with a
	 * trailing dot after each. For example, [c, d] gives "d.c.", which the caller puts in front of
	 * fullDomainName.
	 */
	private String getChildPath(List<String> path) {
		StringBuilder sb = new StringBuilder();
		for (int i = (path.size() - 1); i >= 0; i--) {
			sb.append(path.get(i)).append(".");
		}
		return sb.toString();
	}

	/**
	 * Searches depth first in post-order: a child's whole subtree is checked before the child
	 * itself. It returns the first domain whose non-empty domain_type is neither the requested
	 * type nor both, and null if there is none.
	 */
	private Domain getWrongDomainObj(TreeElement<Domain> domains, String domainType, List<String> path) {
		if (domains.getLeafs() != null) {
			for (TreeElement<Domain> child : domains.getLeafs()) {
				Domain chDomain = child.getElement();
				// Names are appended in visit order and removed once their branch holds no mismatch.
				if (chDomain != null) path.add(chDomain.getName());
				// When a mismatch is found, the return happens before any pop, so path keeps
				// exactly the names from the first child down to the mismatching domain.
				Domain result = getWrongDomainObj(child, domainType, path);
				if (result != null) {
					return result;
				}
				if (chDomain != null) {
					String value = chDomain.getParam(DomainProperty.domain_type.name());
					if (value != null && !value.isEmpty()) {
						if (!value.equals(domainType) && !DomainType.both.name().equals(value)) {
							return chDomain;
						}
					}
					// The name is popped only after the child and its subtree are found clean, so
					// path never keeps names from branches already searched.
					path.remove(path.size() - 1);
				}
			}
		}
		return null;
	}


	NbiResponse checkDomainTimeZone(Map<String, String> params)  {
		String paramName = DomainProperty.time_zone.name();
		String paramValue = params == null ? null : params.get(paramName);
		if (paramValue != null) {
			// Only exact, case-sensitive matches against the JDK TimeZone IDs are accepted. For
			// example, "Europe/Moscow" passes and "europe/moscow" fails. A missing parameter or a
			// null map passes.
			List<String> availableZoneIds = Arrays.asList(TimeZone.getAvailableIDs());
			boolean isCorrectTimeZone = availableZoneIds.stream()
					.anyMatch(e -> e.equals(paramValue));

			if (!isCorrectTimeZone) {
				return NbiResponse.localized(ErrorCode.INCORRECT_TIMEZONE_ID, paramValue);
			}
		}
		return new NbiResponse();
	}

	NbiResponse checkDomainHotelId(String paramValue, int edited ) throws CyberixException {
	    // пустое значение допускается, иначе требуется положительное число
		if (!StringUtils.isEmpty(paramValue) && !StringTools.isPositiveNumeric(paramValue)) {
			return NbiResponse.localized(ErrorCode.INCORRECT_VALUE_HOTEL_ID, paramValue);
		}
		// An empty value passes the format check, and the lookup below still runs with it.
		int existed =  domainStorage.getByHotelId(paramValue);
		// A hit counts as a duplicate only when it belongs to a different domain than edited. For
		// example, if domain 12 holds hotel id "500", editing domain 12 with "500" passes, while
		// domain 15 gets HOTEL_ID_ALREADY_EXISTS.
		if (existed > 0 && existed != edited) {
			// при редактировании домена можно оставить существующий id гостиницы
			return  NbiResponse.localized(ErrorCode.HOTEL_ID_ALREADY_EXISTS, paramValue);
		}
		return new NbiResponse();
	}


	/**
	 * Each key must match a DomainProperty constant name exactly, with case sensitivity. The first
	 * unknown key in the map's iteration order is reported, and a null map throws.
	 */
	protected NbiResponse validateParamNames(Map<String, String> params) {
		for(String key : params.keySet()) {
			if (!EnumUtils.isValidEnum(DomainProperty.class, key)) {
				return NbiResponse.localized(ErrorCode.UNKNOWN_PROFILE_PARAM, key);
			}
		}
		return new NbiResponse();
	}

	/**
	 * The type is resolved in order: the domain's own domain_type, then the value read through the
	 * storage with the flag true, then both when neither gives a DomainType.
	 */
	protected DomainType getDomainType(Domain domain) throws CyberixException {
		DomainType domainType = DomainType.getByName(
				domain.getParam(DomainProperty.domain_type.name()));
		if (domainType != null) {
			return domainType;
		}
		DomainType parentType = DomainType.getByName(
				domainStorage.getDomainParam(domain, DomainProperty.domain_type.name(), true));
		return parentType != null ? parentType : DomainType.both;
	}

	/**
	 * Returns null when every check passes, not a success response, so callers must test for null.
	 * Parameter names are checked first, so later checks only see known keys. Only the first
	 * failing check is reported.
	 */
	protected NbiResponse doGeneralChecks(Map<String, String> params, String fullName, String name) throws CyberixException {
		NbiResponse response = validateParamNames(params);
		if (response.getCode() != ErrorCode.SUCCESS.getCode()) {
			return response;
		}
		response = checkDomainTypeParam(params, fullName, name);
		if (response.getCode() != ErrorCode.SUCCESS.getCode()) {
			return response;
		}

		response = checkDomainTimeZone(params);
		if (response.getCode() != ErrorCode.SUCCESS.getCode()) {
			return response;
		}

		response = checkRegionId(params);
		if (response.getCode() != ErrorCode.SUCCESS.getCode()) {
			return response;
		}

		response = checkPersonalAccount(params);
		if (response.getCode() != ErrorCode.SUCCESS.getCode()) {
			return response;
		}

		return null;
	}

	/**
	 * An empty or missing region_id passes. Otherwise it must be one or two digits and not "0" or
	 * "00": "7" and "01" pass, while "100" and "a1" fail. params must not be null.
	 */
	protected NbiResponse checkRegionId(Map<String, String> params) {
		String attributeName = DomainProperty.region_id.name();
		String regionIdStr = params.get(attributeName);
		if (!StringUtils.isEmpty(regionIdStr) &&
				(!StringUtils.isNumeric(regionIdStr) ||
						regionIdStr.length() > 2 || regionIdStr.equals("0") || regionIdStr.equals("00"))) {
			return NbiResponse.localized(ErrorCode.INCORRECT_ATTR_VALUE, attributeName);
		}
		return new NbiResponse();
	}

	/**
	 * An empty or missing personal_account passes; otherwise it must be exactly 12 digits, as in
	 * "123456789012", so "12345" fails.
	 */
	private NbiResponse checkPersonalAccount(Map<String, String> params) {
		String attributeName = DomainProperty.personal_account.name();
		String  personalAccount = params.get(attributeName);

		if (!StringUtils.isEmpty(personalAccount) &&
				(!StringUtils.isNumeric(personalAccount) || personalAccount.length() != 12)) {
			return NbiResponse.localized(ErrorCode.INCORRECT_ATTR_VALUE, attributeName);
		}

		return new NbiResponse();
	}
}
