/*
 * Reads access-point records from the CYBERIX_OBJ_GEO table through the EMS connection pool and
 * turns them into NBI responses. The map path groups a bounding box into grid cells
 * (getAggrGeoObjects) and resolves the shared domain of one cell (getAggrOneGeoObjectDomains).
 * Both rely on getLatLonS for the cell size and on getAggrGeoSqlWhere for filters, so the same
 * properties describe the same cells. The list path pages or dumps full rows, mapped by
 * setNbiGeoApListItems, and the integral-status methods count objects per domain and status. The
 * code treats the domain column as holding names reversed: filters compare against reversed input,
 * selects apply REVERSE, and nested matches use a LIKE prefix.
 */
package org.cyberix.radius.nbi.storage.geo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.ems.CommonGeoObjectCmd;
import org.cyberix.radius.nbi.commander.ems.GetGeoObjectsListCmd;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.db.dsl.DSL;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ems.aplist.GetGeoObjectListRequest;
import org.cyberix.radius.nbi.object.ems.aplist.NbiDomainFilter;
import org.cyberix.radius.nbi.object.ems.aplist.NbiFreeSearchFilter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.apList.NbiApDeviceItem;
import org.cyberix.radius.nbi.object.response.apList.NbiApInfo;
import org.cyberix.radius.nbi.object.response.domains.NbiDomainIntegralStatus;
import org.cyberix.radius.nbi.object.response.domains.NbiDomainsIntegralStatusResponse;
import org.cyberix.radius.nbi.object.response.geo.NbiGeoAp;
import org.cyberix.radius.nbi.object.response.geo.NbiGeoApResponse;
import org.cyberix.radius.nbi.object.response.geo.list.NbiGeoApList;
import org.cyberix.radius.nbi.object.response.geo.list.NbiGeoApListItem;
import org.cyberix.radius.nbi.object.response.geo.list.NbiGetGeoApListResponse;
import org.cyberix.radius.nbi.storage.CyberixStorage;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.queryBuilder.PreparedValueConsumer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Класс для получения данных для аггрегированных гео-путей из БД EMS
 */
@Component
@Lazy
public class EmsGeoStorage extends CyberixStorage {

    /**
     * Well-known-text segment from the south-west to the north-east corner; MBRContains uses its
     * bounding rectangle as the search box. It is formatted with Locale.US so decimals use a dot,
     * e.g. (55.5, 37.1, 56.0, 38.2) gives LINESTRING(55.500000 37.100000, 56.000000 38.200000).
     */
    private static final String LINE_SQL = "LINESTRING(%f %f, %f %f)";
    private static final String AGGR_GEO_DOMAINS_SQL = "select domain from CYBERIX_OBJ_GEO";
    /**
     * Groups rows into grid cells. The two FLOOR placeholders are the cell height and width in
     * degrees, so their values must be bound before any WHERE value. Per cell it yields the
     * smallest pid, the centroid, the object count, summed users, VAPs and availability, and the
     * largest maxUsers and maxTraffic. getAggrGeoObjects reads these columns by position, so this
     * order is fixed.
     */
    private static final String AGGR_GEO_SQL
            = "select MIN(pid), AVG(lat), AVG(lon), count(pid), SUM(user24), SUM(user50), MAX(maxUsers), " +
            "MAX(maxTraffic), SUM(available), FLOOR((lat) / ?) as latd, FLOOR((lon) / ?) as lond, SUM(vap24), " +
            "SUM(vap50)"
                    + "from CYBERIX_OBJ_GEO";
    /**
     * Looks up one object's name and readable domain by pid; getAggrGeoObjects runs it once for
     * each single-object cell.
     */
    private static final String ONE_GEO_SQL = "select name, REVERSE(domain) from CYBERIX_OBJ_GEO where pid=?";


    /**
     * Pool for the EMS database; every public method takes its connections from here.
     */
    private final ConnectionPool emsPool;

    /**
     * Receives the pool bean qualified as emsPool; because the component is marked lazy, the bean
     * is created on first use.
     */
    @Autowired
    public EmsGeoStorage(@Qualifier("emsPool") ConnectionPool emsPool) {
        this.emsPool = emsPool;
    }

    /**
     * Получить домен из таблицы для аггрегированного пути
     *
     * @param wsLat   широта 1-й точки
     * @param wsLon   долгота 1-й точки
     * @param neLat   широта 2-й точки
     * @param neLon   долгота 2-й точки
     * @param latD    широта квадрата
     * @param lonD    долгота квадрата
     * @param role    cедержит роль и домен
     * @return общий домен найденных объектов
     * @throws CyberixException
     */
    public String getAggrOneGeoObjectDomains(
            Double wsLat, Double wsLon, Double neLat, Double neLon, Integer latD, Integer lonD, Properties properties
            , UserDetails role) throws CyberixException {
        // Collects the domain of each group; the GROUP BY below makes each stored domain appear
        // once.
        List<String> domains = new ArrayList<>();
        // Формируем полный запрос к БД...
        Log.l.debug("Domain: sql start");
        StringBuilder sb = new StringBuilder(AGGR_GEO_DOMAINS_SQL);

        List<PreparedValueConsumer> values = new LinkedList<>();
        // Filter values are appended to values in the same order as their placeholders appear in
        // the WHERE text. This matters because the binding loop below is purely positional.
        StringJoiner where = getAggrGeoSqlWhere(wsLat, wsLon, neLat, neLon, properties, role, values);

        // Оригинального значения для выборки нет, расчитываем его сами
        CyberixPair<Double, Double> latlons = getLatLonS(wsLon, neLon, properties);
        // Дополняем запрос к БД данными о аггрегации
        where.add("FLOOR((lat) / ?)=? and FLOOR((lon) / ?)=?");
        // The cell clause is added after all filters, so its four values go last: height, row
        // index, width, column index. The caller must pass the same bbox and lonn property it used
        // for getAggrGeoObjects, or the recomputed cell size differs and latD/lonD point at
        // another cell. Example: lonn 6 over a 6-degree width gives 0.6 by 1.0 cells, and latD 92
        // selects latitudes from 55.2 up to 55.8.
        values.add((i, s) -> s.setDouble(i, latlons.getParamOne()));
        values.add((i, s) -> s.setInt(i, latD));
        values.add((i, s) -> s.setDouble(i, latlons.getParamTwo()));
        values.add((i, s) -> s.setInt(i, lonD));

        // The joiner's own prefix supplies WHERE; it always holds the bbox condition, so it is
        // never empty here.
        sb.append(where.toString());

        String commonDomain;
        // Appended after the WHERE text, so grouping applies only to rows inside the chosen cell.
        sb.append(" GROUP BY domain");
        try (Connection conn = emsPool.getConnection();
             PreparedStatement statement = conn.prepareStatement(sb.toString())) {
            setSqlInfo(conn, sb.toString());
            // JDBC placeholders are 1-based, hence i + 1.
            for (int i = 0; i < values.size(); i++) {
                values.get(i).apply(i + 1, statement);
            }

            try (ResultSet rs = statement.executeQuery();) {
                while (rs.next()) {
                    String domain = rs.getString(1);
                    domains.add(domain);
                    Log.l.debug("Domain: %s", domain);
                }
                // Reduces the group domains to one value through DomainUtils.getCommonDomain; with
                // no matching rows, the list passed in is empty.
                commonDomain = DomainUtils.getCommonDomain(domains);
            }
        } catch (SQLException se) {
            Log.db.error("SQL error while get objects from CYBERIX_OBJ_GEO", se);
            throw new DBException(emsPool.getName(), se);
        } catch (CyberixException ee) {
            throw ee;
        } catch (Exception ex) {
            Log.l.error("System error while get objects from CYBERIX_OBJ_GEO", ex);
            throw new SystemErrorException(
                    ex, "System error while get objects from CYBERIX_OBJ_GEO"
            );
        }
        return commonDomain;
    }

