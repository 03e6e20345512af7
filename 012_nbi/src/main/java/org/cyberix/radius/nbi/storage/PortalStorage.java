/*
 * Keeps the portal database's DAOs and the links from portals to SSIDs, PCRF and access lists in
 * step when a domain goes away. setPortalDatabase fills every DAO field from one PortalDatabase,
 * and the other methods read them later. deleteDomainDependencies points each SSID of a
 * non-default portal in the domain at the "default" portal, asks PCRF to reread that SSID, and
 * then deletes the portal. isDomainNameUsed builds the matching human-readable list without
 * changing anything. The other methods clear access-list links that name a domain, insert a bare
 * portal row, and drop tariff links.
 */
package org.cyberix.radius.nbi.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AccessListProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.MessagesDao;
import org.cyberix.portal.database.dao.PortalResourcesDao;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.database.dao.ResourceLinksDao;
import org.cyberix.portal.database.dao.ResourcesDao;
import org.cyberix.portal.database.dao.TariffLinksDao;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.commander.ssid.EditSsidCommander;
import org.cyberix.radius.nbi.commander.ssid.SsidRepairer;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.StringPair;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.response.NbiSsid;
import org.cyberix.radius.nbi.object.ssid.SSIDAttr;
import org.cyberix.radius.nbi.service.Northbound;
import org.cyberix.radius.nbi.service.pcrf.PcrfApi;
import org.cyberix.radius.nbi.service.portal.PortalConfigManager;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.cyberix.softwlc.pcrf.client.errors.PcrfReplyValidator;
import org.cyberix.softwlc.pcrf.client.model.Reply;
import org.json.JSONObject;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Предоставляет методы для работы с порталами и ай-ди порталов.
 */
@Component
@Lazy
public class PortalStorage extends CyberixStorage implements DomainAwareStorage {

	/** Методы для работы с именами свойств. */
	private PropertiesDao propertyCrud;

	/** Методы для работы с самими порталами. */
	private PortalsDao portalCrud;

	/** Методы для работы с сообщениями. */
	private MessagesDao messageCrud;

	/** Методы для работы с ресурсами. */
	private ResourcesDao resourceCrud;

	/** Методы для привязки переводов к порталу. */
	private PortalResourcesDao portalResourceCrud;

	/** Методы для привязки переводов к ресурсам. */
	private ResourceLinksDao resourceLinkCrud;

	/**
	 * Injected through setPortalConfigManager under the "portalConfigManager" qualifier, not by
	 * field injection.
	 */
	private PortalConfigManager portalConfigManager;
	/**
	 * Set in setPortalDatabase like the other DAO fields; only deleteTariffLinks uses it.
	 */
	private TariffLinksDao tariffLinksCrud;

	/**
	 * Source of the SSIDs bound to a portal, queried as SUPERUSER here.
	 */
	@Autowired
	private SSIDStorage ssidStorage;

	@Autowired
	private PcrfApi pcrfApi;

	@Autowired
	private SsidRepairer repairer;

	/** The portal database, for what its DAOs do not offer. */
	@Autowired
	@Qualifier("portalPool")
	private ConnectionPool portalPool;

	public PortalConfigManager getPortalConfigManager() {
		return portalConfigManager;
	}

	@Autowired
	@Qualifier("portalConfigManager")
	public void setPortalConfigManager(PortalConfigManager portalConfigManager) {
		this.portalConfigManager = portalConfigManager;
	}

	/**
	 * All DAO fields stay null until Spring calls this setter, so no method that uses a DAO works
	 * before injection.
	 */
	@Autowired
	public void setPortalDatabase(PortalDatabase database) {
		portalCrud = database.getPortals();
		propertyCrud = database.getProperties();
		messageCrud = database.getMessages();
		resourceCrud = database.getResources();
		portalResourceCrud = database.getPortalResources();
		resourceLinkCrud = database.getResourceLinks();
		tariffLinksCrud = database.getTariffLinks();
	}

	/**
	 * Exposes the DAO instances held in the fields, so callers use the same objects this class
	 * does.
	 */
	public PortalsDao getPortalCrud() {
		return portalCrud;
	}

