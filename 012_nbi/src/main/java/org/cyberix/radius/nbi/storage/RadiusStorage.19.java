/*
 * Provides RADIUS database queries and edits as a lazily created Spring component: an hour-of-day
 * report of average online users read from radacct, a lookup of a user's radstat row, and removal
 * of per-user attribute rows with matching resets of radstat columns. Connections come from
 * radiusPool, or from getRadiusReplicaConnection for the report. Each method logs the failing SQL,
 * wraps SQLException in DBException and other failures in SystemErrorException, and most log their
 * elapsed time at debug level. Both delete methods run all deletes and then resetRadstatAttrToDef
 * on one connection with auto-commit off, so attribute rows and radstat defaults are committed
 * together. User lookups compare the stored domain column with the reversed domain argument, so a
 * column value "b.a" matches the argument "a.b".
 */
package org.cyberix.radius.nbi.storage;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.time.StopWatch;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.response.NbiRadiusItemGraphArray;
import org.cyberix.radius.nbi.object.response.NbiRadiusItemGraphSingle;
import org.cyberix.radius.nbi.object.response.StatisticCons;
import org.cyberix.radius.nbi.object.response.statistic.NbiGraphItemResponse;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * <p/>
 * Класс для работы с базой Radius
 * 
 */
@Component
@Lazy
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants {

    /**
     * Pool for the primary RADIUS database, used by the lookups and the transactional deletes; the
     * report uses the replica connection instead.
     */
    private ConnectionPool radiusPool;

    /**
     * Список среднего количества пользователей онлайн, построенный по часам суток
     * @param startDate - дата начала отчетности
     * @param endDate - дата окончания отчетности
     * @param type - тип отчета по логике frontman
     * @param apDomain - опционально, отфильтрует результаты для конкретной ап ветки
     * @param nasIpFilter - опционально, отфильтрует отчет для конкретного контроллера
     * @return - список вида ["0":12, "1":14, "10": 11]
     */
    public NbiGraphItemResponse getAverageOnlineUsersByHourOfDay(Date startDate, Date endDate, String apDomain,
            StatisticCons.ClientType type, String nasIpFilter) throws CyberixException {
        // The two time placeholders are always bound as parameters 1 and 2 below; the range is
        // half-open, so a session starting exactly at endDate is left out.
        StringBuilder sb = new StringBuilder("acctstarttime>=? and acctstarttime<?");
        sb.append(" and ");
        sb.append(getSsidTypeFilter(type, null, false));
        // The AP domain clause is added only for a non-null, non-empty apDomain, matched against
        // the acctapdomain column.
        if (apDomain != null && !apDomain.isEmpty())
            sb.append(" and ").append(
                    DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        // Unlike the optional filters, this clause is always appended and limits rows to the
        // domains of the user making the current request.
        sb.append(" and ").append(
                DomainUtils.getDomainClause(null, Radacct.domain.name(), RequestInfo.getCurrent().getUserDetails()
                        .getDomains(), true));
        // The LIKE placeholder added here is bound as parameter 3 under the same null check, right
        // after the two timestamps.
        if (nasIpFilter != null) {
            sb.append(" and ")
                    .append(Radacct.nasipaddress.name())
                    .append(" LIKE ?");
        }
        // The inner query groups sessions into calendar-hour buckets and counts distinct calling
        // station ids in each; the outer query averages those counts per hour of day across days.
        // For example, 2 distinct stations in the 10 o'clock bucket on one day and 4 on the next
        // give hour 10 an average of 3.0. The doubled percent signs come out of String.format as
        // single ones.
        String sqlString =
                String.format(
                        "select HOUR(a.hour), AVG(a.online) " +
                                "FROM (select DATE_FORMAT(acctstarttime, '%%Y-%%m-%%d %%H') as hour, count(distinct callingstationid) as online "+
                                "from radacct where %s group by hour) as a "+
                                "group by HOUR(a.hour)", sb.toString());
        StopWatch sw = new StopWatch();
        sw.start();
        try (Connection conn = getRadiusReplicaConnection();
             PreparedStatement stat = conn.prepareStatement(sqlString)) {
            // Records the statement on the connection before any parameter is bound or the query
            // runs.
            setSqlInfo(conn, sqlString);
            stat.setTimestamp(1, new Timestamp(startDate.getTime()));
            stat.setTimestamp(2, new Timestamp(endDate.getTime()));
            if (nasIpFilter != null) {
                stat.setString(3, CommonUtils.escapeLike(nasIpFilter));
            }
            List<NbiRadiusItemGraphSingle> items = new ArrayList<>();
            try (ResultSet rs = stat.executeQuery()) {
                while (rs.next()) {
                    // The hour becomes a string key; an hour with no sessions in any bucket
                    // returns no row, so it is absent from the result rather than zero.
                    items.add(new NbiRadiusItemGraphSingle(Integer.toString(rs.getInt(1)), rs.getDouble(2)));
                }
            }
            return new NbiGraphItemResponse(
                    new NbiRadiusItemGraphArray(items.toArray(new NbiRadiusItemGraphSingle[items.size()])));
        } catch (CyberixException e) {
            // Rethrown as is so the generic Exception branch below does not wrap it a second time.
            throw e;
        } catch (SQLException e) {
            Log.db.error("DB error, sql: " + sqlString, e);
            throw new DBException("radius", e, e.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, new Object[]{e.getMessage()});
        } finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }

    }

    /**
     * Borrows a pool connection for the lookup and hands it back in finally, so it is returned
     * even when the lookup throws.
     */
    public Map<Radstat,String> getSormRadstatInfo(String login, String domain, boolean needRevert) throws CyberixException{
        Connection connection = null;
        try {
            connection = radiusPool.getConnection();
            return getSormRadstatInfo(login, domain, needRevert, connection);
        }finally {
            radiusPool.returnConnection(connection);
        }
    }
    /*Получение id и auth_type пользователя из radstat*/
    public Map<Radstat,String> getSormRadstatInfo(String username, String domain, boolean needRevert, Connection connection) throws CyberixException{
        String sql = null;
        Map<Radstat,String> resultMap = new HashMap<>();
        try{
            // needRevert picks whether the stored domain is compared with the reversed argument or
            // with the argument as given.
            if(needRevert){
                sql = "select id, auth_type from radstat where username=? and userdomain=REVERSE(?)";
            }else {
                sql = "select id, auth_type from radstat where username=? and userdomain=?";
            }
            try(PreparedStatement stat = connection.prepareStatement(sql)){
                stat.setString(1, username);
                stat.setString(2, domain);
                try (ResultSet rs = stat.executeQuery()) {
                    // Only the first matching row is read; with no row the map stays empty, so
                    // callers must expect both keys to be missing.
                    if(rs.next()){
                        resultMap.put(Radstat.id, rs.getString(1));
                        resultMap.put(Radstat.auth_type, rs.getString(2));
                    }
                }

            }
            return resultMap;
        }  catch (SQLException e) {
            Log.db.error("DB error, sql: " + sql, e);
            throw new DBException("radius", e, e.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, new Object[]{e.getMessage()});
        }
    }

    /*Функция удаляет у пользователя атрибуты с заданным значением и сбрасывает соответствующие поля radstat */
    public void deleteAttrsWithValueForRadiusUser(String login, String domain, List<RadiusAttr> attrsForDelete, String value, boolean isNeedThrowNoSuchException) throws CyberixException {
        Log.l.debug("Deleting attribute: " + attrsForDelete + " with value: " + value);
        StopWatch sw = new StopWatch();
        String sql = null;
        sw.start();
        try (Connection connection = radiusPool.getConnection();) {
            try (AutoSetAutoCommit autocommit = new AutoSetAutoCommit(connection);
                 AutoRollback rollback = new AutoRollback(connection);) {
                // Auto-commit is switched off so every delete and the radstat reset below form one
                // transaction that only the commit call completes.
                autocommit.setAutoCommit(false);
                for (RadiusAttr oneAttr : attrsForDelete) {
                    // The table comes from the attribute and is formatted into the SQL, while
                    // login, domain, name and value are bound; only rows whose value equals the
                    // given value are removed.
                    sql = String.format("delete from %s where username=? and domain"
                                    + "=REVERSE(?) and attribute=? and value=?",
                            oneAttr.getTableName()
                    );
                    setSqlInfo(connection, sql);
                    int deletedRowsQty;
                    try (PreparedStatement stat = connection.prepareStatement(sql)) {
                        stat.setString(1, login);
                        stat.setString(2, domain);
                        stat.setString(3, oneAttr.getName());
                        stat.setString(4, value);
                        deletedRowsQty = stat.executeUpdate();
                    }
                    // With the flag set, the first attribute that removed no rows ends the loop
                    // with a localized error naming it; the commit is then never reached for any
                    // delete in this call.
                    if (deletedRowsQty == 0 && isNeedThrowNoSuchException) {
                        throw CyberixException
                                .localized(ErrorCode.NO_SUCH_ATTRIBUTE_ON_RADIUS_USER, oneAttr.getName());
                    }

                }
                // The reset runs on the same connection inside the open transaction and covers
                // every attribute in the list, including those for which nothing was deleted.
                resetRadstatAttrToDef(login, domain, attrsForDelete, connection);
                // Reached only after every delete and reset succeeded.
                rollback.commit();
            }
        } catch (CyberixException e) {
            throw e;
        } catch (SQLException e) {
            Log.db.error("DB error, sql: " + sql, e);
            throw new DBException("radius", e, e.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, new Object[]{e.getMessage()});
        } finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }
    }

    /*Функция удаляет аттрибуты для Radius пользователя, на вход принимается список аттрибутов для удаление и isNeedThrowNoSuchException (нужно ли выбрасывать ошибку о том, что такого атрибута нет у пользователя) */
    public void deleteAttrsForRadiusUser(String login, String domain, List<RadiusAttr> attrsForDelete, Boolean isNeedThrowNoSuchException) throws CyberixException {
        StopWatch sw = new StopWatch();
        String sql = null;
        sw.start();
        try (Connection connection = radiusPool.getConnection()) {
            try (AutoSetAutoCommit autocommit = new AutoSetAutoCommit(connection);
                 AutoRollback rollback = new AutoRollback(connection);) {
                autocommit.setAutoCommit(false);
                // Unlike the value-matching variant, each delete removes every row of the
                // attribute for the user, whatever its value.
                for (RadiusAttr oneAttr : attrsForDelete) {
                    sql = String.format("delete from %s where username=? and domain"
                                    + "=REVERSE(?) and attribute=?",
                            oneAttr.getTableName()
                    );
                    setSqlInfo(connection, sql);
                    int deletedRowsQty;
                    try (PreparedStatement stat = connection.prepareStatement(sql)) {
                        stat.setString(1, login);
                        stat.setString(2, domain);
                        stat.setString(3, oneAttr.getName());
                        deletedRowsQty = stat.executeUpdate();
                    }
                    // The same zero-row rule applies: with the flag set, one missing attribute
                    // aborts the whole call before the commit.
                    if (deletedRowsQty == 0 && isNeedThrowNoSuchException) {
                        throw CyberixException
                                .localized(ErrorCode.NO_SUCH_ATTRIBUTE_ON_RADIUS_USER, oneAttr.getName());
                    }

                }
                // Radstat columns are reset even when an attribute had no rows to delete and the
                // flag was off.
                resetRadstatAttrToDef(login, domain, attrsForDelete, connection);
                rollback.commit();
            }
        } catch (CyberixException e) {
            throw e;
        } catch (SQLException e) {
            Log.db.error("DB error, sql: " + sql, e);
            throw new DBException("radius", e, e.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, new Object[]{e.getMessage()});
        } finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }
    }

    public Date getRadiusUserActivity(String login, String domain) throws CyberixException {
        // Reads the user's last update time; the result is a Timestamp, which is itself a Date.
        String sql = "select user_update_date from radstat where username=? and userdomain=REVERSE(?)";
        try (Connection connection = radiusPool.getConnection();
             PreparedStatement stat = connection.prepareStatement(sql)) {
            stat.setString(1, login);
            stat.setString(2, domain);
            try (ResultSet rs = stat.executeQuery()) {
                if (rs.next()){
                    // A failure reading this one column is logged and swallowed, so the method
                    // falls through to returning null instead of throwing.
                    try{
                        Timestamp lastActivitiTimestamp = rs.getTimestamp(Radstat.user_update_date.name());
                        if (lastActivitiTimestamp!=null){
                            return lastActivitiTimestamp;
                        }
                    } catch (SQLException e) {
                        Log.db.error(e);
                    }
                }
            }
        } catch (CyberixException e) {
            throw e;
        } catch (SQLException e) {
            Log.db.error("DB error, sql: " + sql, e);
            throw new DBException("radius", e, e.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, new Object[]{e.getMessage()});
        }
        // Reached when no radstat row matches, when the stored time is null, or when reading it
        // failed.
        return null;
    }

    /*
    Сбрасывает в значения по умолчанию поля radstat, соответствующие удаляемым атрибутам
    * */
    public void resetRadstatAttrToDef(String login, String domain, List<RadiusAttr> attrsForDelete, Connection connection) throws CyberixException {
        StopWatch sw = new StopWatch();
        String sql = null;
        sw.start();

        // Runs on the caller's connection and neither commits nor rolls back, so its updates
        // belong to whatever transaction the caller has open.
        try {
            for (RadiusAttr oneAttr : attrsForDelete) {
                String[] fields;
                // Maps each attribute name to the radstat columns it mirrors; names not listed
                // reach default and are skipped without any update.
                switch (oneAttr.getName()) {
                    case "Cyberix-User-Deactivated":
                        fields = new String[]{Radstat.deactivated.name()};
                        break;
                    case "Cyberix-User-Deactivation-Expires":
                        fields = new String[]{Radstat.deactivation_until.name()};
                        break;
                    case "Operator-Family":
                        fields = new String[]{Radstat.family.name()};
                        break;
                    case "Operator-Name":
                        fields = new String[]{Radstat.name.name()};
                        break;
                    case "Operator-Division":
                        fields = new String[]{Radstat.devision.name()};
                        break;
                    case "Operator-Position":
                        fields = new String[]{Radstat.positio.name()};
                        break;
                    case "Operator-Organization":
                        fields = new String[]{Radstat.organization.name()};
                        break;
                    case "Operator-Country":
                        fields = new String[]{Radstat.country.name()};
                        break;
                    case "Operator-State":
                        fields = new String[]{Radstat.state.name()};
                        break;
                    case "Operator-Location":
                        fields = new String[]{Radstat.location.name()};
                        break;
                    case "Operator-Email":
                        fields = new String[]{Radstat.email.name()};
                        break;
                    case "Operator-Phone":
                        fields = new String[]{Radstat.phone.name()};
                        break;
                    case "Operator-SSID":
                        fields = new String[]{Radstat.ssid.name()};
                        break;
                    case "Operator-Legal-Id":
                        fields = new String[]{Radstat.legal_id.name()};
                        break;
                    case "Cyberix-User-Category":
                        // The category attribute is the only one mapped to several columns, so
                        // deleting it resets category, security and ssidtype together.
                        fields = new String[]{Radstat.category.name(), Radstat.security.name(), Radstat.ssidtype.name()};
                        break;
                    case "Calling-Station-Id":
                        fields = new String[]{Radstat.mac.name()};
                        break;
                    case "Cyberix-Validity-Period":
                        fields = new String[]{Radstat.validity_period.name()};
                        break;
                    case "Cyberix-AP-Domain":
                        fields = new String[]{Radstat.apdomain.name()};
                        break;
                    case "Advertising-Permitted":
                        fields = new String[]{Radstat.advertising.name()};
                        break;
                    case "Cyberix-Hotspot-Inactive":
                        fields = new String[]{Radstat.hotspotinactive.name()};
                        break;
                    default:
                        continue;
                }
                for (String field : fields) {
                    // Issues one UPDATE per column, setting it to its column default; if the user
                    // has no radstat row, nothing is updated and no error is raised.
                    sql = String.format("update radstat set %s=DEFAULT where " +
                                    "username=? and userdomain=REVERSE(?)", field
                    );
                    setSqlInfo(connection, sql);
                    // Login and domain are bound on every update, and domain is reversed in SQL as
                    // in the delete statements, so both match the same user.
                    try (PreparedStatement stat = connection.prepareStatement(sql)) {
                        stat.setString(1, login);
                        stat.setString(2, domain);
                        stat.executeUpdate();
                    }
                }
            }

        } catch (SQLException e) {
            Log.db.error("DB error, sql: " + sql, e);
            throw new DBException("radius", e, e.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, new Object[]{e.getMessage()});
        } finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }
    }



}