    /**
     * Derives the cell size from the requested width. The longitude span divided by the lonn
     * property (default 6) is the cell width, and the height is 0.6 of that width. Example: wsLon
     * 30 and neLon 36 give 6/6 = 1.0 degree wide and 0.6 degree high cells. lonn must be stored as
     * an Integer for the cast. A value of zero gives infinite sizes under double division, and
     * neLon below wsLon gives negative sizes.
     */
    private CyberixPair<Double, Double> getLatLonS(Double wsLon, Double neLon, Properties properties) {
        // Высчитываем сами если нет данных
        final int lonnFlt = (int) properties.getOrDefault(CommonGeoObjectCmd.MorePars.lonn, 6);
        double lond = neLon - wsLon;
        double lons = (lond) / lonnFlt;
        double lats = lons * 0.6;
        Log.l.debug("Lat %f, Lon %f/%d = %f", lats, lond, lonnFlt, lons);
        return new CyberixPair<>(lats, lons);
    }

    /**
     * Builds the filter shared by both aggregated queries and appends the matching bind actions to
     * values in placeholder order, so the caller must add values for any earlier placeholders
     * first. Absent properties fall back to neutral values (range 0; available, esrmode and ott
     * -1), which disable those filters. The joiner is returned still open, so callers can add
     * conditions whose values bind after these.
     */
    private StringJoiner getAggrGeoSqlWhere
            (Double wsLat, Double wsLon, Double neLat, Double neLon, Properties properties, UserDetails role, List<PreparedValueConsumer> values) {
        // Выясняем все остальные параметры (фильтрация выбранной области)
        final int rangeFlt = (int) properties.getOrDefault(CommonGeoObjectCmd.MorePars.range, 0);
        final String typesFlt = (String) properties.get(CommonGeoObjectCmd.MorePars.types);
        final String domainFlt = (String) properties.get(CommonGeoObjectCmd.MorePars.domain);
        final int availableFlt = (int) properties.getOrDefault(CommonGeoObjectCmd.MorePars.available, -1);
        final String statusFlt = (String) properties.get(CommonGeoObjectCmd.MorePars.status);
        final int esrMode = (int) properties.getOrDefault(CommonGeoObjectCmd.MorePars.esrmode, -1);
        final int ott = (int) properties.getOrDefault(CommonGeoObjectCmd.MorePars.ott, -1);

        // Добавляем условие для поиска в диапазоне
        StringJoiner where = new StringJoiner(" AND ", " WHERE ", " ");
        where.setEmptyValue("");
        where.add("MBRContains(GeomFromText(?), coordinates)");
        where.add("coordinates != Point(0, 0)");
        // The bbox condition comes first, so its string is the first value this method adds.
        String line = String.format(Locale.US, LINE_SQL, wsLat, wsLon, neLat, neLon);
        values.add((i, s) -> s.setString(i, line));

        // Добавляем условие для поиска по списку доменов
        final List<NbiDomainFilter> domains;
        // An explicit domain property replaces the user's own domain list. Without it, the filters
        // come from role, which must then be non-null.
        if (domainFlt != null) {
            domains = Collections.singletonList(
                    DomainUtils.toDomainFilter(domainFlt)
            );
        } else {
            domains = role.getDomainFilterList();
        }
        // Domains are OR-ed inside one parenthesised group, so they do not mix with the
        // surrounding AND filters.
        StringJoiner domainsWheres = new StringJoiner(" OR ", " (", ") ");
        for (NbiDomainFilter domain : domains) {
            values.add((i, s) -> s.setString(i, domain.getName()));
            // Nested filters also match child domains. Stored values are reversed, so name a.b
            // becomes b.a, and LIKE 'b.a.%' matches the stored b.a.c, which is domain c.a.b. The
            // reversed name goes through CommonUtils.escapeLike before the wildcard suffix is
            // added.
            if (domain.isNested()) {
                String reverseDomain = new StringBuilder(domain.getName()).reverse().toString();
                values.add((i, s) -> s.setString(i, CommonUtils.escapeLike(reverseDomain) + ".%"));
                // todo fix this extra string build
                domainsWheres.add("domain = REVERSE(?) OR domain LIKE ?");
            } else {
                domainsWheres.add("domain = REVERSE(?)");
            }
        }
        where.add(domainsWheres.toString());

        // Добавляем параметры для многих запросов
        if (availableFlt >= 0) {
            where.add("available = ?");
            values.add((i, s) -> s.setInt(i, availableFlt));
        }
        // Дополнительные параметры
        if (rangeFlt == 24) {
            where.add("vap24 = ?");
            // Range 24 or 50 keeps only objects whose vap24 or vap50 column equals 1; any other
            // range adds no condition.
            values.add((i, s) -> s.setInt(i, 1));
        } else if (rangeFlt == 50) {
            where.add("vap50 = ?");
            values.add((i, s) -> s.setInt(i, 1));
        }
        // The list is split on double quotes, backticks, single quotes, commas and spaces, so
        // 'WEP', 'WPA' yields WEP and WPA plus empty pieces, which are skipped. Each kept type
        // gets its own placeholder in the IN list. Input made only of separators splits to an
        // empty array, and if nothing remains no type condition is added.
        if (typesFlt != null && typesFlt.length() > 0) {
            StringJoiner inClause = new StringJoiner(",", "(", ")");
            boolean has = false;
            // res-filter-type-9='WEP'
            String[] type = typesFlt.split("[\"`', ]");
            // TYPE IN ('type1', 'type2')
            if (type.length > 0) {
                for (String t : type) {
                    if (!t.isEmpty()) {
                        inClause.add("?");
                        values.add((i, s) -> s.setString(i, t));
                        has = true;
                    }
                }
                if (has) {
                    where.add("type IN " + inClause.toString());
                }
            }
        }
        // Each piece that parses as an integer becomes one IN placeholder; other pieces, including
        // the empty ones between separators, are only logged at debug level. Example: '1, x, 3'
        // yields status IN (?,?) bound to 1 and 3.
        if (statusFlt != null && !statusFlt.isEmpty()) {
            StringJoiner inClause = new StringJoiner(",", "(", ")");
            boolean has = false;
            // status IN (1, 2, 3)
            String[] status = statusFlt.split("[\"`', ]");
            if (status.length > 0) {
                for (String st : status) {
                    try {
                        int sti = Integer.parseInt(st);
                        Log.l.debug("With status %d", sti);
                        inClause.add("?");
                        values.add((i, s) -> s.setInt(i, sti));
                        has = true;
                    } catch (NumberFormatException ne) {
                        Log.l.debug("Invalid status format (not integer): %s", st);
                    }
                }
            }
            if (has) {
                where.add("status IN " + inClause.toString());
            }
        }
        // esrmode and ott filter only when they are zero or more; the -1 default skips them.
        if (esrMode >= 0) {
            where.add("esrmode = ?");
            values.add((i, s) -> s.setInt(i, esrMode));
        }

        if (ott >= 0) {
            where.add("ott = ?");
            values.add((i, s) -> s.setInt(i, ott));
        }

        return where;
    }

