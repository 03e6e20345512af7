/*
 * Holds one user session as a serializable cache value and converts it to and from maps and JSON
 * keyed by JsonMsgLabel names. toMap and toKeyJson write the scalar fields, with dates as ISO text
 * and traffic counters as nested objects. setFromJson reads the same labels back through lenient
 * parse helpers that turn bad numbers and dates into null. Counters live in one UserSessionL2
 * under ap_bytes and in a map of UserSessionL2 keyed by l2interface name. upsetCountersFromJson
 * picks the map entry, creating it on first use, and updates it either straight from the request
 * or through diffForL2, depending on the request's subscriber_version.
 */
package org.cyberix.softwlc.pcrf.hazelcast.user;

import com.google.common.base.Objects;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/**
 * User session object for cache
 */
public class UserSessionValue implements Serializable {

    /**
     * Each scalar field starts as null, meaning unset. toMapWithoutNulls drops such fields, and
     * setFromJson only overwrites fields whose label appears in its input.
     */
    private Integer authStatus = null; // auth_status
    private Integer acctStatus = null; // acct_status
    private String name = null;
    private String domain = null;
    private String mac = null;
    private String l2interface = null;
    private String tariff = null; // tariff
    private String tariffDomain = null; // tariff_domain
    private Integer acctinterval = null;
    private Long sessionTimeout = null;
    private Long idleTimeout = null;
    /**
     * The four date fields are written by toMap as LocalDateTime.toString text and read back by
     * parseDate with LocalDateTime.parse, so the ISO form round-trips. Text that does not parse
     * becomes null rather than an error.
     */
    private LocalDateTime lastActivity = null;
    private LocalDateTime authDate = null;
    private LocalDateTime startDate = null;
    private LocalDateTime stopDate = null;
    private Long acctSessionTime = null;

    private String calledStationId = null;
    private String acctSsid = null;

    private String nasPortId = null;
    private String nasPortType = null;

    private String apDomain = null;
    private String framedIpAddress = null;
    private String framedProtocol = null;
    private String connectInfoStart = null;
    private String connectInfoStop = null;

    /**
     * Set only through setFromJson or its setter; upsetCountersFromJson reads subscriber_version
     * from the request instead of this field.
     */
    private Integer subscriberVersion = null;
    private Integer advertising = null;

    /**
     * Created eagerly so toMap can call toJson on it without a null check. setFromJson replaces it
     * with a new object whenever ap_bytes is present.
     */
    private UserSessionL2 apSessionBytes = new UserSessionL2();
    /**
     * Counters per l2interface name. getOrCreateL2Session adds entries in place, whereas
     * setFromJson and setL2interfaceSession swap in a whole new map, dropping any interface that
     * is not in the new one.
     */
    private Map<String, UserSessionL2> l2interfaceSession = new HashMap<>();

    /**
     * Sets only these three identifying values. Counters start empty, and the remaining scalar
     * fields stay null until set.
     */
    public UserSessionValue(String name, String domain, String l2interface) {
        this.name = name;
        this.domain = domain;
        this.l2interface = l2interface;
    }

    /**
     * Leaves every scalar field null, with an empty ap_bytes object and an empty interface map.
     */
    public UserSessionValue() {

    }

    public Integer getAcctStatus() {
        return acctStatus;
    }

    public void setAcctStatus(Integer acctStatus) {
        this.acctStatus = acctStatus;
    }

    public UserSessionL2 getApSessionBytes() {
        return apSessionBytes;
    }

    public void setApSessionBytes(UserSessionL2 apSessionBytes) {
        this.apSessionBytes = apSessionBytes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public LocalDateTime getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDateTime startDate) {
        this.startDate = startDate;
    }

    public LocalDateTime getStopDate() {
        return stopDate;
    }

    public void setStopDate(LocalDateTime stopDate) {
        this.stopDate = stopDate;
    }

    public LocalDateTime getAuthDate() {
        return authDate;
    }

    public void setAuthDate(LocalDateTime authDate) {
        this.authDate = authDate;
    }