	public PropertiesDao getPropertyCrud() {
		return propertyCrud;
	}

	public MessagesDao getMessageCrud() {
		return messageCrud;
	}

	public ResourcesDao getResourceCrud() {
		return resourceCrud;
	}

	public PortalResourcesDao getPortalResourceCrud() {
		return portalResourceCrud;
	}

	public ResourceLinksDao getResourceLinkCrud() {
		return resourceLinkCrud;
	}

	@Override
	public void deleteDomainDependencies(String domain) throws CyberixException {
		// Only portals visible in the domain's access scope are handled, which is the same set
		// that isDomainNameUsed reports.
		List<Portal> portals = portalCrud.getAll(AccessScope.fromDomainString(domain));
		for (Portal portal : portals) {
			// The "default" portal is never deleted, because every affected SSID is pointed at it.
			if ("default".equals(portal.getName())) {
				continue;
			}

			// SUPERUSER is passed so the lookup is not narrowed by the rights of the current
			// caller.
			List<NbiSsid> ssidList = ssidStorage.getAllSsidByPortalName(UserDetails.SUPERUSER, portal.getName());
			for (NbiSsid ssid : ssidList) {
				INbiRequest request = new NbiRequestImpl();
				request.setParam(NbiRequestKey.NAME, ssid.getName());
				request.setParam(NbiRequestKey.DOMAIN, ssid.getDomain());
				request.setParam(NbiRequestKey.DESCR, ssid.getDescr());

				// выставляем дефолтный web portal для данного SSID
				Map<NbiRequestKey, String> attrParams = new HashMap<>();
				attrParams.put(NbiRequestKey.NAME, SSIDAttr.CP_Web_Portal.name());
				attrParams.put(NbiRequestKey.VALUE, "default");
				request.setParam(NbiRequestKey.ATTR_LIST, Collections.singletonList(attrParams));

				// запускаем синхронный вызов команды и проверяем ее результат
				checkResponse(Northbound.getInstance().handle(EditSsidCommander.class, request, true));

				// заставляем PCRF перечитать даные о SSID
				if (pcrfApi.getShaperApi() != null) {
					// A PCRF failure is only logged, so the SSID edit stands and the portal is
					// still deleted.
					try {
						Reply reply = pcrfApi.getShaperApi().notifySsidChanged(ssid.getName(), ssid.getDomain(), null);
						PcrfReplyValidator.validate(reply, RequestInfo.getCurrent().getLocale());
					} catch (Exception e) {

						String cmd = String.format("notifySsidChanged(%s, %s)", ssid.getName(), ssid.getDomain());
						Log.http.error(ErrorCode.PCRF_API_ERROR.getMsg(RequestInfo.getCurrent().getLocale(), cmd, e.getMessage()), e);
					}

				}

			}
			// The delete runs after the loop, once every SSID has been moved off this portal.
			portalCrud.delete(portal.getId());
		}
	}

	@Override
	public List<String> isDomainNameUsed(String domain) throws CyberixException {
		List<Portal> portals = portalCrud.getAll(AccessScope.fromDomainString(domain));
		List<String> result = new ArrayList<>();
		for (Portal p : portals) {
			if ("default".equals(p.getName())) {
				continue;
			}
			for (StringPair ssid : getSsidByWebPortal(p.getName()).stream().collect(Collectors.toList())) {
				// The second value of the pair is the SSID's subdomain. Any value that ends with
				// the domain string is skipped. For example, with domain "a.b", the value "x.a.b"
				// ends with "a.b" and adds no reset line.
				if (ssid.getParamTwo().endsWith(domain)) {
					continue;
				}
				result.add(
					new StringBuilder().append("Portal for the SSID '").append(ssid.getParamOne()).append("' will be reset from '").append(p.getName())
					.append("' to  '").append("default").append("'").toString());
			}
			// Each non-default portal adds one line of its own, even if no SSID uses it.
			result.add("Portal '" + p.getName() + "'");
		}
		return result;
	}