    /**
     * Получить аггрегированный список точек по координатам
     *
     * @param wsLat   широта 1-й точки
     * @param wsLon   долгота 1-й точки
     * @param neLat   широта 2-й точки
     * @param neLon   долгота 2-й точки
     * @param role    cедержит роль и домен
     * @return аггрегированные точки и итоговые данные
     * @throws CyberixException
     */
    public NbiGeoApResponse getAggrGeoObjects(Double wsLat, Double wsLon, Double neLat, Double neLon, Properties properties
            , UserDetails role) throws CyberixException {
        // Connection and statements are handled by hand. The finally block hands both statements
        // to closeSql and returns the connection to emsPool on every exit, so these variables
        // start as null and are assigned inside the try.
        Connection conn = null;
        PreparedStatement statement = null;
        PreparedStatement statement2 = null;
        try
        {
            conn = emsPool.getConnection();

            // Формируем полный запрос к БД...
            StringBuilder sb = new StringBuilder(AGGR_GEO_SQL);
            List<PreparedValueConsumer> values = new LinkedList<>();

            // Оригинального значения для выборки нет, расчитываем его сами
            CyberixPair<Double, Double> latlons = getLatLonS(wsLon, neLon, properties);

            // Дополняем запрос к БД данными о аггрегации
            values.add((i, s) -> s.setDouble(i, latlons.getParamOne()));
            // The two cell-size values are added before the WHERE values because the FLOOR
            // placeholders in the SELECT list come first in the SQL text. The first value divides
            // lat (height), the second divides lon (width).
            values.add((i, s) -> s.setDouble(i, latlons.getParamTwo()));

            // This is the same filter builder as the single-cell domain lookup, so both see the
            // same rows for the same properties.
            StringJoiner where = getAggrGeoSqlWhere(wsLat, wsLon, neLat, neLon, properties, role, values);


            // Группировка должна быть всегда
            sb.append(where.toString());
            // Grouping by the FLOOR indexes makes each result row one grid cell. With 0.6 by 1.0
            // cells, points at (55.3, 37.2) and (55.7, 37.9) both land in cell 92/37 and are
            // averaged into one marker.
            sb.append(" GROUP BY latd, lond");

            setSqlInfo(conn, sb.toString());
            statement = conn.prepareStatement(sb.toString());
            for (int i = 0; i < values.size(); i++)
                values.get(i).apply(i + 1, statement);

            // Running totals across all cells: counts are summed, while maxUsers and maxTraffic
            // keep the largest per-cell maximum. The total therefore reports the peak of any
            // single object, not a sum.
            ArrayList<NbiGeoAp> result = new ArrayList<>();
            long totalAPOnline = 0;
            long totalAPOffline = 0;
            long totalUser24Online = 0;
            long totalUser50Online = 0;
            long totalVAPOn24 = 0;
            long totalVAPOn50 = 0;
            long totalMaxUsers = 0;
            double totalMaxTraffic = 0;

            try (ResultSet rs = statement.executeQuery();) {
                while (rs.next()) {
                    int pid = rs.getInt(1);
                    double lat = rs.getDouble(2);
                    double lon = rs.getDouble(3);
                    // Columns are read by position and must follow AGGR_GEO_SQL's select order;
                    // counts and sums are read with getInt and widened to long.
                    long size = rs.getInt(4);
                    long u24 = rs.getInt(5);
                    long u5 = rs.getInt(6);
                    long maxUsers = rs.getInt(7);
                    double maxTraffic = rs.getDouble(8);
                    long available = rs.getInt(9);
                    int dlat = rs.getInt(10);
                    int dlon = rs.getInt(11);
                    long vap24 = rs.getInt(12);
                    long vap5 = rs.getInt(13);

                    NbiGeoAp geoAp = new NbiGeoAp();

                    //If only one - set object's ID
                    if(size == 1) {
                        // Only a cell holding exactly one object gets an NbiApInfo. It carries
                        // MIN(pid), which is then that object's pid. Multi-object cells have no
                        // NbiApInfo and are skipped in the name lookup below.
                        NbiApInfo apInfo = new NbiApInfo();
                        apInfo.setEmsObjectId(pid);
                        geoAp.setApInfo(apInfo);
                    }

                    geoAp.setLatitude(lat);
                    geoAp.setLongitude(lon);
                    geoAp.setLatD(dlat);
                    geoAp.setLonD(dlon);
                    geoAp.setUserOnline24(u24);
                    geoAp.setUserOnline50(u5);
                    geoAp.setApOnline(available);

                    // Offline count is the cell size minus the summed available column, e.g. 5
                    // objects with available summing to 3 gives 2 offline.
                    long offline = (size - available);
                    geoAp.setApOffline(offline);
                    geoAp.setMaxUsers(maxUsers);
                    geoAp.setMaxTraffic(maxTraffic);
                    geoAp.setVapOn24(vap24);
                    geoAp.setVapOn50(vap5);

                    // Добавляем все найденные данные, попутно высчитывая данные для total
                    totalAPOnline += available;
                    totalAPOffline += offline;
                    totalUser24Online += u24;
                    totalUser50Online += u5;
                    totalMaxUsers = Math.max(totalMaxUsers, maxUsers);
                    totalMaxTraffic = Math.max(totalMaxTraffic, maxTraffic);
                    totalVAPOn24 += vap24;
                    totalVAPOn50 += vap5;

                    result.add(geoAp);
                }
            }

            // для каждой точки получаем название, соответствующее pid
            statement2 = conn.prepareStatement(ONE_GEO_SQL);
            // This second pass runs after the grouped result set is closed. One prepared statement
            // is rebound for each single-object cell to fetch its name and readable domain. If no
            // row comes back, the cell keeps only its pid.
            for (NbiGeoAp ap : result) {
                final NbiApInfo apInfo = ap.getApInfo();
                if (apInfo != null) {
                    statement2.setInt(1, apInfo.getEmsObjectId());
                    try (ResultSet rs = statement2.executeQuery()) {
                        if (rs.next()) {
                            apInfo.setName(rs.getString(1));
                            apInfo.setDomain(rs.getString(2));
                        }
                    }
                }
            }

            // Формируем ответ
            NbiGeoApResponse response = new NbiGeoApResponse();

            // Основная часть
            response.setObjects(result.toArray(new NbiGeoAp[result.size()]));

            // Вывод Total в конце
            NbiGeoAp totalInfo = new NbiGeoAp();

            // The total entry carries no coordinates or grid indexes, only the summed and maximal
            // figures gathered above.
            totalInfo.setApOnline(totalAPOnline);
            totalInfo.setApOffline(totalAPOffline);
            totalInfo.setUserOnline24(totalUser24Online);
            totalInfo.setUserOnline50(totalUser50Online);
            totalInfo.setVapOn24(totalVAPOn24);
            totalInfo.setVapOn50(totalVAPOn50);
            totalInfo.setMaxUsers(totalMaxUsers);
            totalInfo.setMaxTraffic(totalMaxTraffic);

            response.setTotal(totalInfo);
            return response;

        } catch (SQLException se) {
            Log.db.error("SQL error while get objects from CYBERIX_OBJ_GEO", se);
            // Here the DBException names the pool by the literal cyberix_ems rather than through
            // emsPool.getName().
            throw new DBException("cyberix_ems", se, "SQL error while get objects from CYBERIX_OBJ_GEO");
        } catch (CyberixException ee) {
            throw ee;
        } catch (Exception ex) {
            Log.l.error("System error while get objects from CYBERIX_OBJ_GEO", ex);
            throw new SystemErrorException(ex, "System error while get objects from CYBERIX_OBJ_GEO");
        } finally {
            closeSql(statement);
            closeSql(statement2);
            emsPool.returnConnection(conn);
        }
    }

