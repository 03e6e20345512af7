package org.cyberix.radius.nbi.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import org.apache.commons.lang3.time.StopWatch;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.storage.pcrf.MongoConfig;
import org.cyberix.radius.nbi.tools.Convert;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants {
    private static final String radstat_table = "radstat";
    private static final String updateRadiusUserActivitySql = "update " + radstat_table + " set user_update_date=CURRENT_TIMESTAMP where username=? and userdomain=REVERSE(?)";

    private static final String sqlTotalUniqueUsersAtRadacct = "select count(distinct username, domain) from radacct where acctstarttime>=? and acctstarttime<?";

    private static final String sqlUniqueMacsAtRadacct = "select count(distinct callingstationid) from radacct where acctstarttime>=? and acctstarttime<?";

    /*
    Total Users Online by Time
    gets all users whose sessions started before the end date and remain active after the beginning date
    so in addition to the users active between dates, this will get users that were already active before the start date
    */
    private static final String sqlTotalOnlineUsersTimeStat = "select count(distinct callingstationid) from radacct where acctstoptime>? and acctstarttime<?";

    //Average Users Online day-of-week
    private static final String sqlAverageOnlineUsersByDayOfWeek = "select DAYOFWEEK(a.day), AVG(a.online) FROM " +
                                                   "(select DATE(acctstarttime) as day, count(distinct callingstationid) as online " +
                                                   "from radacct where %s group by day) as a group by DAYOFWEEK(a.day)";
    //Average Users Online hour-of-day
    private static final String startTimeFilter = "acctstarttime>=? and acctstarttime<?";

    private static final String sqlAverageOnlineUsersByHourOfDay = "select HOUR(a.hour), AVG(a.online) FROM " +
                                                   "(select DATE_FORMAT(acctstarttime, '%%Y-%%m-%%d %%H') as hour, count(distinct callingstationid) as online " +
                                                   "from radacct where %s group by hour) as a group by HOUR(a.hour)";

    // sorm3 stats
    private static final String sqlGetSorm3UserId = "select id, auth_type from " + radstat_table + " where username=\'%s\' and userdomain=";

    private static final String sqlDeleteAttrsWithValueForRadiusUser = "delete from %s where username=\'%s\' and domain=REVERSE('%s') and attribute='%s' and value='%s'";

    private static final String sqlDeleteAttrsForRadiusUser = "delete from %s where username=\'%s\' and domain=REVERSE('%s') and attribute='%s'";

    private static final String sqlGetUserUpdateDate = "select user_update_date from " + radstat_table + " where username='%s' and userdomain=REVERSE('%s')";

    private static final String sqlResetRadstatAttrToDef = "update " + radstat_table + " set %s=DEFAULT where username='%s' and userdomain=REVERSE('%s')";

    private static final String sqlUpdateDomainAtRadstat = "update " + radstat_table + " set userdomain=REVERSE('%s') where username='%s' and userdomain=REVERSE('%s')";

    private static final String sqlDeleteRadstatUser = "delete from " + radstat_table + " where username=? and userdomain=REVERSE(?)";

    private static final String sqlDeleteRadstatByDomain = "delete from " + radstat_table + " where userdomain=REVERSE(?) OR userdomain LIKE REVERSE(?)";

    private static final String sqlDeactivateRadstatUser = "update " + radstat_table + " set deactivated=?, deactivation_until=? where username=? and userdomain=REVERSE(?)";

    private static final String sqlUpdateRadstatUserTariffName = "update " + radstat_table + " set tariff_name=? where username=? and userdomain=REVERSE(?)";

    /**
     * -----------------------------------------------------------------------------------------------------------------
     * START STATISTIC QUERIES
     * USED TABLE: radstat
     * -----------------------------------------------------------------------------------------------------------------
     */

    //Total Users by Time

    //-----------------------------------------------
    //Time Distribution from create_date

    private static final String sqlTotalCreatedUsersTimeStat = "select count(*) from " + radstat_table + " where create_date>=? and create_date<?";

    //-----------------------------------------------
    //Time Distribution from user_update_date
    private static final String sqlTotalUpdatedUsersTimeStat = "select count(*) from " + radstat_table + " where user_update_date>=? and user_update_date<?";


    //-------------------------------------------------------------------------------------------------------------------------------------------
    //Average Users in Time from create_date
    private static final String sqlAverageCreatedUsersByDayOfWeek = "select DAYOFWEEK(a.day), AVG(a.created) FROM " +
            "(select DATE(create_date) as day, count(*) as created " +
            "from " + radstat_table + " where %s group by day) as a group by DAYOFWEEK(a.day)";

    //Average Users in Time from create_date
    private static final String createDateFilter = "create_date>=? and create_date<?";

    //-------------------------------------------------------------------------------------------------------------------------------------------
    //Average Users in Time from user_update_date
    private static final String sqlAverageUpdatedUsersByDayOfWeek = "select DAYOFWEEK(a.day), AVG(a.updated) FROM " +
            "(select DATE(user_update_date) as day, count(*) as updated " +
            "from " + radstat_table + " where %s group by day) as a group by DAYOFWEEK(a.day)";

    //Average Users in Time from user_update_date
    private static final String updateDateFilter = "user_update_date>=? and user_update_date<?";

    //-------------------------------------------------------------------------------------------------------------------------------------------
    //Average Users in Time from create_date
    private static final String sqlAverageCreatedUsersByHourOfDay = "select HOUR(a.hour), AVG(a.created) FROM " +
            "(select DATE_FORMAT(create_date, '%%Y-%%m-%%d %%H') as hour, count(*) as created " +
            "from " + radstat_table + " where %s group by hour) as a group by HOUR(a.hour)";

    //-------------------------------------------------------------------------------------------------------------------------------------------
    //Average Users in Time from user_update_date
    private static final String sqlAverageUpdatedUsersByHourOfDay = "select HOUR(a.hour), AVG(a.updated) FROM " +
            "(select DATE_FORMAT(user_update_date, '%%Y-%%m-%%d %%H') as hour, count(*) as updated " +
            "from " + radstat_table + " where %s group by hour) as a group by HOUR(a.hour)";

    //UserProfilesStat
    private static final String sqlRadstatUsersGroupBy = "select concat(%s), count(*) from " + radstat_table + " where %s group by %s";    //String sqlRadstatSelect, String sqlRadstatFilter, String sqlRadstatGroupBy
    private static final String sqlRadstatUsersTotal = "select count(*) from " + radstat_table + " where %s";    //String sqlRadstatFilter

    /**
     * -----------------------------------------------------------------------------------------------------------------
     * END STATISTIC QUERIES ON radstat
     * -----------------------------------------------------------------------------------------------------------------
     */


    /**
     * ----------------------------------------------------------------------------------------------------------------
     * START TIME STATISTIC QUERIES
     * USED TABLE: radacct
     * ----------------------------------------------------------------------------------------------------------------
     */

    //Total Sessions
    private static final String sqlAverageSessionsByDayOfWeek = "select DAYOFWEEK(a.day), AVG(a.sessions) FROM " +
                                          "(select DATE(acctstarttime) as day, count(*) as sessions " +
                                          "from radacct where %s group by day) as a group by DAYOFWEEK(a.day)";

    private static final String sqlAverageSessionsByHourOfDay = "select HOUR(a.hour), AVG(a.sessions) FROM " +
                                          "(select DATE_FORMAT(acctstarttime, '%%Y-%%m-%%d %%H') as hour, count(*) as sessions " +
                                          "from radacct where %s group by hour) as a group by HOUR(a.hour)";

     //Average Values (used for average session time, user traffic)
    private static final String sqlAverageValueByDayOfWeek = "select DAYOFWEEK(acctstarttime), AVG(%s) from radacct where %s group by DAYOFWEEK(acctstarttime)";

    private static final String sqlAverageUserTimePerDayByDayOfWeek = "select DAYOFWEEK(a.day), AVG(a.value) from " +
                                        "(select DATE(acctstarttime) as day, LEAST(SUM(%s), 86400) as value from radacct where %s group by day, callingstationid) a group by DAYOFWEEK(a.day)";

    private static final String sqlAverageUserTrafficPerDayByDayOfWeek = "select DAYOFWEEK(a.day), AVG(a.value) from " +
                                        "(select DATE(acctstarttime) as day, SUM(%s) as value from radacct where %s group by day, callingstationid) a group by DAYOFWEEK(a.day)";

    private static final String sqlAverageDayValueByDayOfWeek = "select DAYOFWEEK(a.day), AVG(a.value) from " +
                                        "(select DATE(acctstarttime) as day, SUM(%s) as value from radacct where %s group by day) a group by DAYOFWEEK(a.day)";

    private static final String sqlAverageUserTimePerHourByHourOfDay = "select HOUR(a.hour), AVG(a.value) from " +
                                        "(select DATE_FORMAT(acctstarttime, '%%Y-%%m-%%d %%H') as hour, LEAST(SUM(%s), 3600) as value from radacct where %s group by hour, callingstationid) a group by HOUR(a.hour)";

    private static final String sqlAverageUserTrafficPerHourByHourOfDay = "select HOUR(a.hour), AVG(a.value) from " +
                                        "(select DATE_FORMAT(acctstarttime, '%%Y-%%m-%%d %%H') as hour, SUM(%s) as value from radacct where %s group by hour, callingstationid) a group by HOUR(a.hour)";

    private static final String sqlAverageHourValueByByHourOfDay = "select HOUR(a.hour), AVG(a.value) from " +
                                        "(select DATE_FORMAT(acctstarttime, '%%Y-%%m-%%d %%H') as hour, SUM(%s) as value from radacct where %s group by hour) a group by HOUR(a.hour)";

    private static final String sqlAverageValueByHourOfDay = "select HOUR(acctstarttime), AVG(%s) from radacct where %s group by HOUR(acctstarttime)";

    //Total Value
    private static final String sqlTotalSessionTimeStat = "select count(*) from radacct where acctstarttime>=? and acctstarttime<?";

    private static final String sqlTotalTrafficTimeStat = "select SUM(%s) from radacct where acctstarttime>=? and acctstarttime<?";

    /**
     * ----------------------------------------------------------------------------------------------------------------
     * END TIME STATISTIC QUERIES
     * ----------------------------------------------------------------------------------------------------------------
     */


    /**
     * ----------------------------------------------------------------------------------------------------------------
     * START QUERIES FOR TOP ACCESS POINT DOMAINS
     * ----------------------------------------------------------------------------------------------------------------
     */

    private static final String sqlTopTotalSessionsByApdomain = "select REVERSE(acctapdomain), count(*) as a from radacct where %s group by acctapdomain order by a desc";

    private static final String sqlSumValuesTopByApdomain = "select REVERSE(acctapdomain), SUM(%s) as a from radacct where %s group by acctapdomain order by a desc";

    /**
     * ----------------------------------------------------------------------------------------------------------------
     * END QUERIES FOR TOP ACCESS POINT DOMAINS
     * ----------------------------------------------------------------------------------------------------------------
     */

    private static final String sqlSelectUniqueReturnUsers = "select username, domain, MIN(acctstarttime), " +
                                         "count(distinct username, domain, ROUND(UNIX_TIMESTAMP(acctstarttime)/?,0)) " + //interval
                                         "from radacct where %s group by username, domain";  //string

    @Deprecated
    private static final String sqlSelectExists = "select username, domain, acctstarttime from radacct " +
                                                  "where username=? and domain=? and TIME_TO_SEC(TIMEDIFF(?, acctstarttime))>=? order by radacctid desc limit 1";

    private static final String sqlSelectExists2 = "select 1 from radstat " +
                                                   "where username=? and userdomain=? and TIME_TO_SEC(TIMEDIFF(?, create_date))>=? limit 1";
    /**
     * ----------------------------------------------------------------------------------------------------------------
     * START AUTH TYPE QUERIES
     * TABLE USED: radstat
     * ----------------------------------------------------------------------------------------------------------------
     */

    //Auth type update distribution
    private static final String sqlTotalAuthTypeTimeStatUpdate = "select count(*), auth_type from " + radstat_table + " where user_update_date >= ? and  user_update_date < ? %s group by auth_type";

    //Auth type create distribution

    private static final String sqlTotalAuthTypeTimeStatCreate = "select count(*), auth_type from " + radstat_table + " where create_date >= ? and create_date < ? %s group by auth_type;";


    /**
     * ----------------------------------------------------------------------------------------------------------------
     * END AUTH TYPE QUERIES
     * ----------------------------------------------------------------------------------------------------------------
     */

    /**
     * ----------------------------------------------------------------------------------------------------------------
     * START USER RETURN QUERIES
     * ----------------------------------------------------------------------------------------------------------------
     */

    //week of days
    private static final String sqlSelectReturnByDay = "select username, domain, MIN(acctstarttime), " +
                                         "DAYOFWEEK(MIN(acctstarttime)), DATE(MIN(acctstarttime)) " +
                                         "from radacct where %s group by username, domain, ROUND(UNIX_TIMESTAMP(acctstarttime)/?,0)";   //string and interval
    //hour of day

    private static final String sqlSelectReturnByHour = "select username, domain, MIN(acctstarttime) AS a, " +
                                          "HOUR(MIN(acctstarttime)), DATE_FORMAT(MIN(acctstarttime), '%%Y-%%m-%%d %%H') " +
                                          "from radacct where %s group by username, domain, ROUND(UNIX_TIMESTAMP(acctstarttime)/?,0)";   //string and interval

    private static final String sqlUserReturnCountStat = "select username, domain, MIN(acctstarttime), " +
                                                         "count(distinct username, domain, ROUND(UNIX_TIMESTAMP(acctstarttime)/?,0)) " + //interval
                                                         "from radacct where %s group by username, domain";  //string
    private static final int[] ret_steps = {21, 11, 6, 4, 3, 2, 1};

    private static final String sqlTopTotalUserReturnByApdomain = "select username, domain, " +
                                          "MIN(acctstarttime), REVERSE(acctapdomain) from radacct " +
                                          "where %s group by username, domain, ROUND(UNIX_TIMESTAMP(acctstarttime)/?,0)";   //string and interval


    private static final String sqlAverageUserReturnPerDay = "select username, domain, " +
                                                             "MIN(acctstarttime), DATE(MIN(acctstarttime)) from radacct " +
                                        "where %s group by username, domain, ROUND(UNIX_TIMESTAMP(acctstarttime)/?,0)";   //string and interval

    private static final String sqlTotalUserMaybeReturn = "select count(distinct username, domain, ROUND(UNIX_TIMESTAMP(acctstarttime)/?,0)) " + //interval
                                                     "from radacct where %s";    //string

    private static final String sqlTotalUserReturn = "select username, domain, " +
                                                     "MIN(acctstarttime), count(distinct username, domain, ROUND(UNIX_TIMESTAMP(acctstarttime)/?,0)) " +   //interval
                                                     "from radacct where %s group by username, domain";  //filter string

    private static final String sqlTotalUniqueUsersReturned = "select username, domain, MIN(acctstarttime) " +
                                                    "from radacct where %s group by username, domain"; //filter string

    /**
     * ----------------------------------------------------------------------------------------------------------------
     * END USER RETURN QUERIES
     * ----------------------------------------------------------------------------------------------------------------
     */
    private static final String sqlAverageValue = "select AVG(%s) from radacct where %s";
    private static final String sqlAverageUserTimePerHour = "select AVG(a.value) from " +
                                                                "(select DATE_FORMAT(acctstarttime, '%%Y-%%m-%%d %%H') as hour, LEAST(SUM(%s), 3600) as value " +
                                                                "from radacct where %s group by hour, callingstationid) a";
    private static final String sqlAverageUserTrafficPerHour = "select AVG(a.value) from " +
                                        "(select DATE_FORMAT(acctstarttime, '%%Y-%%m-%%d %%H') as hour, SUM(%s) as value from radacct where %s group by hour, callingstationid) a";
    private static final String sqlAverageUserTimePerDay = "select AVG(a.value) from " +
                                                                "(select DATE(acctstarttime) as day, LEAST(SUM(%s), 86400) as value " +
                                                                "from radacct where %s group by day, callingstationid) a";
    private static final String sqlAverageUserTrafficPerDay = "select AVG(a.value) from " +
                                        "(select DATE(acctstarttime) as day, SUM(%s) as value from radacct where %s group by day, callingstationid) a";
    private static final String sqlSummValue = "select SUM(%s) from radacct where %s";

    private static final String DOMAIN_STAT_QUERY = "SELECT ssidtype, sum(acctinputoctets), sum(acctoutputoctets), count(distinct(callingstationid)), count(distinct(username)) " +
                                                    "FROM radacct WHERE %s GROUP BY ssidtype ORDER BY NULL";

    private static final String getUserCertificateData = "select %s, %s, %s, %s, %s, %s from " + radstat_table + " where username = \'%s\' and userdomain = REVERSE('%s')";

    private ConnectionPool radiusPool;

    @Autowired
    @Qualifier("radiusReplicaPool")
    private ConnectionPool radiusReplicaPool;

    @Autowired
    @Qualifier("wificabMongodbConfig")
    private MongoConfig mongoConfig;

    static final private String SESSION_QUERY = "SELECT username, callingstationid AS userMac, framedipaddress AS userIp, reverse(acctapdomain), acctssid, " +
                                           "substring(calledstationid, 1, 17) AS apMac, nasipaddress AS nasIp, acctstarttime, acctstoptime, " +
                                           "acctsessiontime, acctoutputoctets, acctinputoctets " +
                                           "FROM radacct " +
                                           "WHERE %s " +
                                           "ORDER BY acctstarttime %s " +
                                           "LIMIT %d, %d";

    static final private String SESSION_COUNT_QUERY = "SELECT count(*) FROM radacct WHERE %s";

    @Autowired
    @Qualifier("radiusPool")
    public void setRadiusPool(ConnectionPool radiusPool) {
        this.radiusPool = radiusPool;
    }

    /**
     * accounting Get list size
     */
    public int getAccountingListSize(String countField, String tableUnion, String sqlWhere, Object... params) throws CyberixException {
        String sql = Convert.concatObj("SELECT COUNT(", countField, ") FROM ", "radacct", " ", tableUnion, " ", sqlWhere);
        int result = 0;
        try {
            try (Connection conn = getRadiusReplicaConnection();
                 PreparedStatement stat = conn.prepareStatement(sql)) {
                setParamsToStatement(stat, params);
                Log.l.debug(sql);
                Log.l.debug("params = %s", params);
                try (ResultSet rs = stat.executeQuery()) {
                    if (rs.next()) {
                        result = rs.getInt(1);
                    }
                }
            }
            return result;
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
            throw new DBException("radius", se, "SQL error while accounting table reading: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(e, new Object[]{"System error while accounting table reading: ", e.getMessage()});
        }
    }

    public long getAccountingListSizeAsLong(String countField, String tableUnion, String sqlWhere, Object... params) throws CyberixException {
        String sql = Convert.concatObj("SELECT COUNT(", countField, ") FROM ", "radacct", " ", tableUnion, " ", sqlWhere);
        long result = 0;
        try {
            try (Connection conn = getRadiusReplicaConnection();
                 PreparedStatement stat = conn.prepareStatement(sql)) {
                setParamsToStatement(stat, params);
                Log.l.debug(sql);
                Log.l.debug("params = %s", params);
                try (ResultSet rs = stat.executeQuery()) {
                    if (rs.next()) {
                        result = rs.getLong(1);
                    }
                }
            }
            return result;
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
            throw new DBException("radius", se, "SQL error while accounting table reading: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(e, new Object[]{"System error while accounting table reading: ", e.getMessage()});
        }
    }

    public int getAccountingListSize(String countField, String sqlWhere, Object[] params) throws CyberixException {
        String sql = String.format("SELECT COUNT(%s) FROM %s a %s", countField, "radacct", sqlWhere);
        Log.db.debug("query: '%s', params: '%s'", sql, Arrays.toString(params));
        StopWatch watch = new StopWatch();
        watch.start();
        try (Connection conn = getRadiusReplicaConnection();
             PreparedStatement stat = conn.prepareStatement(sql)) {
                setParamsToStatement(stat, params);
                try (ResultSet rs = stat.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("SQL error. sql = " + sql, se);
            throw new DBException("radius", se, "SQL error while accounting table reading: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, new Object[]{"System error while accounting table reading: ", e.getMessage()});
        }
        finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
        // no row returned
        return -1;
    }

}