	/**
	 * Возвращает список пар SSID-поддомен которые ссылаются на веб-портал.
	 *
	 * @param name имя веб-портала.
	 * @return список пар SSID-поддомен.
	 * @throws CyberixException ошибка БД.
	 */
	private List<StringPair> getSsidByWebPortal(String name) throws CyberixException {
		// NO_CPI_WITH_WEB_PORTAL means no SSID uses the portal, so it becomes an empty list. Any
		// other error is rethrown to the caller.
		try {
			return ssidStorage.getSsidByWebPortal(UserDetails.SUPERUSER, name);
		} catch (CyberixException ex) {
			if (ex.getCode() == ErrorCode.NO_CPI_WITH_WEB_PORTAL) {
				return new ArrayList<>();
			} else {
				throw ex;
			}
		}
	}

	/**
	 * Scans every portal under the ROOT scope, not only the domain's own, because a portal in any
	 * domain can reference a MAC list of this domain. Only an exact match on the "domain" field
	 * clears the link.
	 */
	public void deleteHotspotAccessListLinks(String domain) throws CyberixException {
		PortalsDao portalCrud = getPortalCrud();
		PropertiesDao propertyCrud = getPropertyCrud();

		List<Portal> allPortals = portalCrud.getAll(AccessScope.ROOT);
		for (Portal portal : allPortals) {
			Values properties = propertyCrud.getProperties(Module.ACCESS_LIST, portal.getId());
			JSONObject listJson = (JSONObject) properties.get(AccessListProperties.MAC_LIST_PARAMS);
			// Skips portals with no list JSON or a JSON-null "domain"; without this guard
			// getString would throw on them.
			if (listJson != null && !listJson.isNull("domain")) {
				String listDomain = listJson.getString("domain");
				if (listDomain.equals(domain)) {
					Values.Mutable propertiesMut = properties.toMutable();
					// Writes an empty JSONObject rather than removing the key, so the property
					// stays present but names no list.
					propertiesMut.set(AccessListProperties.MAC_LIST_PARAMS, new JSONObject());
					propertyCrud.setProperties(propertiesMut, portal.getId());
				}
			}
		}
	}

	/**
	 * Works like deleteHotspotAccessListLinks, except that it checks DEF_LIST_PARAMS instead of
	 * MAC_LIST_PARAMS.
	 */
	public void deleteHotspotDefAccessListLinks(String domain) throws CyberixException {
		PortalsDao portalCrud = getPortalCrud();
		PropertiesDao propertyCrud = getPropertyCrud();

		List<Portal> allPortals = portalCrud.getAll(AccessScope.ROOT);
		for (Portal portal : allPortals) {
			Values properties = propertyCrud.getProperties(Module.ACCESS_LIST, portal.getId());
			JSONObject listJson = (JSONObject) properties.get(AccessListProperties.DEF_LIST_PARAMS);
			if (listJson != null && !listJson.isNull("domain")) {
				String listDomain = listJson.getString("domain");
				if (listDomain.equals(domain)) {
					Values.Mutable propertiesMut = properties.toMutable();
					propertiesMut.set(AccessListProperties.DEF_LIST_PARAMS, new JSONObject());
					propertyCrud.setProperties(propertiesMut, portal.getId());
				}
			}
		}
	}

	/**
	 * Creates a portal with no settings of its own in the domain's scope and returns it; the portal
	 * DAOs read and delete portals only.
	 */
	public Portal createPortal(String name, String domain) throws CyberixException {
		// Inserts directly through portalPool's data source, since the DAOs offer no insert. The
		// scope column takes the raw domain string.
		new JdbcTemplate(portalPool.getDataSource()).update("INSERT INTO portals (name, scope) VALUES (?, ?)", name, domain);
		// Reads the row back by name to return a Portal with its stored id and fields.
		return portalCrud.findByName(name);
	}

	/**
	 * Package-private. It removes the portal tariff links for all of the given tariff codes in one
	 * DAO call.
	 */
	void deleteTariffLinks(List<String> tariffCodeList) throws CyberixException {
		tariffLinksCrud.removeLinksByTariffCode(tariffCodeList);
	}
}
