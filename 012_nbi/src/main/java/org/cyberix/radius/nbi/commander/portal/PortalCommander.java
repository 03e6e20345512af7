/*
 * Shared base for portal commands: it holds the injected SSID and portal storages and offers
 * helpers that subclasses call from their request handling. These helpers read and validate the
 * portal name, load a portal with an optional domain-rights check, turn the request's attribute
 * array into a list, refuse to go on while SSIDs still reference a portal, and check whether an
 * access list is already set on any portal. The storages arrive through setter injection, so any
 * helper that uses them works only after both setters have run.
 */
package org.cyberix.radius.nbi.commander.portal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AccessListProperties;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.StringPair;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.storage.PortalStorage;
import org.cyberix.radius.nbi.storage.SSIDStorage;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class PortalCommander<T extends IResponse> extends SimpleCommander<T> {

    /**
     * Used only by checkLinkWithSSID, which is the one place that reads SSID data.
     */
    private SSIDStorage ssidStorage;
    private PortalStorage portalStorage;
    
    @Autowired
    public void setSsidStorage(SSIDStorage ssidStorage) {
        this.ssidStorage = ssidStorage;
    }

    /**
     * Package-private so that commanders in this package can reach the portal and property DAOs
     * through the same storage.
     */
    PortalStorage getPortalStorage() {
        return portalStorage;
    }

    @Autowired
    public void setPortalStorage(PortalStorage portalStorage) {
        this.portalStorage = portalStorage;
    }

    /**
     * Linear scan that removes the first parameter whose name matches and returns it, or returns
     * null when none matches. Removal goes through the iterator so the loop does not break while
     * the list changes. The caller's list is changed, so it must be modifiable, such as the list
     * from getRequestParams, and name must not be null because it is the receiver of equals.
     */
    NbiParameter getAndRemove(List<NbiParameter> parameterList, String name) {
        Iterator<NbiParameter> iterator = parameterList.iterator();
        while (iterator.hasNext()) {
            NbiParameter next = iterator.next();
            if (name.equals(next.getName())) {
                iterator.remove();
                return next;
            }
        }
        return null;
    }

    /**
     * Looks up SSIDs as SUPERUSER, so it sees links from every domain and not only the caller's.
     * When any are found it fails with their names joined by commas, for example "lobby,cafe".
     */
    void checkLinkWithSSID(String portalName) throws CyberixException {
        try {
            List<StringPair> ssidList = ssidStorage.getSsidByWebPortal(UserDetails.SUPERUSER, portalName);
            if (!ssidList.isEmpty()) {
                StringBuilder ssidBuilder = new StringBuilder();
                for (StringPair nameDomain : ssidList) {
                    if (ssidBuilder.length() > 0) {
                        ssidBuilder.append(",");
                    }
                    ssidBuilder.append(nameDomain.getParamOne());
                }
                // This exception is thrown inside the try, so it reaches the catch below and is
                // rethrown there unless its code is NO_CPI_WITH_WEB_PORTAL.
                throw CyberixException.localized(ErrorCode.PORTAL_LINKED_WITH_SSID, ssidBuilder);
            }
        } catch (CyberixException  ex){
            // The storage reports "no SSID uses this portal" through this error code, so it means
            // the check passed and the method returns normally.
            if(ex.getCode() == ErrorCode.NO_CPI_WITH_WEB_PORTAL){
                return;
            }
            throw ex;
        }

    }

    /**
     * Copies the ATTR_LIST array into a new ArrayList so that callers can then use getAndRemove on
     * it. A missing or empty array fails only when mandatory is true; otherwise an empty list
     * comes back.
     */
    List<NbiParameter> getRequestParams(INbiRequest request, boolean mandatory) throws CyberixException {
        // The cast expects ATTR_LIST to hold an NbiParameter array; any other type ends in a
        // ClassCastException.
        NbiParameter[] parameters = (NbiParameter[]) request.getParam(INbiRequest.NbiRequestKey.ATTR_LIST);
        if (parameters == null || parameters.length == 0) {
            if (mandatory) {
                throw CyberixException.localized(ErrorCode.NO_PORTAL_PARAMS_IN_UPDATE_REQUEST);
            }
            return new ArrayList<>();
        }
        List<NbiParameter> result = new ArrayList<>();
        for (NbiParameter parameter : parameters) {
            if (parameter.getName() == null) {
                throw CyberixException.localized(ErrorCode.INCORRECT_PORTAL_PARAMETER_NAME_IN_REQUEST, parameter.getName());
            }
            result.add(parameter);
        }
        return result;
    }

    String getPortalName(INbiRequest request) throws CyberixException {
        String portalName = request.getStringParam(INbiRequest.NbiRequestKey.PORTAL);
        Log.l.debug("CreateVirtualPortal: portalName = '%s'", portalName);
        // Allows 1 to 32 characters drawn from ASCII letters, digits, space, underscore, hyphen,
        // dot and exclamation mark. For example "Guest WiFi-1" passes, while a 33-character name
        // or "café" fails with INCORRECT_PORTAL_NAME.
        if (portalName == null || portalName.isEmpty() || !portalName.matches("^[ a-zA-Z0-9_\\-\\.!]{1,32}$")) {
            throw CyberixException.localized(ErrorCode.INCORRECT_PORTAL_NAME);
        }
        return portalName;
    }

    /**
     * Checks the name first, then looks up the portal by exact name. When checkDomain is true, the
     * portal's scope is turned into a domain string and tested against role with
     * DomainUtils.containsExistSubDomain, and a failed test becomes NO_RIGHTS_ON_PORTAL.
     */
    Portal getPortal(INbiRequest request, boolean checkDomain, UserDetails role) throws CyberixException {
        PortalsDao portalCrud = this.portalStorage.getPortalCrud();
        String portalName = getPortalName(request);
        Portal portal = portalCrud.findByName(portalName);
        if (Objects.isNull(portal)) {
            throw CyberixException.localized(ErrorCode.NO_PORTAL_WITH_NAME, portalName);
        }
        if (checkDomain && !DomainUtils.containsExistSubDomain(portal.getScope().toDomainString(), role, true)) {
            throw CyberixException.localized(ErrorCode.NO_RIGHTS_ON_PORTAL, portalName);
        }
        return portal;
    }

    /**
     * Проверка на то, что данные Access-List не используются в других порталах
     *
     * @param name   Название листа контроля доступа
     * @param domain Сфация листа контроля доступа
     * @throws CyberixException В случае, если имя и домен найденных листов совпадают с заданными
     */
    protected void checkPortalParams(String name, String domain) throws CyberixException {
        PortalsDao portalCrud = this.portalStorage.getPortalCrud();
        PropertiesDao propertyCrud = this.portalStorage.getPropertyCrud();
        // Loads portals at ROOT scope and then runs one property query per portal, so the cost
        // grows with the number of portals.
        List<Portal> allPortals = portalCrud.getAll(AccessScope.ROOT);
        for (Portal portal : allPortals) {
            Values values = propertyCrud.getProperties(Module.ACCESS_LIST, portal.getId());
            // MAC_LIST_PARAMS holds the JSON object with the name and domain of the list assigned
            // to this portal; portals without one are skipped.
            JSONObject listJson = (JSONObject) values.get(AccessListProperties.MAC_LIST_PARAMS);
            if (listJson != null) {
                try {
                    // getString throws JSONException when a key is absent. That entry is then only
                    // logged at debug and the scan moves on, while the CyberixException below is
                    // not caught here and ends the scan.
                    String listName = listJson.getString("name");
                    String listDomain = listJson.getString("domain");
                    // The name and the domain must both match; a list with the same name in
                    // another domain is not treated as in use.
                    if (listName.equals(name) && listDomain.equals(domain)) {
                        throw CyberixException.localized(ErrorCode.HOTSPOT_ACCESS_LIST_IS_USED_AT_PORTAL, name, domain);
                    }
                } catch (JSONException e) {
                    Log.l.debug(e.getMessage());
                }
            }
        }
    }

    /**
     * Проверка на то, что данные Default Access-List не используются в других порталах
     *
     * @param name   Название листа контроля доступа
     * @param domain Сфация листа контроля доступа
     * @throws CyberixException В случае, если имя и домен найденных листов совпадают с заданными
     */
    protected void checkDefPortalParams(String name, String domain) throws CyberixException {
        PortalsDao portalCrud = this.portalStorage.getPortalCrud();
        PropertiesDao propertyCrud = this.portalStorage.getPropertyCrud();
        List<Portal> allPortals = portalCrud.getAll(AccessScope.ROOT);
        for (Portal portal : allPortals) {
            Values values = propertyCrud.getProperties(Module.ACCESS_LIST, portal.getId());
            // Same scan as checkPortalParams, but it reads DEF_LIST_PARAMS, the default list, and
            // reports HOTSPOT_DEF_ACCESS_LIST_IS_USED_AT_PORTAL.
            JSONObject listJson = (JSONObject) values.get(AccessListProperties.DEF_LIST_PARAMS);
            if (listJson != null) {
                try {
                    String listName = listJson.getString("name");
                    String listDomain = listJson.getString("domain");
                    if (listName.equals(name) && listDomain.equals(domain)) {
                        throw CyberixException.localized(ErrorCode.HOTSPOT_DEF_ACCESS_LIST_IS_USED_AT_PORTAL, name, domain);
                    }
                } catch (JSONException e) {
                    Log.l.debug(e.getMessage());
                }
            }
        }
    }
}