    /**
     * Class of sort item database geo object table
     */
    public interface SortableField {
        /**
         * Return nbi rpc request field name of geo object table
         *
         * @return nbi rpc geo object list request
         */
        String getRequestName();

        /**
         * Return database geo object table field name for order by construction
         *
         * @return database geo object table field name for order by construction
         */
        String getOrderByClause();

    }

    /**
     * Class of database geo object table
     */
    public static enum Field implements SortableField {
        /**
         * The constants are column names of CYBERIX_OBJ_GEO. Their names form the whitelist for
         * sort and search fields, checked through contains, and getAllGeoObjectsList selects every
         * one of them.
         */
        pid,
        lat,
        lon,
        coordinates,
        geoHash,
        type,
        name,
        /**
         * domain is stored reversed, so its clause REVERSE(domain) gives the readable form to
         * free-text search; every other constant uses its own name.
         */
        domain("REVERSE(domain)"),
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
        serialNumber;

        /**
         * Initialised to the constant's name before any constructor body runs. The no-argument
         * constructor leaves it as the name, and the one-argument constructor overwrites it.
         */
        private String sortClause = this.name();

        Field() {

        }

        Field(String sortClause) {
            this.sortClause = sortClause;
        }

        /**
         * Exact, case-sensitive match against constant names. Callers filter with it before
         * Field.valueOf, which throws on unknown names.
         */
        private static boolean contains(String s) {
            return Arrays.stream(Field.values()).anyMatch(v -> v.name().equals(s));
        }

        @Override
        public String getRequestName() {
            return this.name();
        }

        /**
         * Used to build the free-search CONCAT_WS expression; the ORDER BY built in
         * getGeoObjectsList uses the plain request name instead.
         */
        @Override
        public String getOrderByClause() {
            return sortClause;
        }

    }
    /**
     * Column list for the paged query. domain is selected as REVERSE(domain) under its own alias,
     * so setNbiGeoApListItems reads it by the name domain. Every column that setNbiGeoApListItems
     * reads by name must appear here. Columns such as coordinates, geoHash and fwVersion are left
     * out.
     */
    private static final String SELECT_EXPR_FIELDS =
            String.join(", ",
                    Field.pid.name(),
                    Field.name.name(),
                    "REVERSE(" + Field.domain.name() + ") " + Field.domain.name(),
                    Field.available.name(),
                    Field.status.name(),
                    Field.statusCause.name(),
                    Field.startTime.name(),
                    Field.uptime.name(),
                    Field.ip.name(),
                    Field.mac.name(),
                    Field.maxTraffic.name(),
                    Field.maxUsers.name(),
                    Field.user24.name(),
                    Field.user50.name(),
                    Field.actNumber.name(),
                    Field.zip.name(),
                    Field.fullName.name(),
                    Field.inn.name(),
                    Field.regionId.name(),
                    Field.country.name(),
                    Field.region.name(),
                    Field.city.name(),
                    Field.district.name(),
                    Field.street.name(),
                    Field.building.name(),
                    Field.house.name(),
                    Field.floor.name(),
                    Field.office.name(),
                    Field.lat.name(),
                    Field.lon.name(),
                    Field.type.name(),
                    Field.subtype.name(),
                    Field.esrmode.name(),
                    Field.serialNumber.name()
            );

