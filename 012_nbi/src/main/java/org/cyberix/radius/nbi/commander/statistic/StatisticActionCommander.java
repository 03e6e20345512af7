/*
 * Shared parsing for statistics commanders driven by an ACTION name and a free-form parameter map.
 * getParams turns STATISTIC_PARAMS into a name-to-text map, and the other helpers read typed
 * values from it. They apply defaults for absent entries and turn unparsable text into a
 * CyberixException with INCORRECT_REQUEST_PARAM or INCORRECT_TIME. getDate and getApDomain look at
 * a request key first and fall back to the map, so a request value overrides the parameter of the
 * same meaning.
 */
package org.cyberix.radius.nbi.commander.statistic;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.StatisticCons;

/**
 * Base of the statistics asked for by an ACTION name with its filters in STATISTIC_PARAMS (the
 * report executor's parameters: from, to as "yyyy-MM-dd HH:mm:ss", step in seconds, client_type,
 * filter_ap_domain or ap_domain, filter_nas_ip, traffic_type, return_period_s).
 */
public abstract class StatisticActionCommander<T extends IResponse> extends StatisticCommander<T> {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Default of return_period_s: a visit counts as a return a day after the user was created. */
    private static final long DAY_S = 86400;

    /** The parameters of STATISTIC_PARAMS by name. */
    protected static Map<String, String> getParams(INbiRequest request) {
        NbiParameterArray params = request.getParam(NbiRequestKey.STATISTIC_PARAMS);
        // No STATISTIC_PARAMS, or one without a parameter list, gives an empty map, so later
        // lookups see absent names and fall to their defaults.
        return params == null || params.getParameter() == null ? new HashMap<>() : NbiParameterArray.toMap(params);
    }

    protected static String getAction(INbiRequest request) throws CyberixException {
        String action = request.getStringParam(NbiRequestKey.ACTION, null);
        // A missing or empty ACTION is refused with PARAM_NOT_SPECIFIED before any action
        // dispatch.
        if (action == null || action.isEmpty()) {
            throw CyberixException.localized(ErrorCode.PARAM_NOT_SPECIFIED, "action");
        }
        return action;
    }

    /** The time under the request key, else the parameter of that name; it must be given. */
    protected static Date getDate(INbiRequest request, NbiRequestKey key, Map<String, String> params, String name)
            throws CyberixException {
        // A time under the request key, in any form getTime accepts, wins over the map entry; a
        // parse error there comes from getTime as INCORRECT_TIME.
        if (getTime(request, key) != null) {
            return Date.from(getTime(request, key));
        }
        String text = params.get(name);
        if (text == null || text.isEmpty()) {
            throw CyberixException.localized(ErrorCode.PARAM_NOT_SPECIFIED, name);
        }
        try {
            // Map text must match FORMAT exactly, with a space between date and time and read in
            // the system default zone. A "T" separator or a missing seconds part fails with
            // INCORRECT_TIME carrying the text.
            return Date.from(LocalDateTime.parse(text, FORMAT).atZone(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
            throw CyberixException.localized(ErrorCode.INCORRECT_TIME, text);
        }
    }

    protected static long getLong(Map<String, String> params, String name, long defaultValue) throws CyberixException {
        String text = params.get(name);
        // An absent or empty value gives the default. A value of only spaces passes this test,
        // trims to empty and is rejected as unparsable.
        if (text == null || text.isEmpty()) {
            return defaultValue;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            // The error names the parameter and its text, e.g. "step=abc".
            throw CyberixException.localized(ErrorCode.INCORRECT_REQUEST_PARAM, name + "=" + text);
        }
    }

    protected static long getStep(Map<String, String> params) throws CyberixException {
        // The default step is 3600 seconds, one hour. "0" or "-60" is rejected here, while "abc"
        // is already rejected by getLong.
        long step = getLong(params, "step", 3600);
        if (step <= 0) {
            throw CyberixException.localized(ErrorCode.INCORRECT_REQUEST_PARAM, "step=" + step);
        }
        return step;
    }

    protected static long getReturnPeriod(Map<String, String> params) throws CyberixException {
        return getLong(params, "return_period_s", DAY_S);
    }

    protected static StatisticCons.ClientType getClientType(Map<String, String> params) throws CyberixException {
        String type = params.get("client_type");
        try {
            // The name must match an enum constant exactly, case included; no client_type or an
            // empty one gives hotspot.
            return type == null || type.isEmpty() ? StatisticCons.ClientType.hotspot : StatisticCons.ClientType.valueOf(type);
        } catch (IllegalArgumentException e) {
            throw CyberixException.localized(ErrorCode.INCORRECT_REQUEST_PARAM, "client_type=" + type);
        }
    }

    protected static StatisticCons.TrafficType getTrafficType(Map<String, String> params) throws CyberixException {
        // getOrDefault only covers an absent key, so an empty traffic_type reaches valueOf and is
        // rejected.
        String type = params.getOrDefault("traffic_type", StatisticCons.TrafficType.in.name());
        try {
            return StatisticCons.TrafficType.valueOf(type);
        } catch (IllegalArgumentException e) {
            throw CyberixException.localized(ErrorCode.INCORRECT_REQUEST_PARAM, "traffic_type=" + type);
        }
    }

    /** The AP domain filter: the DOMAIN of the request, else filter_ap_domain or ap_domain. */
    protected static String getApDomain(INbiRequest request, Map<String, String> params) {
        String domain = request.getStringParam(NbiRequestKey.DOMAIN, null);
        if (domain == null || domain.isEmpty()) {
            // filter_ap_domain wins over ap_domain. A present but empty filter_ap_domain does not
            // fall back to ap_domain and ends as null below.
            domain = params.getOrDefault("filter_ap_domain", params.get("ap_domain"));
        }
        // Empty results become null, so callers test a single value for "no filter".
        return domain == null || domain.isEmpty() ? null : domain;
    }

    /** The NAS address pattern (LIKE), or null. */
    protected static String getNasIp(Map<String, String> params) {
        String ip = params.get("filter_nas_ip");
        return ip == null || ip.isEmpty() ? null : ip;
    }

    /**
     * Returns the exception instead of throwing it, so callers throw it themselves.
     */
    protected static CyberixException unknownAction(String action) {
        return CyberixException.localized(ErrorCode.INCORRECT_REQUEST_PARAM, "action=" + action);
    }
}
