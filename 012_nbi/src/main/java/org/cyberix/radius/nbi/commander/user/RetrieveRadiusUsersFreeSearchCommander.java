/*
 * Returns one page of RADIUS users plus the total match count, read from the replica connection
 * pool. handle checks startIndex (at least 0) and count (at least 1), chooses ascending or
 * descending order, and builds an NbiRadiusUserFilter from the attribute list and the free-text
 * search. Both the count query and the page query then run on one borrowed connection and fill a
 * flat response. Attribute keys are mapped to filter fields through the Radstat constants in
 * getRadiusUserFilterFromNbiArray.
 */
package org.cyberix.radius.nbi.commander.user;

import java.sql.Connection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.OrderLimitCause;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.radiusUser.NbiRadiusUserFilter;
import org.cyberix.radius.nbi.object.response.radiusUser.NbiRadiusUserFlat;
import org.cyberix.radius.nbi.object.response.radiusUser.NbiRadiusUsersFlatResponse;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.cyberix.radius.nbi.storage.Radstat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Комманда получения списка пользователей из базы Radius с возможностью уточнения поля для поиска и фильтрации.
 * Включая быстрый поиск
 *
 */
@Component
@Lazy
public class RetrieveRadiusUsersFreeSearchCommander extends SimpleCommander<NbiRadiusUsersFlatResponse> {

    /**
     * Shared yyyy-MM-dd pattern; it is never used directly, only cloned in
     * getRadiusUserFilterFromNbiArray.
     */
    private static DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    @Autowired
    protected RadiusStorage radiusStorage;


    //Пул подключений из реплики
    private ConnectionPool radiusReplicaPool;

    /**
     * The pool is injected by the "radiusReplicaPool" qualifier, so user listing reads from that
     * pool.
     */
    @Autowired
    @Qualifier("radiusReplicaPool")
    public void setRadiusReplicaPool(ConnectionPool radiusReplicaPool) {
        this.radiusReplicaPool = radiusReplicaPool;
    }



    @Override
    public NbiRadiusUsersFlatResponse handle(INbiRequest request) throws CyberixException {
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        String domain = request.getStringParam(NbiRequestKey.DOMAIN);
        // startIndex and count are required integers; startIndex 0 with count 20 asks for the
        // first 20 rows, while a negative start or a count below 1 throws before any database
        // work.
        Integer startIndex = request.getParam(NbiRequestKey.START_INDEX, ErrorCode.INCORRECT_START_INDEX_VALUE, Integer.class, "startIndex", true);
        if (startIndex < 0) {
            throw new CyberixException(ErrorCode.INCORRECT_START_INDEX_VALUE, new Object[]{ErrorCode.INCORRECT_START_INDEX_VALUE.getMsg((Locale) request.getParam(NbiRequestKey.LOCALE), new Object[]{""})});
        }
        Integer count = request.getParam(NbiRequestKey.COUNT, ErrorCode.INCORRECT_COUNT_VALUE, Integer.class, "count", true);
        if (count < 1) {
            throw new CyberixException(ErrorCode.INCORRECT_COUNT_VALUE, new Object[]{ErrorCode.INCORRECT_COUNT_VALUE.getMsg((Locale) request.getParam(NbiRequestKey.LOCALE), new Object[]{""})});
        }
        String[] userCategories = request.getParam(NbiRequestKey.USER_CATEGORY);
        String orderType = request.getStringParam(NbiRequestKey.ORDER_TYPE);
        OrderLimitCause.OrderType order;
        // Only "DESC" in any letter case sorts descending; null, empty or any other value sorts
        // ascending.
        if (orderType != null && orderType.equalsIgnoreCase("DESC")) {
            order = OrderLimitCause.OrderType.DESC;
        } else {
            order = OrderLimitCause.OrderType.ASC;
        }
        // The sort column is passed to storage as given, possibly null.
        String orderBy = request.getStringParam(NbiRequestKey.ORDER_BY);

        NbiParameterArray fieldFiltersArray = request.getParam(NbiRequestKey.ATTR_LIST);

        NbiRadiusUserFilter fieldFilters = getRadiusUserFilterFromNbiArray(fieldFiltersArray);
        // The free-text search (FLEX_FILTER) looks in user name, family and domain.
        String flexFilter = request.getStringParam(NbiRequestKey.FLEX_FILTER);
        // Set after the attribute filter is built, so a non-empty flex filter replaces any
        // search_string given in the attribute list.
        if (flexFilter != null && !flexFilter.isEmpty()) {
            fieldFilters.setSearchString(flexFilter);
        }
        NbiRadiusUsersFlatResponse result = new NbiRadiusUsersFlatResponse();

        // Count and page run on the same connection, which try-with-resources returns when the
        // block ends, including on failure.
        try (Connection conn = radiusReplicaPool.getConnection()) {
            long totalCount = radiusStorage.retrieveRadstatUsersCountWithFieldsFilter(conn, role, domain, userCategories,  fieldFilters);
            List<NbiRadiusUserFlat> users = radiusStorage.retrieveRadstatUsersWithFieldsFilter(conn, role, domain, userCategories, startIndex, count, orderBy, order, fieldFilters);
            users.forEach(result::addToResponse);
            result.setTotalCount(totalCount);
        } catch (CyberixException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.l.error("System error while get user list", ex);
            throw new SystemErrorException(ex, new Object[]{"Failed to get user list: " + ex.getMessage()});
        }

        return result;

    }