    /**
     * Gets geo objects
     *
     * @param body             nbi rpc request body
     * @param domains list domain filter
     * @return geo objects list response
     * @throws CyberixException
     */
    public NbiGetGeoApListResponse getGeoObjectsList(
            GetGeoObjectListRequest body,
            List<NbiDomainFilter> domains
    ) throws CyberixException {

        // Builds a page query and a COUNT(*) query from one WHERE clause, so the page and the
        // total use identical filters. Parameters come from the request's name-value array. When
        // absent they default to available -1, limit 100, offset 0, esrmode -1 and ott -1, and
        // list parameters default to an empty string.
        final NbiFreeSearchFilter freeSearch = body.getFreeSearch();

        // A null parameter map is replaced with an empty one, so every lookup below returns null
        // instead of failing.
        final Map<String, String> params = Optional.ofNullable(NbiParameterArray.toMap(body.getParams())).orElse(Collections.emptyMap());
        final Integer availability = Convert.getInt(params.get(GetGeoObjectsListCmd.MorePars.available.name()), -1);
        final Integer limit = Convert.getInt(params.get(GetGeoObjectsListCmd.MorePars.limit.name()), 100);
        final Integer offset = Convert.getInt(params.get(GetGeoObjectsListCmd.MorePars.offset.name()), 0);
        // List parameters use the same separator set as the aggregated filters. An absent value
        // splits to one empty string, so these arrays are never null or empty.
        final String[] orderFields = StringUtils.defaultString(params.get(GetGeoObjectsListCmd.MorePars.orderFields.name())).split("[\"`', ]");
        final String orderType = params.get(GetGeoObjectsListCmd.MorePars.orderType.name());
        // Each piece is converted with Convert.getInt using -1 as the default; entries below zero
        // are dropped when the IN list is built.
        final Integer[] statuses = Arrays.stream(StringUtils.defaultString(params.get(GetGeoObjectsListCmd.MorePars.status.name())).split("[\"`', ]"))
                .map(s -> Convert.getInt(s, -1))
                .toArray(Integer[]::new);
        final String[] types = StringUtils.defaultString(params.get(GetGeoObjectsListCmd.MorePars.types.name())).split("[\"`', ]");

        final Integer esrMode = Convert.getInt(params.get(GetGeoObjectsListCmd.MorePars.esrmode.name()), -1);

        final Integer ott = Convert.getInt(params.get(GetGeoObjectsListCmd.MorePars.ott.name()), -1);


        StringBuilder portionQuery = new StringBuilder();
        StringBuilder countQuery = new StringBuilder();
        // Only the connection is held for the whole method; both statements are opened later in
        // nested try-with-resources blocks.
        try (Connection conn = emsPool.getConnection()) {


            portionQuery.append("SELECT ");
            portionQuery.append(SELECT_EXPR_FIELDS); // select fields list (exclude other such as coordinates, geoHash, fwVersion and others TODO fix to custom fields set
            portionQuery.append(" FROM CYBERIX_OBJ_GEO ");

            countQuery.append("SELECT COUNT(*) FROM CYBERIX_OBJ_GEO ");

            // whereValues binds both queries, so it may only hold values for placeholders inside
            // the WHERE text; the LIMIT values live in a separate list.
            List<PreparedValueConsumer> whereValues = new LinkedList<>();
            StringJoiner sbWhere = new StringJoiner(" AND ", " WHERE ", " ");
            sbWhere.setEmptyValue("");

            {
                // Domain filters come from the caller, not the request. They are OR-ed inside one
                // group and match the stored reversed value exactly or, for nested filters, by
                // reversed prefix.
                final StringJoiner domainsWheres = new StringJoiner(" OR ", " (", ") ");
                for (NbiDomainFilter domain : domains) {
                    whereValues.add((i, s) -> s.setString(i, domain.getName()));
                    if (domain.isNested()) {
                        String reverseDomain = new StringBuilder(domain.getName()).reverse().toString();
                        whereValues.add((i, s) -> s.setString(i, CommonUtils.escapeLike(reverseDomain) + ".%"));
                        domainsWheres.add("domain = REVERSE(?) OR domain LIKE ?");
                    } else {
                        domainsWheres.add("domain = REVERSE(?)");
                    }
                }
                sbWhere.add(domainsWheres.toString());
            }

            // Only non-negative statuses get placeholders; if none remain, as for an absent
            // parameter, no status condition is added.
            if (statuses != null && statuses.length > 0) {
                StringJoiner inClause = new StringJoiner(",", "(", ")");
                boolean has = false;
                for (Integer status : statuses) {
                    if (status != null && status >= 0) {
                        inClause.add("?");
                        whereValues.add((i, s) -> s.setInt(i, status));
                        has |= true;
                    }
                }
                if (has) {
                    sbWhere.add("status IN " + inClause.toString());
                }
            }

            if (availability >= 0) {
                sbWhere.add("available = ?");
                whereValues.add((i, s) -> s.setInt(i, availability));
            }

            // Empty pieces from the split are skipped; the type condition appears only if at least
            // one type remains.
            if (types != null && types.length > 0) {
                StringJoiner inClause = new StringJoiner(",", "(", ")");
                boolean has = false;
                for (String t : types) {
                    if (!t.isEmpty()) {
                        inClause.add("?");
                        whereValues.add((i, s) -> s.setString(i, t));
                        has = true;
                    }
                }
                if (has) {
                    sbWhere.add("type IN " + inClause.toString());
                }

            }


            // Free search runs only for a non-blank string. The trimmed string is matched anywhere
            // inside the chosen columns, joined with '/' by CONCAT_WS.
            if (freeSearch != null &&
                    freeSearch.getSearchString() != null &&
                    !freeSearch.getSearchString().trim().isEmpty()
            ) {
                final Stream<String> stream;
                // Requested field names that are not in Field are dropped, so a list of only
                // unknown names adds no search condition; without a list, every Field is searched.
                if (freeSearch.getFields() != null && freeSearch.getFields().length > 0) {
                    stream = Arrays.stream(freeSearch.getFields()).filter(Field::contains);
                } else {
                    stream = Arrays.stream(Field.values()).map(Field::name);
                }

                final List<String> fileds = stream.collect(Collectors.toList());

                if (fileds.size() > 0) {

                    // Each name is mapped to its Field's clause, so domain is searched in readable
                    // form via REVERSE(domain). Example: fields name and city give
                    // CONCAT_WS('/',name,city) LIKE CONCAT('%', ?, '%'), which for 'Park' matches
                    // a row whose joined text is 'Main Park/Springfield'.
                    String rowConcat = fileds.stream()
                            .map(Field::valueOf)
                            .map(Field::getOrderByClause)
                            .collect(Collectors.joining(",", "CONCAT_WS('/',", ")")); // todo this separator is hard coded

                    sbWhere.add(rowConcat + " LIKE CONCAT('%', ?, '%')");
                    whereValues.add((i, s) -> s.setString(i, CommonUtils.escapeLike(freeSearch.getSearchString().trim())));
                }
            }

            // esr mode
            if (esrMode >= 0) {
                sbWhere.add("esrmode = ?");
                whereValues.add((i, s) -> s.setInt(i, esrMode));
            }

            // ott
            if (ott >= 0) {
                sbWhere.add("ott = ?");
                whereValues.add((i, s) -> s.setInt(i, ott));
            }

            // The same WHERE text is appended to both queries, so whereValues bind identically to
            // each.
            portionQuery.append(sbWhere);
            countQuery.append(sbWhere);

            // Because orderFields is never empty, this branch depends on orderType alone, and
            // without it the page is ordered by pid. When orderType is present, only known Field
            // names enter ORDER BY. The clause is added only if at least one field survives and
            // the direction is blank, ASC or DESC in any case; otherwise the page has no ORDER BY
            // at all.
            if (orderFields != null && orderFields.length > 0 && orderType != null) {

                StringJoiner fieldsClause = new StringJoiner(",", " ORDER BY ", " ");
                boolean has = false;
                // only known columns and sort directions are put into ORDER BY
                for (String orderField : orderFields) {
                    if (orderField != null && Field.contains(orderField.trim())) {
                        // Raw column names are used here rather than getOrderByClause, so sorting
                        // by domain orders by the stored reversed value.
                        fieldsClause.add(orderField.trim());
                        has = true;
                    }
                }
                final String direction = orderType.trim();
                if (has && (direction.isEmpty() || "ASC".equalsIgnoreCase(direction) || "DESC".equalsIgnoreCase(direction))) {
                    portionQuery.append(fieldsClause.toString());
                    portionQuery.append(direction);
                }
            } else {
                // if search only by name or other  do order by pid
                portionQuery.append(" ORDER BY pid ");
            }


            // LIMIT placeholders follow the WHERE ones and exist only in the page query; in MySQL
            // syntax LIMIT ?, ? reads as offset, then row count.
            List<PreparedValueConsumer> limitValues = new LinkedList<>();

            // limit params
            portionQuery.append(" LIMIT ?, ?");
            // Example: offset 200 and limit 50 return rows 201 to 250 of the ordered result.
            limitValues.add((i, s) -> s.setInt(i, offset != null ? offset : 0));
            limitValues.add((i, s) -> s.setInt(i, limit != null ? limit : 100));


            Log.db.debug("portionQuery %s", portionQuery);
            Log.db.debug("countQuery %s", countQuery);

            try (PreparedStatement portionStmt = conn.prepareStatement(portionQuery.toString())) {
                try (PreparedStatement countStmt = conn.prepareStatement(countQuery.toString())) {

                    // The page binds the n WHERE values at positions 1..n and the two LIMIT values
                    // at n+1 and n+2; the count query binds only the WHERE values.
                    List<PreparedValueConsumer> portionValues = new LinkedList<>();
                    portionValues.addAll(whereValues);
                    portionValues.addAll(limitValues);
                    for (int i = 0; i < portionValues.size(); i++) {
                        portionValues.get(i).apply(i + 1, portionStmt);
                    }
                    for (int i = 0; i < whereValues.size(); i++) {
                        whereValues.get(i).apply(i + 1, countStmt);
                    }
                    // Both result sets are open at once on one connection. The page rows are
                    // mapped first, then the count row supplies total, which stays unset if no row
                    // comes back.
                    try (ResultSet rs = portionStmt.executeQuery()) {
                        try (ResultSet crs = countStmt.executeQuery()) {
                            NbiGetGeoApListResponse response = setNbiGeoApListItems(rs);
                            if (crs.next()) {
                                response.setTotal(crs.getLong(1));
                            }
                            return response;
                        }
                    }
                }
            }
        } catch (SQLException se) {
            // The SQL error log includes both query texts, so the statement that failed can be
            // seen.
            Log.db.error(String.format("SQL error while get objects from CYBERIX_OBJ_GEO. %s; %s", portionQuery, countQuery), se);
            throw new DBException("cyberix_ems", se, "SQL error while get objects from CYBERIX_OBJ_GEO");
        } catch (CyberixException ee) {
            throw ee;
        } catch (Exception ex) {
            Log.l.error("System error while get objects from CYBERIX_OBJ_GEO", ex);
            throw new SystemErrorException(ex, "System error while get objects from CYBERIX_OBJ_GEO");
        }
    }