    public Long getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(Long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getApDomain() {
        return apDomain;
    }

    public void setApDomain(String apDomain) {
        this.apDomain = apDomain;
    }

    public String getL2interface() {
        return l2interface;
    }

    public void setL2interface(String l2interface) {
        this.l2interface = l2interface;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getTariff() {
        return tariff;
    }

    public void setTariff(String tariff) {
        this.tariff = tariff;
    }

    public String getTariffDomain() {
        return tariffDomain;
    }

    public void setTariffDomain(String tariffDomain) {
        this.tariffDomain = tariffDomain;
    }

    public Integer getAuthStatus() {
        return authStatus;
    }

    public void setAuthStatus(Integer authStatus) {
        this.authStatus = authStatus;
    }

    /**
     * Returns the stored map itself, so a caller's changes alter this session and therefore its
     * equals and hashCode.
     */
    public Map<String, UserSessionL2> getL2interfaceSession() {
        return l2interfaceSession;
    }

    public String getCalledStationId() {
        return calledStationId;
    }

    public void setCalledStationId(String calledStationId) {
        this.calledStationId = calledStationId;
    }

    public String getFramedIpAddress() {
        return framedIpAddress;
    }

    public void setFramedIpAddress(String framedIpAddress) {
        this.framedIpAddress = framedIpAddress;
    }

    public String getAcctSsid() {
        return acctSsid;
    }

    public void setAcctSsid(String acctSsid) {
        this.acctSsid = acctSsid;
    }

    public String getNasPortId() {
        return nasPortId;
    }

    public void setNasPortId(String nasPortId) {
        this.nasPortId = nasPortId;
    }

    public String getNasPortType() {
        return nasPortType;
    }

    public void setNasPortType(String nasPortType) {
        this.nasPortType = nasPortType;
    }

    public String getConnectInfoStart() {
        return connectInfoStart;
    }

    public void setConnectInfoStart(String connectInfoStart) {
        this.connectInfoStart = connectInfoStart;
    }

    public String getFramedProtocol() {
        return framedProtocol;
    }

    public void setFramedProtocol(String framedProtocol) {
        this.framedProtocol = framedProtocol;
    }

    public String getConnectInfoStop() {
        return connectInfoStop;
    }

    public void setConnectInfoStop(String connectInfoStop) {
        this.connectInfoStop = connectInfoStop;
    }

    public Long getAcctSessionTime() {
        return acctSessionTime;
    }

    public void setAcctSessionTime(Long acctSessionTime) {
        this.acctSessionTime = acctSessionTime;
    }

    public Long getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(Long idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public Integer getSubscriberVersion() {
        return subscriberVersion;
    }

    public void setSubscriberVersion(Integer subscriberVersion) {
        this.subscriberVersion = subscriberVersion;
    }

    public Integer getAdvertising() {
        return advertising;
    }

    public void setAdvertising(Integer advertising) {
        this.advertising = advertising;
    }

    /**
     * Stores the given map as is; later calls to getOrCreateL2Session add entries to that same
     * map.
     */
    public void setL2interfaceSession(Map<String, UserSessionL2> l2interfaceSession) {
        this.l2interfaceSession = l2interfaceSession;
    }

    /**
     * Returns the stored entry for inter, or creates an empty one, stores it and returns it.
     * Either way the result is the object held in the map, so updating it updates this session.
     * With the default HashMap, a null name is accepted as a key.
     */
    public UserSessionL2 getOrCreateL2Session(String inter) {
        if (l2interfaceSession.containsKey(inter)) {
            return l2interfaceSession.get(inter);
        }
        UserSessionL2 session = new UserSessionL2();
        l2interfaceSession.put(inter, session);
        return session;
    }

    /**
     * Подсчет разницы между всей сессией с абонента и данными на мак
     */
    public UserSessionL2 diffForL2(String l2interface, JsonObject req) {
        // diffL2Session ends up with every per-interface entry folded in through upsetFromSession.
        // An empty map leaves it as a fresh UserSessionL2.
        UserSessionL2 diffL2Session = new UserSessionL2();
        UserSessionL2 resultL2Session = new UserSessionL2();
        l2interfaceSession.forEach((iface, session) -> {
            diffL2Session.upsetFromSession(session);
        });
        // The request's counters are loaded into a third, fresh object, and decreaseFromSession
        // then applies the folded total to it. The target interface is part of that total, because
        // upsetCountersFromJson creates its entry before calling here.
        resultL2Session.setFromJson(req);
        resultL2Session.decreaseFromSession(diffL2Session);
        return resultL2Session;
    }

    /**
     * Builds an insertion-ordered map with an unconditional put for each label, so null values
     * stay in and the key set is the same for every session. Dates become their ISO toString text,
     * ap_bytes becomes a nested map, and l2_bytes becomes a list with one map per interface, built
     * by toKeyJson with the interface name.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(JsonMsgLabel.user_name.name(), name);
        map.put(JsonMsgLabel.user_domain.name(), domain);
        map.put(JsonMsgLabel.l2interface.name(), l2interface);
        map.put(JsonMsgLabel.tariff.name(), tariff);
        map.put(JsonMsgLabel.tariff_domain.name(), tariffDomain);
        map.put(JsonMsgLabel.session_timeout.name(), sessionTimeout);
        map.put(JsonMsgLabel.idle_timeout.name(), idleTimeout);
        map.put(JsonMsgLabel.auth_status.name(), authStatus);
        map.put(JsonMsgLabel.acct_status.name(), acctStatus);
        map.put(JsonMsgLabel.start_date.name(), startDate != null ? startDate.toString() : null);
        map.put(JsonMsgLabel.stop_date.name(), stopDate != null ? stopDate.toString() : null);
        map.put(JsonMsgLabel.auth_date.name(), authDate != null ? authDate.toString() : null);
        map.put(JsonMsgLabel.last_activity.name(), lastActivity != null ? lastActivity.toString() : null);
        map.put(JsonMsgLabel.mac.name(), mac);
        map.put(JsonMsgLabel.acctinterval.name(), acctinterval);
        map.put(JsonMsgLabel.ap_bytes.name(), apSessionBytes.toJson().getMap());
        // The list follows HashMap iteration order, so its order is not fixed. setFromJson finds
        // entries by their l2interface field rather than by position.
        map.put(JsonMsgLabel.l2_bytes.name(), l2interfaceSession.entrySet().stream()
                .map(e -> e.getValue().toKeyJson(e.getKey()).getMap()).collect(Collectors.toList()));
        map.put(JsonMsgLabel.acctsessiontime.name(), acctSessionTime);
        map.put(JsonMsgLabel.calledstationid.name(), calledStationId);
        map.put(JsonMsgLabel.framedipaddress.name(), framedIpAddress);
        map.put(JsonMsgLabel.framedprotocol.name(), framedProtocol);
        map.put(JsonMsgLabel.nasportid.name(), nasPortId);
        map.put(JsonMsgLabel.ap_domain.name(), apDomain);
        map.put(JsonMsgLabel.nasporttype.name(), nasPortType);
        map.put(JsonMsgLabel.acctssid.name(), acctSsid);
        map.put(JsonMsgLabel.connectinfoStart.name(), connectInfoStart);
        map.put(JsonMsgLabel.connectinfoStop.name(), connectInfoStop);
        map.put(JsonMsgLabel.subscriber_version.name(), subscriberVersion);
        map.put(JsonMsgLabel.advertising.name(), advertising);
        return map;
    }

    /**
     * Keeps the order of toMap but omits entries whose value is null; an empty l2_bytes list is
     * not null and is kept. Example: a session built with only name, domain and l2interface yields
     * user_name, user_domain, l2interface, ap_bytes and l2_bytes.
     */
    public Map<String, Object> toMapWithoutNulls() {
        Map<String, Object> woNull = new LinkedHashMap<>();
        toMap().forEach((k, v) -> {
            if (v != null) {
                woNull.put(k, v);
            }
        });
        return woNull;
    }

    /**
     * The key's map is merged over the session map, so a label present in both takes the key's
     * value.
     */
    public JsonObject toKeyJson(SessionKey key) {
        JsonObject result = new JsonObject(toMap());
        return result.mergeIn(new JsonObject(key.toMap()));
    }

    /**
     * Applies each recognized label in json to its field and leaves fields whose labels are absent
     * untouched, so it works as a partial update. A name that is not a JsonMsgLabel makes valueOf
     * throw. That, or any other exception while setting one field, is logged, the field is
     * skipped, and the method returns false, yet the remaining fields are still applied. Labels
     * that are valid but have no case in the switch are ignored without changing the result.
     */
    public boolean setFromJson(JsonObject json, Logger logger) {
        boolean result = true;
        for (String p : json.fieldNames()) {
            try {
                JsonMsgLabel pe = JsonMsgLabel.valueOf(p);
                switch (pe) {
                    case auth_status:
                        // parseInt accepts an Integer or numeric text, so both 3 and "3" give 3.
                        // Anything unparsable gives null, which clears the field instead of
                        // failing.
                        setAuthStatus(parseInt(json, p));
                        break;
                    case acct_status:
                        setAcctStatus(parseInt(json, p));
                        break;
                    case user_name:
                        // A label present with a JSON null value sets the field to null rather
                        // than leaving it unchanged.
                        setName(json.getString(p));
                        break;
                    case user_domain:
                        setDomain(json.getString(p));
                        break;
                    case ap_domain:
                        setApDomain(json.getString(p));
                        break;
                    case l2interface:
                        setL2interface(json.getString(p));
                        break;
                    case tariff:
                        setTariff(json.getString(p));
                        break;
                    case tariff_domain:
                        setTariffDomain(json.getString(p));
                        break;
                    case session_timeout:
                        setSessionTimeout(parseLong(json, p));
                        break;
                    case idle_timeout:
                        setIdleTimeout(parseLong(json, p));
                        break;
                    case mac:
                        setMac(json.getString(p));
                        break;
                    case last_activity:
                        setLastActivity(parseDate(json, p));
                        break;
                    case start_date:
                        setStartDate(parseDate(json, p));
                        break;
                    case stop_date:
                        setStopDate(parseDate(json, p));
                        break;
                    case auth_date:
                        setAuthDate(parseDate(json, p));
                        break;
                    case acctinterval:
                        setAcctinterval(parseInt(json, p));
                        break;
                    case acctsessiontime:
                        setAcctSessionTime(parseLong(json, p));
                        break;
                    case calledstationid:
                        setCalledStationId(json.getString(p));
                        break;
                    case framedipaddress:
                        setFramedIpAddress(json.getString(p));
                        break;
                    case framedprotocol:
                        setFramedProtocol(json.getString(p));
                        break;
                    case nasportid:
                        setNasPortId(json.getString(p));
                        break;
                    case nasporttype:
                        setNasPortType(json.getString(p));
                        break;
                    case acctssid:
                        setAcctSsid(json.getString(p));
                        break;
                    case connectinfoStart:
                        setConnectInfoStart(json.getString(p));
                        break;
                    case connectinfoStop:
                        setConnectInfoStop(json.getString(p));
                        break;
                    case l2_bytes:
                        // The incoming array replaces the existing map entirely. Elements that are
                        // not JSON objects are skipped. Each object becomes a UserSessionL2 keyed
                        // by its own l2interface value, so when two entries share a name only the
                        // later one remains.
                        HashMap<String, UserSessionL2> l2Map = new HashMap<>();
                        // If the array is missing or null, the loop throws. The catch then logs
                        // the label and returns false, and the previous map is left in place
                        // because the setter is never reached.
                        JsonArray l2array = json.getJsonArray(JsonMsgLabel.l2_bytes.name());
                        for (Object o : l2array) {
                            if (o instanceof JsonObject) {
                                JsonObject jo = (JsonObject) o;
                                UserSessionL2 ses = new UserSessionL2();
                                ses.setFromJson(jo);
                                l2Map.put(jo.getString(JsonMsgLabel.l2interface.name()), ses);
                            }
                        }
                        setL2interfaceSession(l2Map);
                        break;
                    case ap_bytes:
                        // The nested object builds a new counter object that replaces the old one
                        // instead of being merged into it.
                        UserSessionL2 apMap = new UserSessionL2();
                        apMap.setFromJson(json.getJsonObject(p));
                        setApSessionBytes(apMap);
                        break;
                    case subscriber_version:
                        setSubscriberVersion(parseInt(json, p));
                        break;
                    case advertising:
                        setAdvertising(parseInt(json, p));
                        break;
                }
            } catch (Exception ie) {
                logger.error("Skip unknown parameter {} at {}", p, json, ie);
                result = false;
            }
        }
        return result;
    }

    public LocalDateTime getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(LocalDateTime lastActivity) {
        this.lastActivity = lastActivity;
    }

    public Integer getAcctinterval() {
        return acctinterval;
    }

    public void setAcctinterval(Integer acctinterval) {
        this.acctinterval = acctinterval;
    }

    /**
     * One-line dump for logs; the nested counter objects print through their own toString.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UserSessionValue{");
        sb.append("authStatus=").append(authStatus);
        sb.append(", acctStatus=").append(acctStatus);
        sb.append(", name='").append(name).append('\'');
        sb.append(", domain='").append(domain).append('\'');
        sb.append(", mac='").append(mac).append('\'');
        sb.append(", l2interface='").append(l2interface).append('\'');
        sb.append(", tariff='").append(tariff).append('\'');
        sb.append(", tariffDomain='").append(tariffDomain).append('\'');
        sb.append(", acctinterval=").append(acctinterval);
        sb.append(", sessionTimeout=").append(sessionTimeout);
        sb.append(", idleTimeout=").append(idleTimeout);
        sb.append(", lastActivity=").append(lastActivity);
        sb.append(", authDate=").append(authDate);
        sb.append(", startDate=").append(startDate);
        sb.append(", apDomain=").append(apDomain);
        sb.append(", stopDate=").append(stopDate);
        sb.append(", acctSessionTime=").append(acctSessionTime);
        sb.append(", calledStationId='").append(calledStationId).append('\'');
        sb.append(", framedIpAddress='").append(framedIpAddress).append('\'');
        sb.append(", acctSsid='").append(acctSsid).append('\'');
        sb.append(", nasPortId='").append(nasPortId).append('\'');
        sb.append(", nasPortType='").append(nasPortType).append('\'');
        sb.append(", connectInfoStart='").append(connectInfoStart).append('\'');
        sb.append(", connectInfoStop='").append(connectInfoStop).append('\'');
        sb.append(", apSessionBytes=").append(apSessionBytes);
        sb.append(", l2interfaceSession=").append(l2interfaceSession);
        sb.append(", subscriberVersion='").append(subscriberVersion).append('\'');
        sb.append(", advertising='").append(advertising).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof UserSessionValue)) {
            return false;
        }

        UserSessionValue that = (UserSessionValue) o;

        return
                Objects.equal(authStatus, that.authStatus) && Objects.equal(acctStatus, that.acctStatus) && Objects.equal(name, that.name) && Objects.equal(domain, that.domain) && Objects.equal(mac, that.mac) && Objects.equal(l2interface, that.l2interface) && Objects.equal(tariff, that.tariff) && Objects.equal(tariffDomain, that.tariffDomain) && Objects.equal(acctinterval, that.acctinterval) && Objects.equal(sessionTimeout, that.sessionTimeout) && Objects.equal(idleTimeout, that.idleTimeout) && Objects.equal(lastActivity, that.lastActivity) && Objects.equal(authDate, that.authDate) && Objects.equal(startDate, that.startDate) && Objects.equal(stopDate, that.stopDate) && Objects.equal(acctSessionTime, that.acctSessionTime) && Objects.equal(apDomain, that.apDomain) && Objects.equal(calledStationId, that.calledStationId) && Objects.equal(framedIpAddress, that.framedIpAddress) && Objects.equal(acctSsid, that.acctSsid) && Objects.equal(nasPortId, that.nasPortId) && Objects.equal(nasPortType, that.nasPortType) && Objects.equal(connectInfoStart, that.connectInfoStart) && Objects.equal(connectInfoStop, that.connectInfoStop) && Objects.equal(apSessionBytes, that.apSessionBytes) && Objects.equal(l2interfaceSession, that.l2interfaceSession) && Objects.equal(subscriberVersion, that.subscriberVersion) && Objects.equal(advertising, that.advertising);
    }

    @Override
    public int hashCode() {
        // Hashes the same set of fields that equals compares, in a different order, so equal
        // sessions always produce equal hashes.
        return Objects.hashCode(authStatus, acctStatus, name, domain, mac, l2interface, tariff, tariffDomain, acctinterval, apDomain, sessionTimeout, idleTimeout, lastActivity, authDate, startDate, stopDate, acctSessionTime, calledStationId, framedIpAddress, acctSsid, nasPortId, nasPortType, connectInfoStart, connectInfoStop, apSessionBytes, l2interfaceSession, subscriberVersion, advertising);
    }

    /**
     * Routes request counters to the entry for l2interface. subscriber_version in the request, not
     * the stored field, picks the path: when it is absent, api stays 1, so only an explicit 2 goes
     * through diffForL2. A value of 1, 3 or anything else applies the request directly with
     * upsetFromJson. Example: version 2 on a session holding eth0 and eth1 gives the eth0 entry
     * the result of measuring the request against the combined eth0 and eth1 entries.
     */
    public void upsetCountersFromJson(String l2interface, JsonObject req) {
        Integer api = 1;
        if (req.getInteger(JsonMsgLabel.subscriber_version.name()) != null) {
            api = req.getInteger(JsonMsgLabel.subscriber_version.name());
        }
        // The entry is created before diffForL2 runs, so a new interface enters the folded total
        // as an empty entry.
        UserSessionL2 sessionL2 = getOrCreateL2Session(l2interface);
        // для 2 API добавляем разницу между запросом и суммой по всем l2-сессиям
        if (api == 2) {
            sessionL2.upsetFromSession(diffForL2(l2interface, req));
        } else {
            sessionL2.upsetFromJson(req);
        }
    }

    /**
     * Turns any non-null value into text and parses it as an ISO local date-time. A missing key or
     * a JSON null gives null, and text in another format also gives null instead of an exception,
     * so a bad date clears the field.
     */
    private LocalDateTime parseDate(JsonObject json, String key) {
        Object obj = json.getValue(key);
        if (obj == null) {
            return null;
        }
        String data = java.util.Objects.toString(obj);
        try {
            return LocalDateTime.parse(data);
        } catch (DateTimeParseException de) {
            return null;
        }
    }

    /**
     * Integer values pass through unchanged, and anything else is parsed from its text. A Long 42
     * therefore becomes "42" and then 42, "42" gives 42, and 4.5 or "3000000000", which is beyond
     * the int range, gives null.
     */
    private Integer parseInt(JsonObject json, String key) {
        Object obj = json.getValue(key);
        if (obj == null) {
            return null;
        }

        if (obj instanceof Integer) {
            return (Integer) obj;
        }

        String data = java.util.Objects.toString(obj);
        try {
            return Integer.parseInt(data);
        } catch (NumberFormatException ne) {
            return null;
        }
    }

    /**
     * Works like parseInt but for Long. A Long passes through, an Integer 7 becomes "7" and then
     * 7L, and text outside the long range or with a decimal point gives null.
     */
    private Long parseLong(JsonObject json, String key) {
        Object obj = json.getValue(key);
        if (obj == null) {
            return null;
        }

        if (obj instanceof Long) {
            return (Long) obj;
        }

        String data = java.util.Objects.toString(obj);
        try {
            return Long.parseLong(data);
        } catch (NumberFormatException ne) {
            return null;
        }
    }

}
