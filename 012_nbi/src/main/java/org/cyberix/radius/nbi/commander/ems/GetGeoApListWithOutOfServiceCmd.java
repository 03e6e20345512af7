/*
 * Serves a list of geo-located access points, each joined with its out-of-service date property.
 * The handler first resolves the requested domains against the caller's role and returns that
 * lookup's error response if it fails. Otherwise it builds one SQL query through the DSL builder
 * from the optional string parameters, the domain list and a free-text search. Each filter helper
 * returns either a condition fragment or an empty string, and the resulting rows are wrapped into
 * a single response array. The nested Field enum supplies the selected columns and also acts as
 * the whitelist for sort fields and free-search fields.
 */
package org.cyberix.radius.nbi.commander.ems;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.db.dsl.DSL;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.ems.aplist.GetGeoApListWithOutOfServiceRequest;
import org.cyberix.radius.nbi.object.ems.aplist.NbiDomainFilter;
import org.cyberix.radius.nbi.object.ems.aplist.NbiFreeSearchFilter;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.geo.reports.NbiGeoApListItemWithOutOfService;
import org.cyberix.radius.nbi.object.response.geo.reports.NbiGeoApListWithOutOfService;
import org.cyberix.radius.nbi.object.response.geo.reports.NbiGeoApListWithOutOfServiceResponse;
import org.cyberix.radius.nbi.storage.geo.EmsGeoStorage;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class GetGeoApListWithOutOfServiceCmd extends SimpleCommander<NbiGeoApListWithOutOfServiceResponse> {

    /**
     * Injected by the "emsPool" qualifier through the setter; each query borrows one connection
     * from it and closes it through try-with-resources.
     */
    private ConnectionPool emsPool;

    @Qualifier("emsPool")
    @Autowired
    public void setEmsPool(ConnectionPool emsPool) {
        this.emsPool = emsPool;
    }

    @Override
    public NbiGeoApListWithOutOfServiceResponse handle(INbiRequest request) throws CyberixException {
        // The deserialized body carries the domains, the free-form params and the freeSearch
        // filter that drive the whole query.
        GetGeoApListWithOutOfServiceRequest body = request.getParam(INbiRequest.NbiRequestKey.BODY, ErrorCode.PARAM_NOT_SPECIFIED, GetGeoApListWithOutOfServiceRequest.class, "request", true);

        UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);

        ErrorCodeWith<List<NbiDomainFilter>> errorCodeWithDomains = DomainUtils.lookupDomains(body.getDomains(), role);

        // Any code other than SUCCESS stops the handler: the lookup's response is cast to
        // NbiResponse and wrapped, and no query runs.
        if (errorCodeWithDomains.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
            return new NbiGeoApListWithOutOfServiceResponse((NbiResponse) errorCodeWithDomains.getResponse());
        }

        List<NbiDomainFilter> domains = errorCodeWithDomains.getObject();

        return generateGeoReportApItemSingle(getGeoApListWithOutOfService(body, domains));
    }

    private List<NbiGeoApListItemWithOutOfService> getGeoApListWithOutOfService(GetGeoApListWithOutOfServiceRequest request, List<NbiDomainFilter> domains) throws CyberixException {

        // A null parameter map becomes an empty map, so every lookup below yields null and falls
        // back to its default.
        Map<String, String> params = Optional.ofNullable(NbiParameterArray.toMap(request.getParams()))
            .orElse(Collections.emptyMap());

        // The default -1 means no availability filter, because the condition is added only when
        // the value is >= 0; 0 is therefore a real filter value.
        Integer availability = Convert.getInt(params.get(MorePars.available.name()), -1);

        // The value is split on quotes, backticks, commas and spaces, and only tokens that exactly
        // match a Field constant survive, each prefixed with the geo table. For example, "lat,
        // `name`, foo" yields CYBERIX_OBJ_GEO.lat and CYBERIX_OBJ_GEO.name, because the empty
        // tokens and foo are dropped.
        String[] orderFields = Arrays.stream(StringUtils.defaultString(params.get(MorePars.orderFields.name()))
                .split("[\"`', ]"))
                .filter(Field::contains)
                .map(s -> "CYBERIX_OBJ_GEO." + s)
                .toArray(String[]::new);

        // Only ASC or DESC, in any case, pass; any other value becomes null and is handed to
        // orderBy as null.
        String orderType = Optional.ofNullable(params.get(MorePars.orderType.name()))
                .filter(t -> "ASC".equalsIgnoreCase(t) || "DESC".equalsIgnoreCase(t))
                .orElse(null);

        // Each token is converted with a default of -1. An absent parameter still produces one
        // empty token, because splitting an empty string yields a one-element array.
        Integer[] statuses = Arrays.stream(StringUtils.defaultString(params.get(MorePars.status.name()))
                .split("[\"`', ]"))
                .map(s -> Convert.getInt(s,-1))
                .toArray(Integer[]::new);

        // Types stay as raw string tokens split on the same separators; an absent parameter gives
        // a single empty token.
        String[] types = StringUtils.defaultString(params.get(MorePars.types.name()))
                .split("[\"`', ]");

        // The esrmode and ott conditions are added only for values above 0, so both 0 and the
        // default -1 mean no filter.
        Integer esrMode = Convert.getInt(params.get(MorePars.esrmode.name()), -1);
        Integer ott = Convert.getInt(params.get(MorePars.ott.name()), -1);
        // This stays null when the parameter is absent, and buildOufOfServiceRequest turns null
        // into no condition.
        Boolean outOfService = Convert.getBooleanWithoutDefaoultValue(params.get(MorePars.outOfService.name()));

        NbiFreeSearchFilter freeSearch = request.getFreeSearch();

        try (Connection connection = emsPool.getConnection()) {
            // Geo rows are joined to property rows on pid and limited to the property named
            // OutOfServiceDate; unused optional filters contribute an empty string to and().
            return DSL.select(getSelectedColumns("CYBERIX_OBJ_GEO", "CYBERIX_OBJ_PROP"))
                    .from("CYBERIX_OBJ_GEO")
                    .join("CYBERIX_OBJ_PROP")
                    .on(DSL.dbEquals("CYBERIX_OBJ_GEO.pid", "CYBERIX_OBJ_PROP.pid"))
                    .where(DSL.dbEquals("CYBERIX_OBJ_PROP.ename", DSL.quote("OutOfServiceDate")))
                    .and(availability >= 0 ? DSL.dbEquals(MorePars.available.name(), String.valueOf(availability)) : "")
                    .and(esrMode>0  ? DSL.dbEquals(MorePars.esrmode.name(), String.valueOf(esrMode)) : "")
                    .and(ott>0 ? DSL.dbEquals(MorePars.ott.name(), String.valueOf(ott)) : "")
                    .and(DSL.dbIn(types, "type"))
                    .and(DSL.dbIn(statuses, MorePars.status.name()))
                    .and(buildOufOfServiceRequest(outOfService))
                    .and(buildDomainRequest(domains))
                    .and(buildFreeSearchRequest(freeSearch))
                    .orderBy(Arrays.asList(orderFields), orderType)
                    .fetch(NbiGeoApListItemWithOutOfService.class, connection);

        } catch (Exception ex) {
            // Any failure, including one from getConnection, is logged and rethrown as
            // SystemErrorException carrying the original message.
            Log.l.error("System error while get user list", ex);
            throw new SystemErrorException(ex, "Failed to get user list: " + ex.getMessage());
        }
    }

    /**
     * Qualifies every Field except evalue with the geo table, sending domain through
     * DSL.reverseColumn instead. It then appends the property value aliased as OutOfServiceDate
     * and a computed OutOfService flag.
     */
    private String[] getSelectedColumns(String geoName,
                                        String propName) {

        List<String> selectedColumns = Field.getStringValuesWithoutEvalue()
                .stream()
                .map(field -> field.equals(Field.domain.getRequestName())  ? DSL.reverseColumn(field, geoName) : geoName + "." + field)
                .collect(Collectors.toList());
        selectedColumns.add(propName + "." + "evalue" + " AS " + "OutOfServiceDate");

        // OutOfService is the string 'true' when status equals 3 and 'false' otherwise, using the
        // same status code as the outOfService filter.
        selectedColumns.add("IF(" + DSL.dbEquals(geoName + "." + Field.status.name(), "3") +  ", " + DSL.quote(Boolean.TRUE.toString()) + ", "
                + DSL.quote(Boolean.FALSE.toString()) + ") AS " + "OutOfService");

        return selectedColumns.toArray(new String[0]);
    }

    /**
     * Three states: null adds nothing, true keeps only status 3, and false keeps every other
     * status.
     */
    private String buildOufOfServiceRequest(Boolean outOfService) {
        if (outOfService == null) {
            return "";
        }
        return (outOfService)
                ? DSL.dbEquals(MorePars.status.name(), "3") : DSL.dbNotEquals(MorePars.status.name(), "3");
    }


    /**
     * All terms are ORed inside one pair of parentheses. For example, a nested domain "a.b"
     * contributes a LIKE term on the reversed "%.a.b" pattern plus an equality term on the
     * reversed "a.b".
     */
    private String buildDomainRequest(List<NbiDomainFilter> domains) {

        StringJoiner domainsWheres = new StringJoiner(" OR ", " (", ") ");

        for (NbiDomainFilter domain : domains) {
            if (domain.isNested()) {
                // The "%." prefix is attached after CommonUtils.escapeLike runs on the name alone,
                // so the prefix itself is not escaped.
                domainsWheres.add(Field.domain.name() + " LIKE " + "CONCAT(" + DSL.reverseValue("%." + CommonUtils.escapeLike(domain.getName())) + ")");
            }
            // The equality term is added for every domain, whether nested or not.
            domainsWheres.add(DSL.dbEquals(Field.domain.name(), DSL.reverseValue(domain.getName())));
        }

        return domainsWheres.toString();
    }

    /**
     * Returns an empty string, meaning no condition, when the search string is null or blank.
     * Otherwise it joins the chosen columns' order-by clauses with '/' and matches the trimmed
     * text anywhere in that concatenation.
     */
    private String buildFreeSearchRequest(NbiFreeSearchFilter freeSearch) {
        StringBuilder sb = new StringBuilder();

        if (freeSearch == null || freeSearch.getSearchString() == null || freeSearch.getSearchString().trim()
                .isEmpty()) {
            return sb.toString();
        }

        // Requested names are checked against this class's Field enum but are resolved below
        // through EmsGeoStorage.Field.valueOf; when no fields are requested, every
        // EmsGeoStorage.Field constant is used.
        Stream<String> stream =
                (freeSearch.getFields() != null && freeSearch.getFields().length > 0)
                        ? (Arrays.stream(freeSearch.getFields()))
                        .filter(name -> Field.contains(name))//enum contains
                        : (Arrays.stream(EmsGeoStorage.Field.values())).map(Enum::name);

        List<String> fileds = stream.collect(Collectors.toList());

        // If every requested name is filtered out, no condition is added, so the search is ignored
        // rather than matching nothing.
        if (fileds.size() > 0) {
            String rowConcat = fileds.stream()
                    .map(EmsGeoStorage.Field::valueOf)
                    .map(EmsGeoStorage.Field::getOrderByClause)
                    .collect(Collectors.joining(",", "CONCAT_WS('/',", ")"));

            // For fields [name, city] and the text "abc", this produces CONCAT_WS('/',<name
            // clause>,<city clause>) LIKE CONCAT('%','abc','%').
            sb.append(rowConcat)
                    .append(" LIKE CONCAT('%','")
                    .append(CommonUtils.escapeLike(freeSearch.getSearchString().trim()))
                    .append("','%')");
        }

        return sb.toString();
    }

    /**
     * All rows go into one portion; an empty list yields an empty items array, not null.
     */
    private NbiGeoApListWithOutOfServiceResponse generateGeoReportApItemSingle(List<NbiGeoApListItemWithOutOfService> reportAps) {

        NbiGeoApListWithOutOfServiceResponse response = new NbiGeoApListWithOutOfServiceResponse();
        NbiGeoApListWithOutOfService portion = new NbiGeoApListWithOutOfService();
        portion.setItems(reportAps.toArray(new NbiGeoApListItemWithOutOfService[0]));
        response.setArray(portion);
        return response;
    }

    /**
     * Дополнительные настраиваемые параметры:
     * <ul>
     *   <li>types: список интересующих типов через запятую</li>
     *   <li>orderFields: имена колонок в БД, по которым нужно сортировать, через запятую</li>
     *   <li>orderType: порядок сортировки</li>
     *   <li>available: фильтр по доступности AP (-1 - все AP)</li>
     *   <li>status: фильтр по статусам AP через запятую (3 - снят с обслуживания)</li>
     *   <li>esrmode: фильтр по состоянию ESR (учитываются значения больше 0)</li>
     *   <li>ott: фильтр по доступности OTT (учитываются значения больше 0)</li>
     *   <li>outOfService: true - только снятые с обслуживания, false - все остальные</li>
     * </ul>
     */
    public enum MorePars {
        /**
         * The constant names serve as parameter keys, and for available, status, esrmode and ott
         * they are also the unqualified column names used in the where conditions.
         */
        types,
        orderFields,
        orderType,
        available,
        status,
        esrmode,
        ott,
        outOfService
    }

    /**
     * Column names of the geo table. The enum drives the SELECT list and whitelists order fields
     * and free-search names; evalue is left out of the SELECT list, which adds the property value
     * under an alias instead.
     */
    public enum Field {
        pid,
        lat,
        lon,
        coordinates,
        geoHash,
        type,
        name,
        domain,
        mac,
        ip,
        fwVersion,
        available,
        status,
        statusCause,
        startTime,
        user24,
        user50,
        vap24,
        vap50,
        maxUsers,
        maxTraffic,
        fullName,
        actNumber,
        zip,
        regionId,
        country,
        region,
        district,
        city,
        street,
        house,
        inn,
        building,
        floor,
        office,
        subtype,
        initTime,
        ott,
        uptime,
        esrmode,
        serialNumber,
        evalue;

        /**
         * Matching is exact and case-sensitive, so "Lat" is rejected.
         */
        private static boolean contains(String s) {
            return Arrays.stream(values()).anyMatch(v -> v.name().equals(s));
        }

        private static List<String> getStringValuesWithoutEvalue() {
            return Arrays.stream(values()).filter(field -> field != evalue).map(Field::getRequestName).collect(
                    Collectors.toList());
        }

        /**
         * Returns the constant name, which getSelectedColumns compares against Field.domain to
         * decide when to use the reversed column.
         */
        public String getRequestName() {
            return name();
        }
    }
}