    /**
     * Gets geo objects
     *
     * @param body             nbi rpc request body
     * @param domains list domain filter
     * @return geo objects list response
     * @throws CyberixException
     */
    public NbiGetGeoApListResponse getAllGeoObjectsList(
            GetGeoObjectListRequest body,
            List<NbiDomainFilter> domains
    ) throws CyberixException {

        // Returns every matching row, with no LIMIT and no count query, and builds literal SQL
        // through the DSL helper instead of placeholders. It also adds a MAC-list filter and
        // filters on esrmode and ott only when they are above zero. Total is fixed at 0.
        final NbiFreeSearchFilter freeSearch = body.getFreeSearch();

        final Map<String, String> params = Optional.ofNullable(NbiParameterArray.toMap(body.getParams())).orElse(Collections.emptyMap());
        final Integer availability = Convert.getInt(params.get(GetGeoObjectsListCmd.MorePars.available.name()), -1);
        final String[] orderFields = StringUtils.defaultString(params.get(GetGeoObjectsListCmd.MorePars.orderFields.name())).split("[\"`', ]");
        final String orderType = params.get(GetGeoObjectsListCmd.MorePars.orderType.name());
        final Integer[] statuses = Arrays.stream(StringUtils.defaultString(params.get(GetGeoObjectsListCmd.MorePars.status.name())).split("[\"`', ]"))
                .map(s -> Convert.getInt(s, -1))
                .toArray(Integer[]::new);
        final String[] types = StringUtils.defaultString(params.get(GetGeoObjectsListCmd.MorePars.types.name())).split("[\"`', ]");

        final Integer esrMode = Convert.getInt(params.get(GetGeoObjectsListCmd.MorePars.esrmode.name()), -1);

        final Integer ott = Convert.getInt(params.get(GetGeoObjectsListCmd.MorePars.ott.name()), -1);

        // The MAC list is split like the other list parameters and passed to DSL.dbIn on the mac
        // column.
        final String [] macs = StringUtils.defaultString(params.get(GetGeoObjectsListCmd.MorePars.macList.name())).split("[\"`', ]");

        final StringJoiner domainsWheres = new StringJoiner(" OR ", " (", ") ");
        // A nested filter is marked by prefixing its name with a dot before it goes to
        // DomainUtils.getNestedDomainClause, which yields each OR term for the domain column.
        domains.forEach(domain -> domainsWheres.add(DomainUtils.getNestedDomainClause((domain.isNested() ? "." : "") + domain.getName(),
                null, Field.domain.name(), true)));
        final StringBuilder freeSearchFilter = new StringBuilder();
        // StringUtils.isNotBlank rejects null, empty and whitespace-only strings.
        if (freeSearch != null && StringUtils.isNotBlank(freeSearch.getSearchString())) {
            final Stream<String> stream;
            if (freeSearch.getFields() != null && freeSearch.getFields().length > 0) {
                stream = Arrays.stream(freeSearch.getFields()).filter(Field::contains);
            } else {
                stream = Arrays.stream(Field.values()).map(Field::name);
            }

            final List<String> fields = stream.collect(Collectors.toList());
            if (fields.size() > 0) {
                // Uses the same field whitelist and CONCAT_WS expression as the paged search, but
                // the trimmed string is embedded as text. After escapeLike, backslashes and single
                // quotes are doubled, so it's becomes it''s inside the literal.
                String rowConcat = fields.stream()
                        .map(Field::valueOf)
                        .map(Field::getOrderByClause)
                        .collect(Collectors.joining(",", "CONCAT_WS('/',", ")")); // todo this separator is hard coded
                // the search string is placed into a SQL string literal, so quotes and backslashes are escaped
                freeSearchFilter
                        .append(rowConcat)
                        .append(" LIKE CONCAT('%', '")
                        .append(CommonUtils.escapeLike(freeSearch.getSearchString().trim())
                                .replace("\\", "\\\\").replace("'", "''"))
                        .append("', '%')");
            }
        }

        // Declared outside the try, so the SQL catch can log the text that failed.
        String portionQuery = null;
        try (Connection conn = emsPool.getConnection()) {
            // Every Field is selected, with domain wrapped by DSL.reverseColumn so
            // setNbiGeoApListItems can read it by name. Filters that do not apply pass an empty
            // string to and().
            portionQuery = DSL.select(Arrays.stream(Field.values())
                            .map(f -> f == Field.domain ? DSL.reverseColumn(Field.domain.name(), "CYBERIX_OBJ_GEO") : String.valueOf(f))
                            .toArray(String[]::new))
                    .from("CYBERIX_OBJ_GEO")
                    .where(domainsWheres.toString())
                    .and((availability >= 0) ? DSL.dbEquals(Field.available.name(), String.valueOf(availability)) : "")
                    .and((esrMode > 0) ? DSL.dbEquals(Field.esrmode.name(), String.valueOf(esrMode)) : "")
                    .and((ott > 0) ? DSL.dbEquals(Field.ott.name(), String.valueOf(ott)) : "")
                    .and(DSL.dbIn((String[]) types, "type"))
                    .and(DSL.dbIn((Integer[]) statuses, Field.status.name()))
                    .and(DSL.dbIn((String[]) macs, Field.mac.name()))
                    .and(freeSearchFilter.toString())
                    .orderBy(Arrays.asList(orderFields), orderType)
                    .sql();
            Log.db.debug("portionQuery %s", portionQuery);

            // A plain Statement is used because all values are already written into the SQL text.
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(portionQuery)) {
                NbiGetGeoApListResponse response = setNbiGeoApListItems(rs);
                // No count query runs here, so total is set to 0 whatever the row count.
                response.setTotal(0L);
                return response;
            }
        } catch (SQLException se) {
            Log.db.error(String.format("SQL error while get objects from CYBERIX_OBJ_GEO. %s", portionQuery), se);
            throw new DBException("cyberix_ems", se, "SQL error while get objects from CYBERIX_OBJ_GEO");
        } catch (Exception ex) {
            Log.l.error("System error while get objects from CYBERIX_OBJ_GEO", ex);
            throw new SystemErrorException(ex, "System error while get objects from CYBERIX_OBJ_GEO");
        }
    }

    /**
     * Maps each remaining row of rs, read by column name, into one NbiGeoApListItem and wraps them
     * as the response's portion; it does not set total. Both list methods use it, so any column
     * read here must be selected by both queries. An empty result gives an empty item array.
     */
    private NbiGetGeoApListResponse setNbiGeoApListItems(ResultSet rs) throws SQLException {

        List<NbiGeoApListItem> items = new ArrayList<>();

        NbiGetGeoApListResponse response = new NbiGetGeoApListResponse();
        while (rs.next()) {

            NbiGeoApListItem item = new NbiGeoApListItem();
            item.setEmsId(rs.getInt(Field.pid.name()));
            item.setName(rs.getString(Field.name.name()));
            item.setDomain(rs.getString(Field.domain.name()));              // Domain reverse from db
            item.setAvailable(rs.getInt(Field.available.name()));
            item.setStatus(rs.getInt(Field.status.name()));
            item.setStatusCause(
                    rs.getString(Field.statusCause.name())
            );
            //time convert utc to timezone
            ZonedDateTime utcTime = rs.getTimestamp(Field.startTime.name()).toLocalDateTime().atZone(ZoneOffset.UTC);
            // startTime is read as a wall-clock value, taken as UTC and shifted to the JVM's
            // default time zone; e.g. 10:00 becomes 13:00 under UTC+3.
            ZonedDateTime zoneTime = utcTime.withZoneSameInstant(TimeZone.getDefault().toZoneId());
            item.setStartTime(GregorianCalendar.from(zoneTime));
            item.setIp(rs.getString(Field.ip.name()));
            item.setMac(rs.getString(Field.mac.name()));
            item.setMaxTraffic(rs.getDouble(Field.maxTraffic.name()));
            item.setMaxUsers(rs.getInt(Field.maxUsers.name()));
            item.setUser24(rs.getInt(Field.user24.name()));
            item.setUser50(rs.getInt(Field.user50.name()));
            item.setActNumber(rs.getString(Field.actNumber.name()));
            item.setInn(rs.getString(Field.inn.name()));
            item.setZip(rs.getString(Field.zip.name()));
            item.setFullName(rs.getString(Field.fullName.name()));
            item.setRegionId(rs.getString(Field.regionId.name()));
            item.setCountry(rs.getString(Field.country.name()));
            item.setRegion(rs.getString(Field.region.name()));
            item.setCity(rs.getString(Field.city.name()));
            item.setDistrict(rs.getString(Field.district.name()));
            item.setStreet(rs.getString(Field.street.name()));
            item.setBuilding(rs.getString(Field.building.name()));
            item.setHouse(rs.getString(Field.house.name()));
            item.setFloor(rs.getString(Field.floor.name()));
            item.setOffice(rs.getString(Field.office.name()));
            item.setType(rs.getString(Field.type.name()));
            item.setSubType(rs.getString(Field.subtype.name()));
            item.setSerialNumber(rs.getString(Field.serialNumber.name()));

            // Coordinates are read as floats for the item.
            item.setLat(rs.getFloat(Field.lat.name()));
            item.setLon(rs.getFloat(Field.lon.name()));

            // JDBC numeric getters return 0 for SQL NULL, so missing numbers appear as zero; only
            // uptime is checked for null.
            item.setEsrmode(rs.getInt(Field.esrmode.name()));

            // uptime keeps only the integer part of its decimal value; NULL leaves the item's
            // uptime unset.
            BigDecimal uptime = rs.getBigDecimal(Field.uptime.name());
            if (uptime != null) {
                item.setUptime(
                        uptime.toBigInteger()
                );
            }

            items.add(item);
        }
        final NbiGeoApList portion = new NbiGeoApList();
        portion.setItems(items.toArray(new NbiGeoApListItem[0]));
        response.setPortion(portion);
        return response;
    }

    /**
     * Gets ap devices ids list from ems.
     *
     * @param reqDomain domain name or filter or null
     * @return ap devices ids list
     * @throws CyberixException
     */
    public List<NbiApDeviceItem> getAPDevicesList(String reqDomain) throws CyberixException {
        // Splits reqDomain into names; a null or empty value yields one empty name. Each piece
        // becomes one OR term from DomainUtils.getNestedDomainClause. Rows are further limited to
        // the types in GeoObjConst.AP_DEVICES and mapped into NbiApDeviceItem by DSL fetch.
        String[] domains = StringUtils.defaultString(reqDomain).split("[\"`', ]");
        final StringJoiner domainsWheres = new StringJoiner(" OR ", " (", ") ");
        Arrays.asList(domains).forEach(domain -> domainsWheres.add(
                DomainUtils.getNestedDomainClause(domain, null, Field.domain.name(), true)));

        try (Connection connection = emsPool.getConnection()) {

            return DSL.select(
                    Field.name.name(),
                    Field.ip.name(),
                    Field.type.name(),
                    Field.subtype.name(),
                    DSL.reverseColumn(Field.domain.name(), "CYBERIX_OBJ_GEO")
            )
                    .from("CYBERIX_OBJ_GEO")
                    .where(domainsWheres.toString())
                    .and(DSL.dbIn(GeoObjConst.AP_DEVICES, Field.type.name()))
                    .fetch(NbiApDeviceItem.class, connection);
        } catch (Exception ex) {
            // Any failure, SQL or otherwise, is wrapped in SystemErrorException carrying the
            // cause's message.
            Log.l.error("System error while get ap devices list", ex);
            throw new SystemErrorException(ex, "Failed to get ap devices list: " + ex.getMessage());
        }
    }

    /**
     * Gets ap integral status  data
     *
     * @param reqDomain domain name or filter
     * @param offset
     * @param limit
     * @return ap integral status data
     */
    public NbiDomainsIntegralStatusResponse getDomainIntegralStatusData(String reqDomain, int offset, int limit) {
        // reqDomain is parsed once into a filter whose nested flag picks the prefix query or the
        // exact query. The two queries have different placeholder counts, so index i advances only
        // as each value is bound.
        final NbiDomainFilter filter = DomainUtils.toDomainFilter(reqDomain);
        try (Connection connection = emsPool.getConnection()) {
            final NbiDomainsIntegralStatusResponse response = new NbiDomainsIntegralStatusResponse();

            final String sql = filter.isNested() ? INTEGRAL_NESTED : INTEGRAL_ABS;
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                int i = 0;
                final String reverseDomain = new StringBuilder(filter.getName()).reverse().toString();
                // The domain is bound reversed to match stored values; offset and limit page over
                // (domain, status) groups, not over domains.
                ps.setString(++i, reverseDomain);
                if (filter.isNested()) {
                    ps.setString(++i, CommonUtils.escapeLike(reverseDomain) + ".%");
                }
                ps.setInt(++i, offset);
                ps.setInt(++i, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    HashMap<String, NbiDomainIntegralStatus> map = new HashMap<>();
                    while (rs.next()) {
                        // Domains come back reversed and are flipped to readable form before being
                        // used as map keys.
                        final String dom = new StringBuilder(rs.getString(1)).reverse().toString();
                        final int status = rs.getInt(2);
                        final int count = rs.getInt(3);
                        // Rows for the same domain are merged. getOrDefault returns the existing
                        // item or a fresh one, setByCode records this status's count, and
                        // putIfAbsent stores only new items. Example: rows (b.a, 1, 4) and (b.a,
                        // 2, 7) give one item for a.b holding 4 and 7 under their status codes.
                        final NbiDomainIntegralStatus item = map.getOrDefault(dom, new NbiDomainIntegralStatus(dom));
                        item.setByCode(APIntegralStatusValue.byCode(status), count);
                        map.putIfAbsent(dom, item);
                    }
                    // The array follows HashMap iteration order.
                    response.setDomains(map.values().toArray(new NbiDomainIntegralStatus[0]));
                }
            }

            return response;
        } catch (Exception ex) {
            // Failures are not thrown; they are logged and returned as a response carrying a
            // localized SYSTEM_ERROR.
            Log.l.error("System error while get ap group list", ex);
            return new NbiDomainsIntegralStatusResponse(
                    NbiResponse.localized(
                            ErrorCode.SYSTEM_ERROR,
                            "Failed to get ap group list: " + ex.getMessage()
                    )
            );
        }
    }

    /**
     * Gets ap integral status total
     *
     * @param reqDomain domain name or filter
     * @return ap integral status data size
     */
    public NbiDomainsIntegralStatusResponse getDomainIntegralStatusTotal(String reqDomain) {
        // Counts distinct matching domains, the paging total for getDomainIntegralStatusData. It
        // binds the same domain values as that method, without offset and limit.
        final NbiDomainFilter filter = DomainUtils.toDomainFilter(reqDomain);
        try (Connection connection = emsPool.getConnection()) {
            final NbiDomainsIntegralStatusResponse response = new NbiDomainsIntegralStatusResponse();

            final String sql = filter.isNested() ? INTEGRAL_TOTAL_NESTED : INTEGRAL_TOTAL_ABS;
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                int i = 0;
                final String reverseDomain = new StringBuilder(filter.getName()).reverse().toString();
                ps.setString(++i, reverseDomain);
                if (filter.isNested()) {
                    ps.setString(++i, CommonUtils.escapeLike(reverseDomain) + ".%");
                }
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // A COUNT query returns one row even with no matches, so the total is then
                        // 0.
                        response.setTotalSize(rs.getInt(1));
                    }
                }
            }

            return response;
        } catch (Exception ex) {
            Log.l.error("System error while get ap group list", ex);
            return new NbiDomainsIntegralStatusResponse(
                    NbiResponse.localized(
                            ErrorCode.SYSTEM_ERROR,
                            "Failed to get ap group list: " + ex.getMessage()
                    )
            );
        }
    }

    /**
     * Gets ap integral status  data
     *
     * @param domains   domain list
     * @param nested    recursive search
     * @param offset
     * @param limit
     * @return ap integral status data
     */
    public NbiDomainsIntegralStatusResponse getDomainIntegralStatusData(String[] domains, boolean nested, int offset, int limit) {
        // The domain condition, offset and limit are formatted straight into the SQL text. Paging
        // applies to distinct domains inside the INTEGRAL_DATA subquery, so each page holds the
        // complete status breakdown of its domains.
        final String sql = String.format(INTEGRAL_DATA, fillDomainsForWhereSql(domains, nested), offset, limit);
        try (Connection connection = emsPool.getConnection()) {
            final NbiDomainsIntegralStatusResponse response = new NbiDomainsIntegralStatusResponse();

            try (Statement statement = connection.createStatement()) {
                try (ResultSet rs = statement.executeQuery(sql)) {
                    HashMap<String, NbiDomainIntegralStatus> map = new HashMap<>();
                    while (rs.next()) {
                        final String dom = new StringBuilder(rs.getString(1)).reverse().toString();
                        final int status = rs.getInt(2);
                        final int count = rs.getInt(3);
                        final NbiDomainIntegralStatus item = map.getOrDefault(dom, new NbiDomainIntegralStatus(dom));
                        item.setByCode(APIntegralStatusValue.byCode(status), count);
                        map.putIfAbsent(dom, item);
                    }
                    response.setDomains(map.values().toArray(new NbiDomainIntegralStatus[0]));
                }
            }
            return response;
        } catch (Exception ex) {
            Log.l.error("System error while get ap group list", ex);
            return new NbiDomainsIntegralStatusResponse(
                    NbiResponse.localized(
                            ErrorCode.SYSTEM_ERROR,
                            "Failed to get ap group list: " + ex.getMessage()
                    )
            );
        }
    }

    /**
     * Gets ap integral status total
     *
     * @param domains   domain list
     * @param nested    recursive search
     * @return ap integral status data size
     */
    public NbiDomainsIntegralStatusResponse getDomainIntegralStatusTotal(String[] domains, boolean nested) {
        try (Connection connection = emsPool.getConnection()) {
            final NbiDomainsIntegralStatusResponse response = new NbiDomainsIntegralStatusResponse();

            // Uses the same domain condition text as the array-based data method, so the total and
            // the pages count the same domains.
            final String sql = String.format(INTEGRAL_TOTAL, fillDomainsForWhereSql(domains, nested));
            try (Statement statement = connection.createStatement()) {
                try (ResultSet rs = statement.executeQuery(sql)) {
                    if (rs.next()) {
                        response.setTotalSize(rs.getInt(1));
                    }
                }
            }

            return response;
        } catch (Exception ex) {
            Log.l.error("System error while get ap group list", ex);
            return new NbiDomainsIntegralStatusResponse(
                    NbiResponse.localized(
                            ErrorCode.SYSTEM_ERROR,
                            "Failed to get ap group list: " + ex.getMessage()
                    )
            );
        }
    }


    /**
     * Yields one row per (domain, status) with its object count. Groups are sorted by their
     * smallest geoHash, and the two trailing placeholders are MySQL's offset and row count.
     */
    private static final String INTEGRAL_NESTED =
            "select domain, status, count(pid), MIN(geoHash) as h from CYBERIX_OBJ_GEO " +
                    "WHERE domain = ? OR domain LIKE ? " +
                    "GROUP BY domain, status " +
                    "ORDER BY h ASC " +
                    "LIMIT ?, ?";

    private static final String INTEGRAL_ABS =
            "select domain, status, count(pid), MIN(geoHash) as h from CYBERIX_OBJ_GEO " +
                    "WHERE domain = ? " +
                    "GROUP BY domain, status " +
                    "ORDER BY h ASC " +
                    "LIMIT ?, ?";

    /**
     * count(distinct(domain)) counts domains, not objects, matching what the per-domain pages
     * cover.
     */
    private static final String INTEGRAL_TOTAL_NESTED = "select count(distinct(domain)) from CYBERIX_OBJ_GEO " +
            "WHERE domain = ? OR domain LIKE ?";

    private static final String INTEGRAL_TOTAL_ABS = "select count(distinct(domain)) from CYBERIX_OBJ_GEO " +
            "WHERE domain = ?";

    /**
     * The inner query pages over the distinct domains that match the %s condition; the join then
     * pulls every status group for just those domains.
     */
    private static final String INTEGRAL_DATA = "select geo.domain, geo.status, count(geo.pid), MIN(geo.geoHash) as h from CYBERIX_OBJ_GEO AS geo " +
            "INNER JOIN (select distinct(domain) from CYBERIX_OBJ_GEO WHERE %s LIMIT %d, %d) AS geo2 " +
            "ON geo.domain=geo2.domain " +
            "GROUP BY domain, status " +
            "ORDER BY h ASC";

    private static final String INTEGRAL_TOTAL = "select count(distinct(domain)) from CYBERIX_OBJ_GEO WHERE %s";


    /**
     * Turns domain names into an OR-joined condition on the reversed column, embedding each name
     * as a literal with backslashes and single quotes doubled. Example: {a.b} with recursive true
     * gives domain='b.a' or domain LIKE 'b.a.%', since %% formats as one percent sign. An empty
     * array yields an empty string.
     */
    private static String fillDomainsForWhereSql(String[] domains, boolean recursive) {
        final Collection<String> domainsReverse = Arrays.stream(domains)
                .map(domain -> new StringBuilder(domain).reverse().toString())
                .collect(Collectors.toList());

        StringJoiner stringJoiner = new StringJoiner(" or ");
        for (String reverseDomain : domainsReverse) {
            // the domain is placed into a SQL string literal, so quotes and backslashes are escaped
            final String quotedDomain = reverseDomain.replace("\\", "\\\\").replace("'", "''");
            if (recursive) {
                stringJoiner.add(String.format("domain='%s' or domain LIKE '%s.%%'", quotedDomain, quotedDomain));
            } else {
                stringJoiner.add(String.format("domain='%s'", quotedDomain));
            }
        }
        return stringJoiner.toString();
    }

}