    private NbiRadiusUserFilter getRadiusUserFilterFromNbiArray(NbiParameterArray nbiArray) {
        // With a null map no field filters are set, and an empty filter object is returned.
        Map<String, String> paramsMap = NbiParameterArray.toMap(nbiArray);
        NbiRadiusUserFilter radiusUserFilter = new NbiRadiusUserFilter();
        // SimpleDateFormat is not thread-safe, so each call parses with its own copy.
        DateFormat dateFormatter = (DateFormat) RetrieveRadiusUsersFreeSearchCommander.dateFormatter.clone();
        if (paramsMap != null) {
            paramsMap.forEach((key, val) -> {
                // Некорректные даты игнорируются
                switch (Radstat.valueOf(key)) {
                    case username -> radiusUserFilter.setUserName(val);
                    case search_string -> radiusUserFilter.setSearchString(val);
                    case userdomain -> radiusUserFilter.setDomain(val);
                    case create_date_start -> {
                        try {
                            radiusUserFilter.setCreateDateStart(dateFormatter.parse(val));
                        } catch (ParseException e) {
                        }
                    }
                    case create_date_end -> {
                        try {
                            radiusUserFilter.setCreateDateEnd(dateFormatter.parse(val));
                        } catch (ParseException e) {
                        }
                    }
                    // Unlike the dates, a non-numeric dev_type throws NumberFormatException
                    // instead of being ignored.
                    case dev_type -> radiusUserFilter.setDevType(Integer.parseInt(val));
                    case dev_os -> radiusUserFilter.setOs(val);
                    case dev_browser -> radiusUserFilter.setBrowser(val);
                    case dev_vendor -> radiusUserFilter.setVendor(val);
                    case ssid -> radiusUserFilter.setSsidName(val);
                    case phone -> radiusUserFilter.setPhoneNumber(val);
                    // parseBoolean yields true only for "true" in any case, so any other value
                    // sets the filter to false rather than leaving it unset.
                    case deactivated -> radiusUserFilter.setBlocked(Boolean.parseBoolean(val));
                    case user_update_date_start -> {
                        try {
                            radiusUserFilter.setUpdateDateStart(dateFormatter.parse(val));
                        } catch (ParseException e) {
                        }
                    }
                    case user_update_date_end -> {
                        try {
                            radiusUserFilter.setUpdateDateEnd(dateFormatter.parse(val));
                        } catch (ParseException e) {
                        }
                    }
                    case advertising -> radiusUserFilter.setAdvertisingAgreement(Boolean.parseBoolean(val));
                    case valid_until_start -> {
                        try {
                            radiusUserFilter.setValidUntilStart(dateFormatter.parse(val));
                        } catch (ParseException e) {
                        }
                    }
                    case valid_until_end -> {
                        try {
                            radiusUserFilter.setValidUntilEnd(dateFormatter.parse(val));
                        } catch (ParseException e) {
                        }
                    }
                    // Other Radstat constants carry no filter and are skipped.
                    default -> {
                        //do nothing
                    }
                }
            });
        }
        return radiusUserFilter;
    }
}
