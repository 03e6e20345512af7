package org.cyberix.radius.nbi.storage;

import edu.umd.cs.findbugs.annotations.NonNull;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.text.RandomStringGenerator;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.commander.nas.RemoveNasCommander;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.db.SqlFilter;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.NameDomain;
import org.cyberix.radius.nbi.object.NbiLightUser;
import org.cyberix.radius.nbi.object.OrderLimitCause;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusGroup;
import org.cyberix.radius.nbi.object.RadiusNameElement;
import org.cyberix.radius.nbi.object.RadiusOper;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.StringPair;
import org.cyberix.radius.nbi.object.UserCategory;
import org.cyberix.radius.nbi.object.profile.InitLinkParam;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.response.NbiAcct;
import org.cyberix.radius.nbi.object.response.NbiApDomainStatistics;
import org.cyberix.radius.nbi.object.response.NbiAttr;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusTimeStatisticResponce;
import org.cyberix.radius.nbi.object.response.NbiDomainFlat;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.object.response.NbiNameDomainPriority;
import org.cyberix.radius.nbi.object.response.NbiNas;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiRadiusItemGraphArray;
import org.cyberix.radius.nbi.object.response.NbiRadiusItemGraphSingle;
import org.cyberix.radius.nbi.object.response.NbiRadiusStatisticArray;
import org.cyberix.radius.nbi.object.response.NbiRadiusStatisticItemArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.NbiSsid;
import org.cyberix.radius.nbi.object.response.StatisticCons;
import org.cyberix.radius.nbi.object.response.domainTraffic.NbiDomainSsidTypeStatisticItem;
import org.cyberix.radius.nbi.object.response.domainTraffic.NbiDomainSsidTypeStatisticResponse;
import org.cyberix.radius.nbi.object.response.radiusUser.NbiRadiusUserFilter;
import org.cyberix.radius.nbi.object.response.radiusUser.NbiRadiusUserFlat;
import org.cyberix.radius.nbi.object.response.ssidstats.NbiRadiusSSIDIntervalStatisticsItem;
import org.cyberix.radius.nbi.object.response.ssidstats.NbiRadiusSSIDStatisticsItem;
import org.cyberix.radius.nbi.object.response.statistic.NbiAccountStatistics;
import org.cyberix.radius.nbi.object.response.statistic.NbiDoubleValueResponse;
import org.cyberix.radius.nbi.object.response.statistic.NbiGraphItemResponse;
import org.cyberix.radius.nbi.object.response.userSessions.NbiUserSessionItem;
import org.cyberix.radius.nbi.object.response.userSessions.NbiUserSessionsResponse;
import org.cyberix.radius.nbi.object.ssid.SecurityType;
import org.cyberix.radius.nbi.object.ssid.SsidType;
import org.cyberix.radius.nbi.object.statistics.AcctApKey;
import org.cyberix.radius.nbi.object.statistics.AcctStats;
import org.cyberix.radius.nbi.object.statistics.MapCounter;
import org.cyberix.radius.nbi.object.statistics.NasStatistics;
import org.cyberix.radius.nbi.object.statistics.RepeatCounter;
import org.cyberix.radius.nbi.object.statistics.UserReturnEntry;
import org.cyberix.radius.nbi.object.tariff.RadiusTariff;
import org.cyberix.radius.nbi.object.tls.CertificateSubjectInfo;
import org.cyberix.radius.nbi.service.Northbound;
import org.cyberix.radius.nbi.storage.pcrf.MongoConfig;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.cyberix.radius.nbi.tools.SqlTools;
import org.cyberix.radius.nbi.tools.TimeTools;
import org.cyberix.radius.nbi.tools.WhereStringJoiner;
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

	/**
	 * Возвращает значения accounting статистики (17 значений). Параметры передаются в порядке следования
	 * @param sqlWere
	 * @param params
	 * @return
	 * @throws CyberixException
	 */
	public BigDecimal[] getAccountingCommonStatistic(String sqlWere, Object[] params) throws CyberixException{
		// Result order: 0-1 input/output octet sums, 2-3 rounded averages, 4-5 maxima, 6-7 minima,
		// 8-11 session time sum/min/max/rounded average, 12-16 drop and loss sums. sqlWere is
		// appended verbatim after the alias a, so it must begin with WHERE (or be empty) and its ?
		// placeholders are bound from params in order.
		final String sql = String.format("SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s"
				+ " FROM %s a %s",
				MysqlFunction.SUM.getSql("a.acctinputoctets"),
				MysqlFunction.SUM.getSql("a.acctoutputoctets"),
				MysqlFunction.ROUND.getSql(MysqlFunction.AVG.getSql("a.acctinputoctets")),
				MysqlFunction.ROUND.getSql(MysqlFunction.AVG.getSql("a.acctoutputoctets")),
				MysqlFunction.MAX.getSql("a.acctinputoctets"),
				MysqlFunction.MAX.getSql("a.acctoutputoctets"),
				MysqlFunction.MIN.getSql("a.acctinputoctets"),
				MysqlFunction.MIN.getSql("a.acctoutputoctets"),
				MysqlFunction.SUM.getSql("a.acctsessiontime"),
				MysqlFunction.MIN.getSql("a.acctsessiontime"),
				MysqlFunction.MAX.getSql("a.acctsessiontime"),
				MysqlFunction.ROUND.getSql(MysqlFunction.AVG.getSql("a.acctsessiontime")),
				MysqlFunction.SUM.getSql("a.inputpacketsdrop"),
				MysqlFunction.SUM.getSql("a.outputpacketsdrop"),
				MysqlFunction.SUM.getSql("a.inputbytesdrop"),
				MysqlFunction.SUM.getSql("a.outputbytesdrop"),
				MysqlFunction.SUM.getSql("a.outputpacketlost"),
				"radacct", sqlWere);
		Log.db.debug("query: '%s', params: '%s'", sql, Arrays.toString(params));
		StopWatch watch = new StopWatch();
		watch.start();
		try (Connection conn = getRadiusReplicaConnection();
				PreparedStatement stat = conn.prepareStatement(sql)) {
			setParamsToStatement(stat,params);
			// The length must equal the 17 selected expressions; if the query returns no row,
			// every element stays null.
			BigDecimal[] result = new BigDecimal[17];
			try (ResultSet rs = stat.executeQuery()){
				if (rs.next()){
					for (int i = 0; i < result.length; i++) {
						result[i] = rs.getBigDecimal(i+1);
						// SUM/MIN/MAX/AVG over zero matching rows give NULL, so an empty filter
						// result yields seventeen zeros instead of nulls.
						if(rs.wasNull()){
							result[i] = new BigDecimal("0");
						}
					}
				}
			}
			return result;
		} catch (CyberixException ee) {
			throw ee;
		} catch (SQLException se) {
			Log.db.error("SQL error. sql = " + sql, se);
			throw new DBException("radius", se, "SQL error while accounting table reading: ", se.getMessage());
		} catch (Exception e) {
			Log.db.error("System error", e);
			throw new SystemErrorException(e,
					new Object[]{"System error while accounting table reading: ", e.getMessage()});
		} finally {
			// Runs on both success and failure, so the elapsed time is always logged.
			watch.stop();
			Log.db.debug("Finish in %s", watch.toString());
		}
	}

	@Override
	public void deleteDomainDependencies(String domain) throws CyberixException {
		// Each NAS whose domain matches is removed through the Northbound handler with
		// RemoveNasCommander, keyed only by the NAS IP.
		List<NbiNas> nbiNas = getNasList(DomainUtils.getReverseDomainClause(domain));
		for (NbiNas nas : nbiNas) {
			INbiRequest request = new NbiRequestImpl();
			request.setParam(INbiRequest.NbiRequestKey.IP, nas.getIp());
			try {
				checkResponse(Northbound.getInstance().handle(RemoveNasCommander.class, request, true));
			} catch (CyberixException e) {
				Log.db.error("deleteDomainDependencies have \u0430 problem with delete NAS: " + nas.getName() + " because: " + e.getMessage());
			}
		}
	}

	/**
	 * Список NAS, использующих домен
	 * @param domain
	 * @return
	 * @throws CyberixException
	 */
	@Override
	public List<String> isDomainNameUsed(final String domain) throws CyberixException {
		final List<String> result = new ArrayList<>();
		// The clause comes from DomainUtils with no placeholders, so a plain Statement is enough
		// here.
		final String sql = "SELECT nasname FROM nas WHERE " + DomainUtils.getReverseDomainClause("domain", Collections.singleton(domain));
		try (
			final Connection connection = radiusPool.getConnection();
			final Statement statement = connection.createStatement();
			final ResultSet rs = statement.executeQuery(sql)
			){
			while (rs.next()) {
				// Entries are preformatted for messages, for example NAS name='nas1'; an empty
				// list means no NAS uses the domain.
				result.add("NAS name='" + rs.getString(1) + "'");
			}
			return result;
		} catch (SQLException e) {
			// Only SQLException is wrapped here; other runtime exceptions propagate unchanged.
			throw new DBException(e.getMessage(), e);
		}
	}
	
	/**
	 * Возвращает CyberixPair<List<NbiAcct>, Integer>, интервал времени между Calendar не указывается,
	 * учавстуют только те записи что были в этот момент и длились некоторое время.
	 * Общее количество записей возвращается только если список достиг лимита.
	 * @param username
	 * @param domain
	 * @param userMac
	 * @param nasIp
	 * @param workTime
	 * @return
	 * @throws CyberixException
	 */
	public CyberixPair<List<NbiAcct>,Integer> searchAccountingList(String username, String domain, String userMac, String nasIp,
			Date workTime, UserDetails role, List<String> nasIpList) throws CyberixException{
		// Caps the returned rows and also decides whether the total count is reported.
		int limit = 1000;
		// " WHERE " is 7 characters long, so each length > 7 check below means a condition is
		// already present and an AND is needed.
		StringBuilder whereCause = new StringBuilder(" WHERE ");
		List<Object> params = new ArrayList<>();
		// Keeps sessions active at workTime: started at or before it and either stopped at or
		// after it or still open; both placeholders take workTime.
		if (workTime != null) {
			// если старт сессии позже чем workTime - не показываем
			// если стоп сессии раньше чем workTime - не показываем, или если стоп сессии нет, есесно тоже
			whereCause.append(String.format(" a.%s <= ? AND (a.%s >= ? OR a.%s IS NULL)",
					Radacct.acctstarttime.name(), Radacct.acctstoptime.name(), Radacct.acctstoptime.name()));
			params.add(workTime);
			params.add(workTime);
		}
		if (username != null) {
			if (whereCause.length() > 7) {
				whereCause.append(" AND ");
			}
			whereCause.append(String.format("a.%s like ?", Radacct.username.name()));
			// The username is bound to LIKE after CommonUtils.escapeLikeAndSql.
			params.add(CommonUtils.escapeLikeAndSql(username));
		}
		if (domain != null) {
			if (whereCause.length() > 7) {
				whereCause.append(" AND ");
			}
			// An explicit domain is matched against the reversed stored value.
			whereCause.append(String.format("a.%s=REVERSE(?)", Radacct.domain.name()));
			params.add(domain);
		} else {
			if (whereCause.length() > 7) {
				whereCause.append(" AND ");
			}
			// With no explicit domain, the role-based clause is appended instead, so this branch
			// always adds a condition.
			whereCause.append(DomainUtils.getReverseDomainClause("a", Radacct.domain.name(), role));
		}
		if (userMac != null) {
			if (whereCause.length() > 7) {
				whereCause.append(" AND ");
			}
			whereCause.append(String.format("a.%s like ?", Radacct.callingstationid.name()));
			// The MAC is first converted with CommonUtils.dbFormatMac, then escaped for LIKE.
			String replacedDashes = CommonUtils.dbFormatMac(userMac);
			params.add(CommonUtils.escapeLikeAndSql(replacedDashes));
		}
		if (nasIp != null) {
			if (whereCause.length() > 7) {
				whereCause.append(" AND ");
			}
			whereCause.append(String.format("a.%s like ?", Radacct.nasipaddress.name()));
			params.add(CommonUtils.escapeLikeAndSql(nasIp));
		}
		// An empty list is skipped, since IN () would be invalid SQL.
		if (nasIpList != null && !nasIpList.isEmpty()) {
			if (whereCause.length() > 7) {
				whereCause.append(" AND ");
			}
			whereCause.append(String.format("a.%s IN (", Radacct.nasipaddress.name()));
			for (String ip : nasIpList) {
				whereCause.append("?,");
				params.add(ip);
			}
			// Drops the trailing comma, so three IPs give IN (?,?,?).
			whereCause.deleteCharAt(whereCause.length() - 1);
			whereCause.append(")");
		}
		// Counts with the clause before ORDER BY and LIMIT are appended, so the count covers every
		// match, not only the first page.
		Integer count = getAccountingListSize("*", "a", whereCause.toString(), params.toArray());
		// limit is an int, so formatting it straight into the SQL adds no parameter.
		whereCause.append(String.format(" ORDER BY a.%s LIMIT %d", Radacct.acctstarttime.name(), limit));
		List<NbiAcct> list =  searchAccountingList(whereCause.toString(), params.toArray());
		// The count is returned only when the page is full: 1000 rows out of 4200 matches give
		// 4200, while 250 rows give null and the list size is the total.
		return new CyberixPair<List<NbiAcct>, Integer>(list,
				list.size() == limit ? count : null);
	}

	/**
	 * Возвращает список NbiAcct.
	 * Таблица формируется при помощи LEFT JOIN между radacct и nas
	 * @param sqlWhere часть запроса с WHERE
	 * @param params
	 * @return
	 * @throws CyberixException
	 */
	public List<NbiAcct> searchAccountingList(String sqlWhere,Object ...params) throws CyberixException{
		List<NbiAcct> result = new ArrayList<NbiAcct>();
		// sqlWhere is appended after the join, so it may filter on both aliases a and n and may
		// carry ORDER BY/LIMIT; params bind its placeholders in order.
		final String sql = String.format("SELECT a.%s,a.%s,a.%s,a.%s,a.%s,a.%s,a.%s,REVERSE(a.%s),a.%s,a.%s,a.%s,a.%s,a.%s,a.%s,a.%s,a.%s,a.%s,a.%s,a.%s,a.%s,"
				+ "a.%s,a.%s,a.%s,a.%s,a.%s,a.%s,a.%s,a.%s,a.%s,a.%s,a.%s,a.%s,n.%s,REVERSE(n.%s) FROM %s a"
				+ " LEFT JOIN %s n ON (a.%s = n.%s) %s",
				Radacct.username.name(),
				Radacct.callingstationid.name(),
				Radacct.nasipaddress.name(),
				Radacct.acctstarttime.name(),
				Radacct.acctstoptime.name(),
				Radacct.acctinputoctets.name(),
				Radacct.acctoutputoctets.name(),
				Radacct.domain.name(),
				Radacct.radacctid.name(),
				Radacct.acctsessionid.name(), 
				Radacct.acctuniqueid.name(), 
				Radacct.groupname.name(),
				Radacct.realm.name(),
				Radacct.nasportid.name(),
				Radacct.nasporttype.name(),
				Radacct.acctsessiontime.name(),
				Radacct.acctauthentic.name(),
				Radacct.connectinfo_start.name(),
				Radacct.connectinfo_stop.name(),
				Radacct.calledstationid.name(),
				Radacct.acctterminatecause.name(),
				Radacct.servicetype.name(),
				Radacct.framedprotocol.name(),
				Radacct.framedipaddress.name(), 
				Radacct.acctstartdelay.name(),
				Radacct.acctstopdelay.name(),
				Radacct.xascendsessionsvrkey.name(),
				Radacct.inputpacketsdrop.name(),
				Radacct.outputpacketsdrop.name(),
				Radacct.inputbytesdrop.name(),
				Radacct.outputbytesdrop.name(),
				Radacct.outputpacketlost.name(),
				Nas.secret.name(),
				Nas.domain.name(),
				"radacct",
				"nas",
				Radacct.nasipaddress.name(),
				Nas.nasname.name(),
				sqlWhere);
		Log.db.debug(sql);
		// Uses radiusPool rather than the replica connection used for the statistics query.
		try(Connection conn = radiusPool.getConnection()) {
			try(PreparedStatement stat = conn.prepareStatement(sql)) {
				setParamsToStatement(stat,params);
				try(ResultSet rs = stat.executeQuery()) {
					NbiAcct item;

					// One Calendar is reused for all rows; it is cleared, set and cloned per
					// timestamp so items never share an instance.
					Calendar calendar = Calendar.getInstance();
					Timestamp timestamp;
					BigDecimal decimal;
					while (rs.next()) {
						item = new NbiAcct();
						item.setUsername(rs.getString("a." + Radacct.username.name()));
						item.setUserMAC(rs.getString("a." + Radacct.callingstationid.name()));
						item.setNasIP(rs.getString("a." + Radacct.nasipaddress.name()));
						timestamp = rs.getTimestamp("a." + Radacct.acctstarttime.name());
						// A NULL start or stop time is kept as null; a NULL stop time is what the
						// workTime filter treats as an open session.
						if (timestamp == null) {
							item.setStartTime(null);
						} else {
							calendar.clear();
							calendar.setTimeInMillis(timestamp.getTime());
							item.setStartTime((Calendar) calendar.clone());
						}
						timestamp = rs.getTimestamp("a." + Radacct.acctstoptime.name());
						if (timestamp == null) {
							item.setStopTime(null);
						} else {
							calendar.clear();
							calendar.setTimeInMillis(timestamp.getTime());
							item.setStopTime((Calendar) calendar.clone());
						}

						decimal = rs.getBigDecimal("a." + Radacct.acctinputoctets.name());
						// NULL counters become zero, and toBigInteger drops any fractional part.
						item.setInputOctets(decimal == null ? new BigInteger("0") : decimal.toBigInteger());
						decimal = rs.getBigDecimal("a." + Radacct.acctoutputoctets.name());
						item.setOutputOctets(decimal == null ? new BigInteger("0") : decimal.toBigInteger());
						item.setDomain(rs.getString("REVERSE(a." + Radacct.domain.name() + ")"));

						// Because of the LEFT JOIN, these are null when no nas row has nasname
						// equal to the session's NAS IP.
						item.setNasSecret(rs.getString("n." + Nas.secret.name()));
						item.setNasDomain(rs.getString("REVERSE(n." + Nas.domain.name() + ")"));

						item.setSessionId(rs.getString("a." + Radacct.acctsessionid.name()));
						item.setUniqueId(rs.getString("a." + Radacct.acctuniqueid.name()));
						item.setGroupname(rs.getString("a." + Radacct.groupname.name()));
						item.setRealm(rs.getString("a." + Radacct.realm.name()));
						item.setNasPortId(rs.getString("a." + Radacct.nasportid.name()));
						item.setNasPortType(rs.getString("a." + Radacct.nasporttype.name()));

						decimal = rs.getBigDecimal("a." + Radacct.acctsessiontime.name());
						item.setSessionTime(decimal == null ? new BigInteger("0") : decimal.toBigInteger());

						item.setAuthentic(rs.getString("a." + Radacct.acctauthentic.name()));
						item.setConnectionInfoStart(rs.getString("a." + Radacct.connectinfo_start.name()));
						item.setConnectionInfoStop(rs.getString("a." + Radacct.connectinfo_stop.name()));
						item.setNasMac(rs.getString("a." + Radacct.calledstationid.name()));
						item.setTerminateCause(rs.getString("a." + Radacct.acctterminatecause.name()));
						item.setServiceType(rs.getString("a." + Radacct.servicetype.name()));
						item.setFramedProtocol(rs.getString("a." + Radacct.framedprotocol.name()));
						item.setFramedAddress(rs.getString("a." + Radacct.framedipaddress.name()));
						// getInt returns 0 for a NULL delay, so a missing value and zero look the
						// same.
						item.setStartDelay(rs.getInt("a." + Radacct.acctstartdelay.name()));
						item.setStopDelay(rs.getInt("a." + Radacct.acctstopdelay.name()));
						item.setXascendSessionSvrKey(rs.getString("a." + Radacct.xascendsessionsvrkey.name()));

						decimal = rs.getBigDecimal("a." + Radacct.inputpacketsdrop.name());
						item.setInputPacketsDrop(decimal == null ? new BigInteger("0") : decimal.toBigInteger());
						decimal = rs.getBigDecimal("a." + Radacct.outputpacketsdrop.name());
						item.setOutputPacketsDrop(decimal == null ? new BigInteger("0") : decimal.toBigInteger());
						decimal = rs.getBigDecimal("a." + Radacct.inputbytesdrop.name());
						item.setInputBytesDrop(decimal == null ? new BigInteger("0") : decimal.toBigInteger());
						decimal = rs.getBigDecimal("a." + Radacct.outputbytesdrop.name());
						item.setOutputBytesDrop(decimal == null ? new BigInteger("0") : decimal.toBigInteger());
						decimal = rs.getBigDecimal("a." + Radacct.outputpacketlost.name());
						item.setOutputPacketLost(decimal == null ? new BigInteger("0") : decimal.toBigInteger());
						result.add(item);
					}
				}
			}
		} catch (CyberixException ee) {
			throw ee;
		} catch (SQLException se) {
			Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
			throw new DBException("radius", se, "SQL error while accounting table reading: ", se.getMessage());
		} catch (Exception e) {
			Log.db.error(Convert.concatObj("error. sql = ", sql), e);
			throw new SystemErrorException(e,
					new Object[]{"System error while accounting table reading: ", e.getMessage()});
		}
		// Logged only after a successful read; error paths throw before this line.
		Log.db.debug("Finish. AccountingItem list size = %d", result.size());
		return result;
	}

    /**
     * Sets the unique calling-station count on each item from sessions that started at that NAS
     * address in the half-open window [timeStart, timeEnd).
     */
    public void fillUniqueMAC4NAS(Collection<NasStatistics> nasStatisticsList, Calendar timeStart, Calendar timeEnd, NbiNameDomain ssid) throws CyberixException {
        // A null or empty collection returns before any connection is opened, so nothing is logged
        // or timed.
        if (nasStatisticsList==null || nasStatisticsList.isEmpty())
            return;

        StopWatch sw;
        // Uses the JVM default time zone, so the window boundaries are compared as local
        // wall-clock text.
        SimpleDateFormat sqlDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sql = String.format("SELECT "
                        + "COUNT(DISTINCT %s)"
                        + " FROM %s WHERE %s=? AND %s>='%s' AND %s<'%s'",
                Radacct.callingstationid, "radacct",
                Radacct.nasipaddress,
                Radacct.acctstarttime, sqlDateFormat.format(timeStart.getTime()),
                Radacct.acctstarttime, sqlDateFormat.format(timeEnd.getTime()));
        // SSID filtering needs all three of ssid, its name and its domain; if any is null the
        // query has only the NAS placeholder.
        boolean bySsid = ssid!=null && ssid.getName()!=null && ssid.getDomain()!=null;
        // The domain is bound raw and reversed by the database, so the column holds reversed
        // names: binding "a.b" matches stored "b.a".
        if (bySsid) sql += String.format(" AND %s=REVERSE(?) AND %s = ?",
                Radacct.domain,
                Radacct.acctssid);
        Log.db.debug("query: '%s'",sql);
        sw = new StopWatch();
        sw.start();
        try (Connection connection = getRadiusReplicaConnection(); PreparedStatement ps = connection.prepareStatement(sql);) {
            // The SSID values sit in slots 2 and 3 and stay bound across the loop, because only
            // slot 1 changes per item.
            if (bySsid) {
                ps.setString(2, ssid.getDomain());
                ps.setString(3, ssid.getName());
            }
            for (NasStatistics nasStatistics : nasStatisticsList) {
                ps.setString(1, nasStatistics.getIpAddress());
                try (ResultSet rs = ps.executeQuery();) {
                    // An aggregate without GROUP BY returns one row, so each item is overwritten;
                    // a NAS with no sessions gets 0.
                    if (rs.next()) nasStatistics.setUniqueMac(rs.getInt(1));
                }
            }
        } catch (CyberixException ex) {
            // Caught first so domain errors pass through without being wrapped by the generic
            // handler below.
            throw ex;
        } catch (SQLException e) {
            Log.db.error("SQL error. sql = " + sql, e);
            throw new DBException("radius", e, "SQL error while accounting table reading: ", e.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, "System error while accounting table reading: ", e.getMessage());
        } finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }
    }

    /**
     * Same flow as fillUniqueMAC4NAS, but counts distinct username and domain pairs per NAS.
     */
    public void fillUniqueAccount4NAS(Collection<NasStatistics> nasStatisticsList, Calendar timeStart, Calendar timeEnd, NbiNameDomain ssid) throws CyberixException {
        if (nasStatisticsList==null || nasStatisticsList.isEmpty())
            return;

        SimpleDateFormat sqlDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // COUNT(DISTINCT a,b) counts distinct pairs, so "bob" in two domains counts 2, and a row
        // with a null in either column is not counted.
        String sql = String.format("SELECT "
                        + "COUNT(DISTINCT %s,%s)"
                        + " FROM %s WHERE %s=? AND %s>='%s' AND %s<'%s'",
                RadiusDBConstants.Radacct.username, RadiusDBConstants.Radacct.domain, "radacct",
                RadiusDBConstants.Radacct.nasipaddress,
                RadiusDBConstants.Radacct.acctstarttime, sqlDateFormat.format(timeStart.getTime()),
                RadiusDBConstants.Radacct.acctstarttime, sqlDateFormat.format(timeEnd.getTime()));
        boolean bySsid = ssid!=null && ssid.getName()!=null && ssid.getDomain()!=null;
        if (bySsid) sql += String.format(" AND %s=REVERSE(?) AND %s = ?",
                Radacct.domain,
                Radacct.acctssid);
        Log.db.trace("SQL for unique Account: %s", sql);

        // Timed with wall-clock milliseconds, and the total goes to the general log rather than
        // the db log.
        long start = System.currentTimeMillis();
        try (Connection connection = getRadiusReplicaConnection(); PreparedStatement ps = connection.prepareStatement(sql);) {
            if (bySsid) {
                ps.setString(2, ssid.getDomain());
                ps.setString(3, ssid.getName());
            }
            for (NasStatistics nasStatistics : nasStatisticsList) {
                ps.setString(1, nasStatistics.getIpAddress());
                try (ResultSet rs = ps.executeQuery();) {
                    if (rs.next()) nasStatistics.setUniqueAccounts(rs.getInt(1));
                }
            }
        } catch (CyberixException ex) {
            throw ex;
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
            throw new DBException("radius", se, "SQL error while accounting table reading: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(e, "System error while accounting table reading: ", e.getMessage());
        } finally {
            Log.l.debug("Total %d ms", System.currentTimeMillis() - start);
        }
    }

    /**
     * Collects totals for one access-point domain and, when nested, for each child domain, and
     * stops with STATISTIC_SLOW_REQUEST once the caller's start time exceeds the configured
     * timeout.
     */
    public NbiApDomainStatistics fillNasDomainStatistics(String domain, List<NbiDomainFlat> childrens, Date startTime, Date endTime, NbiNameDomain ssid, Boolean isDomainNested, long start) throws CyberixException {
        // the domain parameters come first, the nested one takes an extra slot
        int paramIndex = 2;
        // With nesting the parameters are 1 = exact domain, 2 = LIKE pattern, 3 and 4 = window, 5
        // and 6 = SSID; without it everything shifts down by one.
        if (isDomainNested) paramIndex = 3;
        StringBuilder sql = new StringBuilder(250);
        sql
                .append("SELECT COUNT(DISTINCT ").append(Radacct.callingstationid).append("), ")
                .append("COUNT(DISTINCT ").append(Radacct.username).append(", ").append(Radacct.domain).append("), ")
                .append("COUNT(*), ")
                .append("SUM(").append(Radacct.acctinputoctets).append("), ")
                .append("SUM(").append(Radacct.acctoutputoctets).append("), ")
                .append("SUM(").append(Radacct.outputpacketlost).append("), ")
                .append("COUNT(DISTINCT ").append(Radacct.nasipaddress).append(", ").append("IFNULL(").append(Radacct.acctapid).append(", '')) ")
                .append("FROM ").append("radacct")
                .append(" WHERE (")
                    .append(Radacct.acctapdomain).append(" = REVERSE(?)");
        // Both branches close the parenthesis opened after WHERE, so the OR stays grouped and does
        // not swallow the AND conditions that follow.
        if (isDomainNested){
            sql.append(" OR ").append(Radacct.acctapdomain).append(" LIKE REVERSE(?))");
        }else{
            sql.append(" )");
        }
        sql.append(" AND ").append(Radacct.acctstarttime).append(" >= ? ")
                .append("AND ").append(Radacct.acctstarttime).append(" < ?");
        // Only a null ssid is checked here, unlike the per-NAS methods, which also test its name
        // and domain.
        if (ssid!=null) sql.append(" AND ").append(Radacct.domain).append(" = REVERSE(?) ")
            .append("AND ").append(Radacct.acctssid).append(" = ?");
        Log.db.debug("query: '%s'", sql.toString());
        StopWatch sw = new StopWatch();
        sw.start();
        try (Connection connection = getRadiusReplicaConnection(); PreparedStatement ps = connection.prepareStatement(sql.toString());){
            // The window is bound as Timestamps here rather than inlined as text, and it is bound
            // once for all domain runs.
            ps.setTimestamp(paramIndex, new Timestamp(startTime.getTime()));
            ps.setTimestamp(paramIndex+1, new Timestamp(endTime.getTime()));
            if (ssid!=null){
                ps.setString(paramIndex+2, ssid.getDomain());
                ps.setString(paramIndex+3, ssid.getName());
            }
            // The top domain is queried first; children reuse the same statement, so their times
            // and SSID match it.
            NbiApDomainStatistics result = fillNasDomainStatisticsData(domain, isDomainNested, ps, start);
            if (isDomainNested){
                List<NbiApDomainStatistics> resultChild = new ArrayList<>();
                for (NbiDomainFlat child : childrens) {
                    // A child's full name is its own name prefixed to the parent, e.g. child "x"
                    // under "a.b" is queried as "x.a.b".
                    resultChild.add(fillNasDomainStatisticsData(child.getName()+"."+domain, isDomainNested, ps, start));
                }
                // An empty child list leaves the leaf array unset rather than empty.
                if (!childrens.isEmpty()) result.setLeaf(resultChild.toArray(new NbiApDomainStatistics[0]));
            }
            return result;
        } catch (CyberixException ex) {
            throw ex;
        } catch (SQLException e) {
            Log.db.error("SQL error. sql = " + sql, e);
            throw new DBException("radius", e, "SQL error while accounting table reading: ", e.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, "System error while accounting table reading: ", e.getMessage());
        } finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }
    }

    /**
     * Runs the shared statement for one domain; the caller must have bound every slot after the
     * domain ones.
     */
    private NbiApDomainStatistics fillNasDomainStatisticsData(String domain, boolean isDomainNested, PreparedStatement ps, long start) throws Exception {
        NbiApDomainStatistics result = new NbiApDomainStatistics();
        ps.setString(1, domain);
        // For "a.b" the pattern is "%.a.b", which REVERSE turns into "b.a.%" and which matches
        // reversed subdomains such as "b.a.x".
        if (isDomainNested) ps.setString(2, "%."+ CommonUtils.escapeLike(domain));
        result.setDomain(domain);
        try (ResultSet rs = ps.executeQuery();) {
            if (rs.next()) {
                result.setUniqueMAC(rs.getInt(1));
                result.setUniqueAccount(rs.getInt(2));
                result.setConnections(rs.getInt(3));

                result.setInputOctets(rs.getBigDecimal(4));
                result.setOutputOctets(rs.getBigDecimal(5));
                // getLong gives 0 for a NULL sum, whereas getBigDecimal above gives null when no
                // rows matched.
                result.setLostPackets(rs.getLong(6));

                result.setApCount(rs.getInt(7));
                // Checked after each query, so one slow query always finishes before the timeout
                // is noticed, and the check runs even for the last domain.
                checkTimeout(start);
            }
        }
        return result;
    }

    private void checkTimeout(long start) throws CyberixException {
        // start comes from the caller, so time spent before this request also counts toward the
        // limit.
        if (System.currentTimeMillis() - start > mongoConfig.getTimeout()) {
            throw CyberixException.localized(ErrorCode.STATISTIC_SLOW_REQUEST);
        }
    }

    /**
     * Sets session count, traffic totals and lost packets on each item, using the same per-NAS
     * statement reuse as the unique-count methods.
     */
    public void fillNasStatistics(Collection<NasStatistics> nasStatisticsList, Calendar timeStart, Calendar timeEnd, NbiNameDomain ssid) throws CyberixException {
        if (nasStatisticsList==null || nasStatisticsList.isEmpty()) return;

        SimpleDateFormat sqlDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sql = String.format("SELECT "
                        + "COUNT(*),SUM(%s),SUM(%s),SUM(%s)"
                        + " FROM %s WHERE %s=? AND %s>='%s' AND %s<'%s'",
                Radacct.acctinputoctets, Radacct.acctoutputoctets, Radacct.outputpacketlost,
                "radacct",
                Radacct.nasipaddress,
                Radacct.acctstarttime, sqlDateFormat.format(timeStart.getTime()),
                Radacct.acctstarttime,sqlDateFormat.format(timeEnd.getTime()));
        boolean bySsid = ssid!=null && ssid.getName()!=null && ssid.getDomain()!=null;
        if (bySsid) sql += String.format(" AND %s=REVERSE(?) AND %s = ?",
                Radacct.domain,
                Radacct.acctssid);
        Log.db.trace("SQL for NAS domain statistics: %s", sql);

        long start = System.currentTimeMillis();
        try (Connection connection = getRadiusReplicaConnection(); PreparedStatement ps = connection.prepareStatement(sql);) {
            if (bySsid) {
                ps.setString(2, ssid.getDomain());
                ps.setString(3, ssid.getName());
            }
            for (NasStatistics nasStatistics : nasStatisticsList) {
                ps.setString(1, nasStatistics.getIpAddress());
                try (ResultSet rs = ps.executeQuery();) {
                    if (rs.next()) {
                        nasStatistics.setConnections(rs.getInt(1));

                        BigDecimal bigDecimal = rs.getBigDecimal(2);
                        // SUM is NULL when no sessions match, and that is kept as null; otherwise
                        // any fraction is dropped, e.g. 1500.0 becomes 1500.
                        nasStatistics.setInputOctets(bigDecimal == null ? null : bigDecimal.toBigInteger());
                        bigDecimal = rs.getBigDecimal(3);
                        nasStatistics.setOutputOctets(bigDecimal == null ? null : bigDecimal.toBigInteger());
                        // Unlike the octet totals, a NULL lost-packet sum is stored as 0.
                        nasStatistics.setLostPackets(rs.getLong(4));
                    }
                }
            }
        } catch (CyberixException ex) {
            throw ex;
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
            throw new DBException("radius", se, "SQL error while accounting table reading: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(e, "System error while accounting table reading: ", e.getMessage());
        } finally {
            Log.l.debug("Total %d ms", System.currentTimeMillis() - start);
        }
    }

	/**
	 * Groups the matching sessions by NAS address and access point id, so each map entry holds one
	 * access point's session count, distinct MACs, distinct user@domain pairs, summed traffic and
	 * summed lost packets.
	 */
	public Map<AcctApKey, AcctStats> makeApAcctStats(final String domainName, final SqlFilter filter)
			throws CyberixException {
		// The caller's filter comes first and the domain condition is added after it. Parameters
		// are bound in the order getParameters returns them, so that order must keep matching the
		// order of the placeholders.
		SqlFilter clause = new SqlFilter()
				.put(filter).put(Radacct.acctapdomain + " = REVERSE(?)", domainName);

		try (Connection conn = getRadiusReplicaConnection();
				PreparedStatement stat = conn.prepareStatement("SELECT " + Radacct.nasipaddress +
				", " + Radacct.acctapid + ", " +
				" COUNT(*), COUNT(DISTINCT " + Radacct.callingstationid + "), " +
				"COUNT(DISTINCT " + Radacct.username + ", " + Radacct.domain +
				"), SUM(" + Radacct.acctinputoctets + "), SUM(" + Radacct.acctoutputoctets +
				"), SUM(" + Radacct.outputpacketlost + ") " + "FROM " + "radacct" +
				" WHERE " + clause.getWhereClause() + " GROUP BY " + Radacct.nasipaddress + ", " +
				Radacct.acctapid)) {

			setParamsToStatement(stat, clause.getParameters());

			try (ResultSet rs = stat.executeQuery()) {
				Map<AcctApKey, AcctStats> result = new HashMap<>();

				while (rs.next()) {
					String ip = rs.getString(1);
					String apId = rs.getString(2);
					AcctApKey key = new AcctApKey(ip, apId);

					AcctStats stats = new AcctStats();

					stats.setConnections(rs.getInt(3));
					stats.setUniqueMac(rs.getInt(4));
					stats.setUniqueAccounts(rs.getInt(5));
					// Octet sums come back as BigDecimal and are cut down to BigInteger, because
					// totals over many sessions can pass the range of a long.
					stats.setInputOctets(rs.getBigDecimal(6).toBigInteger());
					stats.setOutputOctets(rs.getBigDecimal(7).toBigInteger());
					stats.setLostPackets(rs.getLong(8));

					result.put(key, stats);
				}

				return result;
			}
		} catch (SQLException e) {
			throw new DBException("radius", e);
		}

	}

	/**
	 * Builds a half-open range on the start time: a session that starts exactly at dateEnd is left
	 * out. Midnight to the next midnight therefore covers one day, and back-to-back ranges never
	 * count a session twice.
	 */
	public SqlFilter makeDateRangeAcctFilter(@NonNull final Date dateStart,
			@NonNull final Date dateEnd) {

		return new SqlFilter()
				.put(Radacct.acctstarttime + " >= ?", dateStart)
				.put(Radacct.acctstarttime + " < ?", dateEnd);
	}

	public SqlFilter makeSsidAcctFilter(@NonNull final NbiNameDomain ssid) {
		return new SqlFilter()
				.put(Radacct.acctssid + " = ?", ssid.getName())
				.put(Radacct.domain + " = REVERSE(?)", ssid.getDomain());
	}

	/**
	 * sqlQuery is pasted as-is after "FROM radacct", so it must carry its own WHERE, ORDER or
	 * LIMIT text, with one '?' for each entry of queryParams, in order.
	 */
	public List<NbiAcct> searchAccountingListWONas(String sqlQuery, Object... queryParams)
			throws CyberixException {
		List<NbiAcct> resultList = new ArrayList<>();

		// Has 32 column slots, with the eighth wrapped in REVERSE, followed by the table and the
		// tail. The format arguments below must line up one-to-one with these slots. radacctid is
		// selected but never read back.
		final String selectQueryTemplate = "SELECT "
				+ "%s,%s,%s,%s,%s,%s,%s,REVERSE(%s),"
				+ "%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,"
				+ "%s,%s,%s,%s,%s,%s,%s,%s,%s,%s FROM %s %s";

		final String selectQuery = String.format(selectQueryTemplate, Radacct.username.name(),
				Radacct.callingstationid.name(), Radacct.nasipaddress.name(),
				Radacct.acctstarttime.name(), Radacct.acctstoptime.name(),
				Radacct.acctinputoctets.name(), Radacct.acctoutputoctets.name(),
				Radacct.domain.name(), Radacct.radacctid.name(), Radacct.acctsessionid.name(),
				Radacct.acctuniqueid.name(), Radacct.groupname.name(), Radacct.realm.name(),
				Radacct.nasportid.name(), Radacct.nasporttype.name(),
				Radacct.acctsessiontime.name(), Radacct.acctauthentic.name(),
				Radacct.connectinfo_start.name(), Radacct.connectinfo_stop.name(),
				Radacct.calledstationid.name(), Radacct.acctterminatecause.name(),
				Radacct.servicetype.name(), Radacct.framedprotocol.name(),
				Radacct.framedipaddress.name(), Radacct.acctstartdelay.name(),
				Radacct.acctstopdelay.name(), Radacct.xascendsessionsvrkey.name(),
				Radacct.inputpacketsdrop.name(), Radacct.outputpacketsdrop.name(),
				Radacct.inputbytesdrop.name(), Radacct.outputbytesdrop.name(),
				Radacct.outputpacketlost.name(), "radacct", sqlQuery);

		try (Connection conn = getRadiusReplicaConnection();
				PreparedStatement stat = conn.prepareStatement(selectQuery);) {
			Log.db.debug("params = %s", queryParams);
			setParamsToStatement(stat, queryParams);
			Log.db.debug(stat.toString());

			try (ResultSet rs = stat.executeQuery();) {
				// One Calendar is reused for every row. It is cleared and set again for each
				// timestamp, then cloned, so each item gets its own instance instead of all items
				// sharing one that changes.
				Calendar calendar = Calendar.getInstance();
				while (rs.next()) {
					NbiAcct item = new NbiAcct();
					item.setUsername(rs.getString(Radacct.username.name()));
					item.setUserMAC(rs.getString(Radacct.callingstationid.name()));
					item.setNasIP(rs.getString(Radacct.nasipaddress.name()));
					Timestamp tmstamp = rs.getTimestamp(Radacct.acctstarttime.name());
					if (tmstamp != null) {
						calendar.clear();
						calendar.setTimeInMillis(tmstamp.getTime());
						item.setStartTime((Calendar) calendar.clone());
					} else {
						item.setStartTime(null);
					}
					tmstamp = rs.getTimestamp(Radacct.acctstoptime.name());
					if (tmstamp != null) {
						calendar.clear();
						calendar.setTimeInMillis(tmstamp.getTime());
						item.setStopTime((Calendar) calendar.clone());
					} else {
						item.setStopTime(null);
					}
					BigDecimal db = rs.getBigDecimal(Radacct.acctinputoctets.name());
					// A NULL numeric column becomes zero rather than a null BigInteger. The same
					// rule is used for every counter below.
					item.setInputOctets(db == null ? new BigInteger("0") : db.toBigInteger());
					db = rs.getBigDecimal(Radacct.acctoutputoctets.name());
					item.setOutputOctets(db == null ? new BigInteger("0") : db.toBigInteger());

					// The reversed domain has no alias, so it is read back using the expression
					// text as its column label. If the select expression changes, this lookup has
					// to change with it.
					item.setDomain(rs.getString("REVERSE(" + Radacct.domain.name() + ")"));
					item.setSessionId(rs.getString(Radacct.acctsessionid.name()));
					item.setUniqueId(rs.getString(Radacct.acctuniqueid.name()));
					item.setGroupname(rs.getString(Radacct.groupname.name()));
					item.setRealm(rs.getString(Radacct.realm.name()));
					item.setNasPortId(rs.getString(Radacct.nasportid.name()));
					item.setNasPortType(rs.getString(Radacct.nasporttype.name()));
					db = rs.getBigDecimal(Radacct.acctsessiontime.name());
					item.setSessionTime(db == null ? new BigInteger("0") : db.toBigInteger());
					item.setAuthentic(rs.getString(Radacct.acctauthentic.name()));
					item.setConnectionInfoStart(rs.getString(Radacct.connectinfo_start.name()));
					item.setConnectionInfoStop(rs.getString(Radacct.connectinfo_stop.name()));
					item.setNasMac(rs.getString(Radacct.calledstationid.name()));
					item.setTerminateCause(rs.getString(Radacct.acctterminatecause.name()));
					item.setServiceType(rs.getString(Radacct.servicetype.name()));
					item.setFramedProtocol(rs.getString(Radacct.framedprotocol.name()));
					item.setFramedAddress(rs.getString(Radacct.framedipaddress.name()));
					// getInt returns 0 for SQL NULL, so a missing delay is indistinguishable from
					// a zero delay.
					item.setStartDelay(rs.getInt(Radacct.acctstartdelay.name()));
					item.setStopDelay(rs.getInt(Radacct.acctstopdelay.name()));
					item.setXascendSessionSvrKey(rs.getString(Radacct.xascendsessionsvrkey.name()));
					db = rs.getBigDecimal(Radacct.inputpacketsdrop.name());
					item.setInputPacketsDrop(db == null ? new BigInteger("0") : db.toBigInteger());
					db = rs.getBigDecimal(Radacct.outputpacketsdrop.name());
					item.setOutputPacketsDrop(db == null ? new BigInteger("0") : db.toBigInteger());
					db = rs.getBigDecimal(Radacct.inputbytesdrop.name());
					item.setInputBytesDrop(db == null ? new BigInteger("0") : db.toBigInteger());
					db = rs.getBigDecimal(Radacct.outputbytesdrop.name());
					item.setOutputBytesDrop(db == null ? new BigInteger("0") : db.toBigInteger());
					db = rs.getBigDecimal(Radacct.outputpacketlost.name());
					item.setOutputPacketLost(db == null ? new BigInteger("0") : db.toBigInteger());

					resultList.add(item);
				}
			}
		} catch (CyberixException ee) {
			throw ee;
		} catch (SQLException se) {
			Log.db.error(Convert.concatObj(" SQL error. sql = ", selectQuery), se);
			throw new DBException("radius", se,
					"SQL error while accounting table reading: ", se.getMessage());
		} catch (Exception e) {
			Log.db.error(Convert.concatObj("error. sql = ", selectQuery), e);
			throw new SystemErrorException(e,
					new Object[]{"System error while accounting table reading: ", e.getMessage()});
		}

		Log.db.debug("Finish. AccountingItem list size = %d", resultList.size());
		return resultList;
	}

	/**
	 * Returns at most 1000 sessions for one framed IP address, limited to the domains the user's
	 * details allow and optionally to a start-time window.
	 */
	public CyberixPair<List<NbiAcct>, Integer> searchAccountingList(String userIP, Date startDate,
			Date endDate, UserDetails details) throws CyberixException {
		// The total is counted with the same WHERE clause before the LIMIT is appended. It is
		// returned only when the page is full: 1000 rows out of 2500 matches give 2500, while 40
		// rows give null because the list is already complete.
		int limit = 1000;
		List<Object> params = new ArrayList<>();
		StringBuilder sqlBuilder = new StringBuilder(
				String.format(" WHERE a.%s=? AND %s", Radacct.framedipaddress.name(),
						DomainUtils.getReverseDomainClause("a", Radacct.domain.name(), details)));
		params.add(userIP);

		if (startDate != null) {
			sqlBuilder.append(String.format(" AND a.%s>=?", Radacct.acctstarttime.name()));
			params.add(startDate);
		}
		if (endDate != null) {
			sqlBuilder.append(String.format(" AND a.%s<?", Radacct.acctstarttime.name()));
			params.add(endDate);
		}

		Integer totalSize = getAccountingListSize("*", "a", sqlBuilder.toString(), params.toArray());

		sqlBuilder.append(String.format(" LIMIT %d", limit));

		List<NbiAcct> accountingItems =
				searchAccountingList(sqlBuilder.toString(), params.toArray());

		return new CyberixPair<>(accountingItems,
				accountingItems.size() == limit ? totalSize : null);
	}

	/**
	 * Combines the user's domain restriction with optional filters on user name, domain and start
	 * time. Null arguments add no condition.
	 */
	public SqlFilter buildAccountingListWhereClause(String username, String domain, Date startDate,
			Date endDate, UserDetails details) {
		SqlFilter builder = new SqlFilter();
		builder.put(DomainUtils.getReverseDomainClause(details));
		if (username != null) {
			// The pattern gets no wildcard of its own, so after escaping it matches only what
			// escapeLikeAndSql produces from the whole name.
			builder.put(Radacct.username + " LIKE ?", CommonUtils.escapeLikeAndSql(username));
		}
		// The root domain adds no condition, so every domain the details clause allows stays in
		// the result.
		if (domain != null && !domain.equals(this.getRootDomainWithPoint())) {

			// A leading dot means "this domain and everything below it". Example: ".corp.lan"
			// reverses to "nal.proc.", which gives an exact match on "nal.proc" (last character
			// dropped) or LIKE "nal.proc.%" for its subdomains. The '%' is appended after escaping
			// so it still acts as a wildcard.
			if (domain.startsWith(".")) {
				String reverseDomain = StringUtils.reverse(domain);
				builder.put(
						" ( " + Radacct.domain + "= ? OR " + Radacct.domain + " LIKE ? ) ",
						reverseDomain.substring(0, reverseDomain.length() - 1),
						CommonUtils.escapeLikeAndSql(reverseDomain) + "%");
			} else {
				builder.put(Radacct.domain + " = REVERSE(?) ", domain);
			}
		}
		if (startDate != null) {
			builder.put(Radacct.acctstarttime.name() + " >= ? ", startDate);
		}
		if (endDate != null) {
			builder.put(Radacct.acctstarttime.name() + " < ?", endDate);
		}

		return builder;
	}

	/**
	 * Returns the traffic, time and drop totals for the filtered sessions, together with the
	 * number of sessions counted.
	 */
	public CyberixPair<NbiAcct, Integer> getAccountingSummary(String username, String domain,
			Date dateFrom, Date dateTo, SqlFilter filter, UserDetails details)
			throws CyberixException {
		NbiAcct summary = new NbiAcct();
		Integer count = 0;
		// An extra filter, when given, is ANDed onto the conditions built from the named
		// arguments.
		SqlFilter builder = buildAccountingListWhereClause(username, domain, dateFrom, dateTo, details);

		if (filter != null) {
			builder.put(filter);
		}
		String sqlWhere = builder.getWhereClause();
		List<Object> params = builder.getParameters();

		// Each SUM is aliased to its own column name and COUNT to "count", so the row below can be
		// read by the same names used for single sessions.
		final String selectQueryTemplate = "SELECT SUM(%1$s) as %1$s, SUM(%2$s) as %2$s, "
				+ "SUM(%3$s) as %3$s, SUM(%4$s) as %4$s ,SUM(%5$s) as %5$s, "
				+ "SUM(%6$s) as %6$s, SUM(%7$s) as %7$s, SUM(%8$s) as %8$s, "
				+ "COUNT(*) as count FROM %9$s WHERE %10$s";

		final String selectQuery = String.format(selectQueryTemplate, Radacct.acctinputoctets.name(),
				Radacct.acctoutputoctets.name(), Radacct.acctsessiontime.name(),
				Radacct.inputpacketsdrop.name(), Radacct.outputpacketsdrop.name(),
				Radacct.inputbytesdrop.name(), Radacct.outputbytesdrop.name(),
				Radacct.outputpacketlost.name(), "radacct", sqlWhere);

		try (Connection conn = radiusPool.getConnection();
				PreparedStatement stat = conn.prepareStatement(selectQuery);) {
			Log.db.debug("params = %s", params);
			setParamsToStatement(stat, params);
			Log.db.debug(stat.toString());

			try (ResultSet rs = stat.executeQuery();) {
				// An aggregate with no GROUP BY returns one row even when nothing matches. In that
				// case every SUM is NULL and is mapped to zero, and count is 0.
				if (rs.next()) {
					summary = new NbiAcct();
					BigDecimal db = rs.getBigDecimal(Radacct.acctinputoctets.name());
					summary.setInputOctets(db == null ? new BigInteger("0") : db.toBigInteger());
					db = rs.getBigDecimal(Radacct.acctoutputoctets.name());
					summary.setOutputOctets(db == null ? new BigInteger("0") : db.toBigInteger());
					db = rs.getBigDecimal(Radacct.acctsessiontime.name());
					summary.setSessionTime(db == null ? new BigInteger("0") : db.toBigInteger());
					db = rs.getBigDecimal(Radacct.inputpacketsdrop.name());
					summary.setInputPacketsDrop(db == null ? new BigInteger("0") : db.toBigInteger());
					db = rs.getBigDecimal(Radacct.outputpacketsdrop.name());
					summary.setOutputPacketsDrop(
							db == null ? new BigInteger("0") : db.toBigInteger());
					db = rs.getBigDecimal(Radacct.inputbytesdrop.name());
					summary.setInputBytesDrop(db == null ? new BigInteger("0") : db.toBigInteger());
					db = rs.getBigDecimal(Radacct.outputbytesdrop.name());
					summary.setOutputBytesDrop(
							db == null ? new BigInteger("0") : db.toBigInteger());
					db = rs.getBigDecimal(Radacct.outputpacketlost.name());
					summary.setOutputPacketLost(
							db == null ? new BigInteger("0") : db.toBigInteger());

					count = rs.getInt("count");

				}
			}
		} catch (CyberixException ee) {
			throw ee;
		} catch (SQLException se) {
			Log.db.error(Convert.concatObj(" SQL error. sql = ", selectQuery), se);
			throw new DBException("radius", se,
					"SQL error while accounting table reading: ", se.getMessage());
		} catch (Exception e) {
			Log.db.error(Convert.concatObj("error. sql = ", selectQuery), e);
			throw new SystemErrorException(e,
					new Object[]{"System error while accounting table reading: ", e.getMessage()});
		}

		// When the query fails an exception is thrown first, so this line is only reached after a
		// successful read.
		Log.db.debug("Finish. Results count = %d", count);
		return new CyberixPair<>(summary, count);
	}

    /**
     * Returns one page of accounting records plus an optional total. The total is fullCount when
     * the page came back full and null otherwise, so a null total tells the caller the list is
     * already complete. fullCount is not computed here; the caller supplies it.
     */
    public CyberixPair<List<NbiAcct>, Integer>  searchAccountingListForUser(UserDetails role,
                                                                          String username,
                                                                          String domain,
                                                                          Date startTime, Date stopTime,
                                                                          SqlFilter auxFilter,
                                                                          OrderLimitCause cause,
                                                                          int fullCount)
            throws CyberixException {
        // The base filter covers user, domain, time range and the caller's role. auxFilter is
        // merged into it afterwards, so its conditions and parameters follow the base ones.
        SqlFilter sqlFilter = buildAccountingListWhereClause(username, domain, startTime, stopTime, role);
        if (auxFilter != null) {
            sqlFilter.put(auxFilter);
        }

        // The where text and the parameter list come from the same filter, so the order of the
        // placeholders matches the order of the values.
        String sqlWhere = sqlFilter.getWhereClause();
        List<Object> params = sqlFilter.getParameters();

        int limit;
        String sqlOrderLimit;
        // With a cause, both the page size and the ORDER BY/LIMIT text come from it. Without one,
        // the page size defaults to 1000 and only a plain LIMIT is added, with no ordering.
        if (cause != null) {
            limit = cause.getCount();
            sqlOrderLimit = cause.getSqlOrderLimit();
        } else {
            limit = 1000;
            sqlOrderLimit = "LIMIT " + limit;
        }

        // getWhereClause yields only the conditions, so the WHERE keyword is added here before the
        // order/limit text.
        List<NbiAcct> accountingsList = searchAccountingListWONas("WHERE " + sqlWhere + " " + sqlOrderLimit,
                                                                  params.toArray());
        // For example, with a limit of 1000: 1000 rows means more may exist, so fullCount is
        // returned; 999 rows means everything was read, so null is returned.
        return new CyberixPair<>(accountingsList, (accountingsList.size() == limit) ? fullCount : null);
    }

    /**
     * CyberixException is rethrown unchanged so that DBException and similar errors keep their type.
     * Any other failure, including one while closing the connection, is logged and wrapped as a
     * system error.
     */
    public List<NameDomain> getRadiusUserAccount(String usernameFilter,
                                                 String domainFilter,
                                                 OrderLimitCause orderLimitCause)
            throws CyberixException {

        try (Connection connection = getRadiusReplicaConnection()) {
            return getRadiusUserAccount(connection, usernameFilter, domainFilter, orderLimitCause);
        } catch (CyberixException e) {
            throw e;
        } catch (Exception ex) {
            Log.db.error("Unknown system error", ex);
            throw new SystemErrorException(ex,
                                           "Unknown system error while radius users reading");
        }
    }


    /**
     * Sums traffic, session time and lost output packets over radacct, with one row for each
     * username/domain pair the current role may see. The pair set is optionally narrowed by
     * username pattern, domain, start-time window, and the deactivated flag and categories of the
     * user's radstat row.
     */
    public List<NbiAccountStatistics> getRadiusUserStatsticsOnlyRadacct(String usernameFilter,
                                                            String domainFilter,
                                                            Date timeStart,
                                                            Date timeEnd,
                                                            OrderLimitCause orderLimitCause,
                                                            Boolean deactivated,
                                                            String[] categories) throws DBException,
                                                                                                    SystemErrorException {


        Log.db.debug("Start. usernameFilter: '%s', domainFilter: '%s'", usernameFilter, domainFilter);



        // Result columns by position are: 1 username, 2 readable domain, 3 to 6 the four sums, 7
        // the session count. The reading loop below depends on this order.
        String query = String.format("SELECT %s, REVERSE(%s), SUM(%s),SUM(%s),SUM(%s),SUM(%s),COUNT(*) FROM %s",
                RadiusDBConstants.Radacct.username,
                RadiusDBConstants.Radacct.domain,
                RadiusDBConstants.Radacct.acctinputoctets,
                RadiusDBConstants.Radacct.acctoutputoctets,
                RadiusDBConstants.Radacct.acctsessiontime,
                RadiusDBConstants.Radacct.outputpacketlost,
                "radacct");
        
        // The role comes from the current request. Its reversed-domain clause is always the first
        // condition, which is why every later condition begins with AND.
        UserDetails role = RequestInfo.getCurrent().getUserDetails();
        StringBuilder whereClause = new StringBuilder(" WHERE ");
        List<Object> paramList = new ArrayList<>();

        whereClause.append(DomainUtils.getReverseDomainClause(role));

        // добавим фильтр по NBIUSERNAME
        if (usernameFilter != null) {
            // The username filter is matched with LIKE after passing through
            // CommonUtils.escapeLikeAndSql.
            whereClause.append(String.format(" AND %s like ? ", RadiusDBConstants.Radacct.username));
            paramList.add(CommonUtils.escapeLikeAndSql(usernameFilter));
        }

        // A filter equal to the root domain adds no domain condition at all, so every domain the
        // role allows is included.
        if (domainFilter != null && !domainFilter.equals(getRootDomainWithPoint())) {
            // Example: ".example.org" binds "example.org" for an exact match and "%.example.org"
            // for the LIKE. Reversed in SQL, the LIKE pattern becomes "gro.elpmaxe.%", which
            // matches every subdomain ending in ".example.org". A filter holding ? or % skips this
            // branch.
            if (domainFilter.startsWith(".") && !domainFilter.contains("?") && !domainFilter.contains("%")) {
                whereClause.append(String
                                           .format(" AND (%s = REVERSE(?) OR %s LIKE REVERSE(?)) ",
                                                   RadiusDBConstants.Radacct.domain.name(),
                                                   RadiusDBConstants.Radacct.domain.name()));
                paramList.add(domainFilter.substring(1));
                paramList.add("%" + CommonUtils.escapeLike(domainFilter));

            } else {
                // Any other filter is treated as a LIKE pattern. It is reversed in SQL, so the
                // pattern is matched against the stored reversed domain.
                whereClause.append(String.format(" AND %s like REVERSE(?) ", RadiusDBConstants.Radacct.domain.name()));
                paramList.add(CommonUtils.escapeLikeAndSql(domainFilter));
            }
        }

        // Users whose radstat row has the given deactivated flag and one of the given categories.
        if (deactivated != null || (categories != null && categories.length > 0)) {
            whereClause.append(" AND EXISTS (SELECT 1 FROM radstat s WHERE s.username = radacct.username"
                    + " AND s.userdomain = radacct.domain");
            if (deactivated != null) {
                whereClause.append(" AND s.deactivated = ?");
                paramList.add(deactivated);
            }
            if (categories != null && categories.length > 0) {
                whereClause.append(" AND s.category IN (")
                        .append(String.join(",", Collections.nCopies(categories.length, "?"))).append(")");
                paramList.addAll(Arrays.asList(categories));
            }
            whereClause.append(")");
        }


        // фильтр по времени
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Sessions are selected by start time in a half-open window: start inclusive, end
        // exclusive. Either bound may be null, which leaves that side open. The dates are
        // formatted in the JVM's default time zone.
        if (timeStart != null) {
            whereClause.append(String.format(" AND (%s>='%s') ",
                                             RadiusDBConstants.Radacct.acctstarttime.name(),
                                             df.format(timeStart)));
        }

        if (timeEnd != null) {
            whereClause.append(String.format(" AND (%s<'%s') ",
                                             RadiusDBConstants.Radacct.acctstarttime.name(),
                                             df.format(timeEnd)));
        }

        // Grouping by username and domain yields one aggregated row per account, which the loop
        // maps to one statistics object.
        String groupClause = String.format(" GROUP BY %s, %s ",
                                           RadiusDBConstants.Radacct.username,
                                           RadiusDBConstants.Radacct.domain);

        Object[] params = paramList.toArray();

        query += whereClause.toString();
        query += groupClause;

        // The order/limit text is appended after GROUP BY, so any ordering or limit applies to the
        // aggregated rows.
        if (orderLimitCause != null) {
            query += orderLimitCause.toString();
        }




        Log.db.debug("query: '%s', params: '%s'", query, Arrays.toString(params));

        LinkedList<NbiAccountStatistics> result = new LinkedList<>();

        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // The connection and the statement are both owned here, and both are closed when the block
        // ends.
        try (Connection connection = getRadiusReplicaConnection();
             PreparedStatement statement = connection.prepareStatement(query) ) {
            setParamsToStatement(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    NbiAccountStatistics as = new NbiAccountStatistics();
                    as.setUsername(resultSet.getString(1));
                    as.setDomain(resultSet.getString(2));
                    // SUM returns NULL when every value in a group is NULL, and that becomes a
                    // null field. toBigInteger drops any fractional part.
                    BigDecimal bigDecimal = resultSet.getBigDecimal(3);
                    as.setInputOctets(bigDecimal == null ? null : bigDecimal.toBigInteger());
                    bigDecimal = resultSet.getBigDecimal(4);
                    as.setOutputOctets(bigDecimal == null ? null : bigDecimal.toBigInteger());
                    bigDecimal = resultSet.getBigDecimal(5);
                    as.setSessionTime(bigDecimal == null ? null : bigDecimal.toBigInteger());
                    bigDecimal = resultSet.getBigDecimal(6);
                    as.setOutputBytesDrop(bigDecimal == null ? null : bigDecimal.toBigInteger());


                    // COUNT(*) is never NULL, so getLong returns the real count for the group.
                    as.setSessionsCount(resultSet.getLong(7));


                    result.add(as);
                }
            }
        } catch (SQLException e) {
            Log.db.error("Failed to read from DB", e);
            throw new DBException("radius", e, "Failed to read from DB");
        } catch (Exception ex) {
            Log.db.error("Unknown error while read from DB");
            throw new SystemErrorException(ex, "Unknown error while read from DB");
        } finally {
            stopWatch.stop();
            Log.l.debug("Finish in %s", stopWatch.toString());
        }

        return result;
    }

    /**
     * Lists username and readable domain from radcheck, limited to rows whose attribute is the
     * cleartext-password attribute. The result is one pair per account with such an entry. The
     * connection belongs to the caller and is left open.
     */
    public List<NameDomain> getRadiusUserAccount(Connection connection,
                                                 String usernameFilter,
                                                 String domainFilter,
                                                 OrderLimitCause orderLimitCause)
            throws DBException, SystemErrorException {


        Log.db.debug("Start. usernameFilter: '%s', domainFilter: '%s'", usernameFilter, domainFilter);



        String query = String.format("SELECT %s,REVERSE(%s) as domain FROM %s",
                "username",
                RadiusDBConstants.Nas.domain,
                "radcheck");

        UserDetails role = RequestInfo.getCurrent().getUserDetails();
        StringBuilder whereClause = new StringBuilder(" WHERE ");
        List<Object> paramList = new ArrayList<>();

        // The role's domain clause comes first, so the attribute condition and the optional
        // filters can each begin with AND.
        whereClause.append(DomainUtils.getReverseDomainClause(role));
        RadiusAttr radiusAttr = RadiusAttr.getCleartextPassword();
        // Only the attribute name is bound; the value of the radcheck row is never read.
        whereClause.append(String.format(" AND %s = ? ", RadiusDBConstants.RadiusField.attribute));
        paramList.add(radiusAttr.getName());

        // добавим фильтр по NBIUSERNAME
        if (usernameFilter != null) {
            whereClause.append(String.format(" AND %s like ? ", RadiusDBConstants.Radacct.username));
            paramList.add(CommonUtils.escapeLikeAndSql(usernameFilter));
        }

        // The domain filter follows the same rules as in getRadiusUserStatsticsOnlyRadacct: a
        // root-domain filter is skipped, a leading-dot filter matches the domain and its
        // subdomains, and any other filter is a LIKE pattern.
        if (domainFilter != null && !domainFilter.equals(getRootDomainWithPoint())) {
            if (domainFilter.startsWith(".") && !domainFilter.contains("?") && !domainFilter.contains("%")) {
                whereClause.append(String
                                           .format(" AND (%s = REVERSE(?) OR %s LIKE REVERSE(?)) ",
                                                   RadiusDBConstants.Radacct.domain.name(),
                                                   RadiusDBConstants.Radacct.domain.name()));
                paramList.add(domainFilter.substring(1));
                paramList.add("%" + CommonUtils.escapeLike(domainFilter));

            } else {
                whereClause.append(String.format(" AND %s like REVERSE(?) ", RadiusDBConstants.Radacct.domain.name()));
                paramList.add(CommonUtils.escapeLikeAndSql(domainFilter));
            }
        }


        // The order/limit text is appended to the where builder, so it ends up as the last part of
        // the query.
        if (orderLimitCause != null) {
            whereClause.append(orderLimitCause.toString());
        }

        Object[] params = paramList.toArray();

        query += whereClause.toString();

        Log.db.debug("query: '%s', params: '%s'", query, Arrays.toString(params));


        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // Only the statement and result set are closed here. Closing the connection is left to
        // whoever passed it in.
        try (PreparedStatement statement = connection.prepareStatement(query) ){
            setParamsToStatement(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                List<NameDomain> result = new LinkedList<>();
                while (resultSet.next()) {
                    // Param one is the username and param two is the readable domain.
                    // getRadiusUserAccountStatistics binds them in that same order.
                    result.add(new NameDomain(resultSet.getString(1), resultSet.getString(2)));
                }
                return result;
            }
        } catch (SQLException e) {
            Log.db.error("Failed to read from DB", e);
            throw new DBException("radius", e, "Failed to read from DB");
        } catch (Exception ex) {
            Log.db.error("Unknown error while read from DB");
            throw new SystemErrorException(ex, "Unknown error while read from DB");
        } finally {
            stopWatch.stop();
            Log.l.debug("Finish in %s", stopWatch.toString());
        }

    }

    /**
     * Wraps the connection-taking overload. CyberixException passes through, and any other failure
     * is wrapped as a system error.
     */
    public List<NbiAccountStatistics> getRadiusUserAccountStatistics(List<NameDomain> accounts,
                                                                     Date timeStart,
                                                                     Date timeEnd) throws CyberixException {
        try (Connection connection = getRadiusReplicaConnection()) {
            return getRadiusUserAccountStatistics(connection, accounts, timeStart, timeEnd);
        } catch (CyberixException e) {
            throw e;
        } catch (Exception ex) {
            Log.db.error("Unknown system error", ex);
            throw new SystemErrorException(ex,
                                           "Unknown system error while radius accounting reading");
        }

    }

    /**
     * Runs one aggregate query per account on a single prepared statement, rebinding username and
     * domain on each pass. The result has exactly one entry per input account, in input order. An
     * empty list gives an empty result, and the statement is prepared but never executed.
     */
    public List<NbiAccountStatistics> getRadiusUserAccountStatistics(Connection connection,
                                                                     List<NameDomain> accounts,
                                                                     Date timeStart,
                                                                     Date timeEnd) throws CyberixException {


        Log.db.debug("Start. startTime: '%s', endTime: '%s'", timeStart, timeEnd);

        String query = String.format("SELECT SUM(%s),SUM(%s),SUM(%s),SUM(%s),COUNT(*) FROM %s",
                                     RadiusDBConstants.Radacct.acctinputoctets,
                                     RadiusDBConstants.Radacct.acctoutputoctets,
                                     RadiusDBConstants.Radacct.acctsessiontime,
                                     RadiusDBConstants.Radacct.outputpacketlost,
                                     "radacct");


        // The domain is bound in readable form, and REVERSE(?) turns it into the stored reversed
        // form for an exact match.
        StringBuilder whereClause = new StringBuilder(String.format(" WHERE %s=? AND %s=REVERSE(?)",
                              RadiusDBConstants.Radacct.username, RadiusDBConstants.Radacct.domain));


        // фильтр по времени
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (timeStart != null) {
            whereClause.append(String.format(" AND (%s>='%s') ",
                                             RadiusDBConstants.Radacct.acctstarttime.name(),
                                             df.format(timeStart)));
        }

        if (timeEnd != null) {
            whereClause.append(String.format(" AND (%s<'%s') ",
                                             RadiusDBConstants.Radacct.acctstarttime.name(),
                                             df.format(timeEnd)));
        }


        query += whereClause.toString();

        Log.db.debug("query: '%s'", query);

        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try (PreparedStatement statement = connection.prepareStatement(query)) {

            List<NbiAccountStatistics> result = new LinkedList<>();

            for (NameDomain nameDomain : accounts) {

                // Rebinding replaces the previous account's values before each executeQuery, so no
                // parameters carry over between accounts.
                setParamsToStatement(statement, nameDomain.getParamOne(), nameDomain.getParamTwo());

                try (ResultSet resultSet = statement.executeQuery()) {
                    // Name and domain are set before the row is read, so accounts without sessions
                    // still appear in the result.
                    NbiAccountStatistics as = new NbiAccountStatistics();
                    as.setDomain(nameDomain.getParamTwo());
                    as.setUsername(nameDomain.getParamOne());
                    // An aggregate with no GROUP BY returns a single row. When no sessions match,
                    // the sums are NULL and stay null, and the count is 0.
                    if (resultSet.next()) {

                        BigDecimal bigDecimal = resultSet.getBigDecimal(1);
                        as.setInputOctets(bigDecimal == null ? null : bigDecimal.toBigInteger());
                        bigDecimal = resultSet.getBigDecimal(2);
                        as.setOutputOctets(bigDecimal == null ? null : bigDecimal.toBigInteger());
                        bigDecimal = resultSet.getBigDecimal(3);
                        as.setSessionTime(bigDecimal == null ? null : bigDecimal.toBigInteger());
                        bigDecimal = resultSet.getBigDecimal(4);
                        as.setOutputBytesDrop(bigDecimal == null ? null : bigDecimal.toBigInteger());
                        as.setSessionsCount(resultSet.getLong(5));
                    }

                    result.add(as);
                }
            }

            return result;
        } catch (SQLException e) {
            Log.db.error("Failed to read from DB", e);
            throw new DBException("radius", e, "Failed to read from DB");
        } catch (Exception ex) {
            Log.db.error("Unknown error while read from DB");
            throw new SystemErrorException(ex, "Unknown error while read from DB");
        } finally {
            stopWatch.stop();
            Log.l.debug("Finish in %s", stopWatch.toString());
        }

    }

    /**
     * Wraps the connection-taking overload. CyberixException passes through, and any other failure
     * is wrapped as a system error.
     */
    public void fillRadiusUserAccountMACs(List<NbiAccountStatistics> accounts,
                                          Date timeStart,
                                          Date timeEnd) throws CyberixException {
        try (Connection connection = getRadiusReplicaConnection()) {
            fillRadiusUserAccountMACs(connection, accounts, timeStart, timeEnd);
        } catch (CyberixException e) {
            throw e;
        } catch (Exception ex) {
            Log.db.error("Unknown system error", ex);
            throw new SystemErrorException(ex,
                                           "Unknown system error while radius accounting reading");
        }


    }

    /**
     * Sets the mac array of each given statistics object in place. The array holds the distinct
     * calling-station ids of that account's sessions whose start time falls in the window. It is
     * meant for objects already filled by getRadiusUserAccountStatistics or
     * getRadiusUserStatsticsOnlyRadacct, whose username and domain are in the readable form the
     * query expects.
     */
    public void fillRadiusUserAccountMACs(Connection connection,
                                          List<NbiAccountStatistics> accounts,
                                          Date timeStart,
                                          Date timeEnd) throws CyberixException {

        Log.db.debug("Start. startTime: '%s', endTime: '%s'", timeStart, timeEnd);

        String query = String.format("SELECT DISTINCT %s FROM %s",
                                     RadiusDBConstants.Radacct.callingstationid,
                                     "radacct");


        StringBuilder whereClause = new StringBuilder(String.format(" WHERE %s=? AND %s=REVERSE(?)",
                                                                    RadiusDBConstants.Radacct.username, RadiusDBConstants.Radacct.domain));


        // фильтр по времени
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (timeStart != null) {
            whereClause.append(String.format(" AND (%s>='%s') ",
                                             RadiusDBConstants.Radacct.acctstarttime.name(),
                                             df.format(timeStart)));
        }

        if (timeEnd != null) {
            whereClause.append(String.format(" AND (%s<'%s') ",
                                             RadiusDBConstants.Radacct.acctstarttime.name(),
                                             df.format(timeEnd)));
        }


        query += whereClause.toString();

        Log.db.debug("query: '%s'", query);

        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // A single statement serves every account; the parameters are rebound on each pass of the
        // loop.
        try (PreparedStatement statement = connection.prepareStatement(query)) {

            for (NbiAccountStatistics account : accounts) {

                setParamsToStatement(statement, account.getUsername(), account.getDomain());

                try (ResultSet resultSet = statement.executeQuery()) {
                    List<String> macs = new ArrayList<>();
                    while (resultSet.next()) {
                        macs.add(resultSet.getString(1));
                    }
                    // An account with no matching sessions gets an empty array, never null.
                    account.setMac(macs.toArray(new String[macs.size()]));
                }
            }
        } catch (SQLException e) {
            Log.db.error("Failed to read from DB", e);
            throw new DBException("radius", e, "Failed to read from DB");
        } catch (Exception ex) {
            Log.db.error("Unknown error while read from DB");
            throw new SystemErrorException(ex, "Unknown error while read from DB");
        } finally {
            stopWatch.stop();
            Log.l.debug("Finish in %s", stopWatch.toString());
        }

    }

    /**
     * Returns one item per SSID/domain group plus a trailing summary item. The second pair value
     * is the group count plus one when the count reaches the limit, otherwise null. For example,
     * 1500 distinct pairs yields at most 1000 grouped rows, the summary and 1501.
     */
    public CyberixPair<List<NbiRadiusSSIDStatisticsItem>, Integer> getSSIDGroupStats(String domain, Date startTime, Date stopTime) throws CyberixException {
        List<NbiRadiusSSIDStatisticsItem> result = null;
        int ssidCount = 0;
        int limit = 1000;

        long start = System.currentTimeMillis();
        String clearedDomain = domain.trim();

        StringBuilder whereClause = new StringBuilder(64);

        // A leading dot with no LIKE wildcards asks for the domain itself and every subdomain
        // beneath it.
        boolean isNestedDomain = clearedDomain.startsWith(".") && !clearedDomain.contains("?") && !clearedDomain.contains("%");
        boolean isRootNestedDomain = clearedDomain.equals(getRootDomainWithPoint());

        // domains are stored reversed in the accounting table
        if (isRootNestedDomain) {
            // "(1)" is an always-true predicate, so the time filters below can still begin with
            // AND when no domain filter applies.
            whereClause.append(String.format(" WHERE (1) "));
        } else {
            if (isNestedDomain) {
                // The stored domain is reversed, so an exact match plus a LIKE on REVERSE of "%"
                // and the dotted domain picks the domain and its children. For ".a.b" the binder
                // supplies "a.b", which reverses to "b.a", and "%.a.b", which reverses to "b.a.%".
                whereClause.append(String.format(" WHERE (%s = REVERSE(?) OR %s LIKE REVERSE(?)) ", Radacct.domain.name(), Radacct.domain.name()));
            } else {
                whereClause.append(String.format(" WHERE %s like REVERSE(?) ", Radacct.domain.name()));
            }
        }

        // Each optional bound adds one placeholder after the domain ones; the binder skips the
        // same nulls in the same order.
        if (startTime != null) {
            whereClause.append(String.format(" AND (%s >= ?)", Radacct.acctstarttime.name()));
        }
        if (stopTime != null) {
            whereClause.append(String.format(" AND (%s < ?)", Radacct.acctstarttime.name()));
        }

        // All three queries share this replica connection, which try-with-resources closes even
        // when a query fails.
        try (Connection conn = getRadiusReplicaConnection()) {
            String escapedDomain = CommonUtils.escapeLike(clearedDomain);

            ssidCount = getSSIDGroupStatsRecordsCount(conn, whereClause.toString(), isNestedDomain, isRootNestedDomain, escapedDomain, startTime, stopTime, start);
            result = getSSIDGroupStatsRecords(conn, whereClause.toString(), isNestedDomain, isRootNestedDomain, escapedDomain, startTime, stopTime, limit, start);
            NbiRadiusSSIDStatisticsItem summaryItem = getSSIDGroupStatsSummaryRecord(conn, whereClause.toString(), isNestedDomain, isRootNestedDomain, escapedDomain, startTime, stopTime, start);
            // The summary is added after the grouped rows, so it is always the last element.
            result.add(summaryItem);
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            // SQL failures are wrapped as DBException; CyberixException passes through unchanged,
            // and anything else becomes SystemErrorException.
            throw new DBException("radius", se, "SQL error while accounting table reading: ", se.getMessage());
        } catch (Exception e) {
            throw new SystemErrorException(e, new Object[]{"System error while accounting table reading: ", e.getMessage()});
        }

        return new CyberixPair<>(result, (ssidCount >= limit) ? ssidCount + 1 : null);
    }

    /**
     * Binds values in the exact order the WHERE clause declared its placeholders: the domain
     * values when a domain filter exists, then startTime, then stopTime. With the root domain only
     * the time values are bound.
     */
    private void assignSSIDGroupStatsParamsToStatement(PreparedStatement statement, boolean isNestedDomain, boolean isRootNestedDomain, String clearedDomain, Date startTime, Date stopTime)
            throws SQLException {
        int index = 0;

        if (!isRootNestedDomain) {
            if (isNestedDomain) {
                // Drops the leading dot so the exact-match branch compares against the bare
                // domain.
                statement.setString(++index, clearedDomain.substring(1));
                statement.setString(++index, "%".concat(CommonUtils.escapeLike(clearedDomain)));
            } else {
                statement.setString(++index, CommonUtils.escapeLike(clearedDomain));
            }
        }
        if (startTime != null) {
            statement.setObject(++index, startTime);
        }
        if (stopTime != null) {
            statement.setObject(++index, stopTime);
        }
    }

    private int getSSIDGroupStatsRecordsCount(Connection connection, String whereClause, boolean isNestedDomain, boolean isRootNestedDomain, String clearedDomain, Date startTime, Date stopTime,
            long start)
            throws CyberixException, SQLException {
        // Counts distinct SSID/domain pairs, which is the same grouping key the listing query
        // uses, so the result tells whether LIMIT cut rows off.
        String countSql = String.format("SELECT COUNT(DISTINCT %1$s, %2$s) FROM %3$s %4$s", Radacct.acctssid, Radacct.domain, "radacct", whereClause);
        try (PreparedStatement countStatement = connection.prepareStatement(countSql)) {
            assignSSIDGroupStatsParamsToStatement(countStatement, isNestedDomain, isRootNestedDomain, clearedDomain, startTime, stopTime);
            Log.db.debug("Query : " + countStatement);
            try (ResultSet countRs = countStatement.executeQuery()) {
                // The elapsed time since the request began is checked against start after each
                // query.
                checkTimeout(start);
                // COUNT with no GROUP BY always yields exactly one row, so next() is not tested.
                countRs.next();
                return countRs.getInt(1);
            }
        } catch (SQLException exception) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", countSql), exception);
            throw exception;
        }
    }

    private NbiRadiusSSIDStatisticsItem getSSIDGroupStatsSummaryRecord(Connection connection, String whereClause, boolean isNestedDomain, boolean isRootNestedDomain, String clearedDomain, Date startTime,
            Date stopTime, long start) throws CyberixException, SQLException {
        NbiRadiusSSIDStatisticsItem result = null;
        // Produces the same metrics as the grouped query but over the whole selection. Access
        // points are counted as NAS address plus AP id, with a null AP id folded to an empty
        // string so it is still counted.
        String summarySql = String.format("SELECT SUM(%1$s), SUM(%2$s), COUNT(*), COUNT(DISTINCT %3$s), COUNT(DISTINCT %4$s), COUNT(DISTINCT %5$s, IFNULL(%6$s, '')) FROM %7$s %8$s", Radacct.acctinputoctets,
                Radacct.acctoutputoctets, Radacct.callingstationid, Radacct.username, Radacct.nasipaddress, Radacct.acctapid, "radacct", whereClause);
        try (PreparedStatement summaryStatement = connection.prepareStatement(summarySql)) {
            assignSSIDGroupStatsParamsToStatement(summaryStatement, isNestedDomain, isRootNestedDomain, clearedDomain, startTime, stopTime);
            Log.db.debug("Query : " + summaryStatement);
            try (ResultSet summaryRs = summaryStatement.executeQuery()) {
                checkTimeout(start);

                // An aggregate without GROUP BY returns one row even when nothing matches; the
                // SUMs are then SQL NULL, which getLong reads as 0.
                if (summaryRs.next()) {
                    result = new NbiRadiusSSIDStatisticsItem();
                    result.setBytesIn(summaryRs.getLong(1));
                    result.setBytesOut(summaryRs.getLong(2));
                    result.setConnectionsCount(summaryRs.getLong(3));
                    result.setUniqMacCount(summaryRs.getLong(4));
                    result.setUniqUsersCount(summaryRs.getLong(5));
                    result.setActiveAPs(summaryRs.getInt(6));
                    result.setSummary(true);
                }
            }
        } catch (CyberixException e) {
            throw e;
        } catch (SQLException exception) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", summarySql), exception);
            throw exception;
        }
        return result;
    }

    /**
     * Columns 1 to 8 are SSID, domain reversed back to readable form, bytes in, bytes out, session
     * count, unique MACs, unique users and distinct NAS/AP pairs. The rows come back in a
     * LinkedList so that the caller can append the summary.
     */
    private List<NbiRadiusSSIDStatisticsItem> getSSIDGroupStatsRecords(Connection connection, String whereClause, boolean isNestedDomain, boolean isRootNestedDomain, String clearedDomain, Date startTime,
            Date stopTime, int limit, long start) throws CyberixException, SQLException {
        List<NbiRadiusSSIDStatisticsItem> result = new LinkedList<>();

        String sql = String.format("SELECT %1$s, REVERSE(%2$s), SUM(%3$s), SUM(%4$s), COUNT(*), COUNT(DISTINCT %5$s), COUNT(DISTINCT %6$s), COUNT(DISTINCT %7$s, IFNULL(%8$s, '')) FROM %9$s %10$s GROUP BY %1$s, %2$s LIMIT %11$d",
                Radacct.acctssid, Radacct.domain, Radacct.acctinputoctets, Radacct.acctoutputoctets, Radacct.callingstationid, Radacct.username, Radacct.nasipaddress, Radacct.acctapid, "radacct", whereClause,
                limit);

        try (PreparedStatement stat = connection.prepareStatement(sql)) {
            // The query timeout is the remaining part of the configured budget, in whole seconds.
            // With a 30000 ms budget and 4500 ms already spent, this gives 25 seconds.
            long sqltimeout = (mongoConfig.getTimeout() - (System.currentTimeMillis() - start)) / 1000;
            stat.setQueryTimeout((int) sqltimeout);

            assignSSIDGroupStatsParamsToStatement(stat, isNestedDomain, isRootNestedDomain, clearedDomain, startTime, stopTime);
            Log.db.debug("Query : " + stat);

            try (ResultSet rs = stat.executeQuery()) {
                checkTimeout(start);
                while (rs.next()) {
                    String ssid = rs.getString(1);
                    // Groups with a null or empty SSID are dropped here. They still count toward
                    // ssidCount and the summary, so the list can be shorter than the limit while
                    // the totals include those rows.
                    if (StringUtils.isEmpty(ssid)) {
                        continue;
                    }

                    NbiRadiusSSIDStatisticsItem item = new NbiRadiusSSIDStatisticsItem();

                    item.setSsidName(ssid);
                    item.setSsidDomain(rs.getString(2));
                    item.setBytesIn(rs.getLong(3));
                    item.setBytesOut(rs.getLong(4));
                    item.setConnectionsCount(rs.getLong(5));
                    item.setUniqMacCount(rs.getLong(6));
                    item.setUniqUsersCount(rs.getLong(7));
                    item.setActiveAPs(rs.getInt(8));

                    result.add(item);
                }
            }
        } catch (SQLException exception) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), exception);
            throw exception;
        }

        return result;
    }

    /**
     * Splits the window from startTime to stopTime into interval-minute buckets and returns one
     * item per bucket plus a summary. The second value is the uncapped bucket count plus one when
     * the output was capped at 999 buckets. interval is the divisor for both the bucket count and
     * each row's bucket index.
     */
    public CyberixPair<List<NbiRadiusSSIDIntervalStatisticsItem>, Long> getSSIDIntervalStats(String ssid, String domain, int interval, Calendar startTime, Calendar stopTime) throws CyberixException {
        int limit = 999;
        ArrayList<NbiRadiusSSIDIntervalStatisticsItem> resultBuffer = new ArrayList<>();
        ArrayList<Set<String>> usersSets = new ArrayList<>();
        ArrayList<Set<String>> clientMacsSets = new ArrayList<>();
        Set<String> summaryUsers = new HashSet<>();
        Set<String> summaryClientMacs = new HashSet<>();

        // Integer division drops a trailing partial interval. For example, 100 minutes at
        // 15-minute intervals gives 6 buckets covering only the first 90 minutes.
        long fullResultsCount = (stopTime.getTimeInMillis() - startTime.getTimeInMillis()) / 1000 / 60 / interval;
        int resultsCount = (int) fullResultsCount;
        // A negative span (stop before start) or more than 999 buckets falls back to exactly 999
        // buckets.
        if (resultsCount > limit || resultsCount < 0) {
            resultsCount = limit;
        }
        // The loop advances a clone, so startTime stays unchanged for the bucket-index arithmetic
        // below. Each bucket label is cloned again so that later add calls do not shift it.
        Calendar calendar = (Calendar) startTime.clone();
        int i;
        for (i = 0; i < resultsCount; i++) {
            resultBuffer.add(new NbiRadiusSSIDIntervalStatisticsItem((Calendar) calendar.clone()));
            calendar.add(Calendar.MINUTE, interval);

            // Per-bucket user and MAC sets are kept parallel to resultBuffer by index, and they
            // become distinct counts once all rows are read.
            usersSets.add(new HashSet<String>());
            clientMacsSets.add(new HashSet<String>());
        }
        NbiRadiusSSIDIntervalStatisticsItem summaryItem = new NbiRadiusSSIDIntervalStatisticsItem();
        summaryItem.setSummary(true);

        StringBuilder whereClause = new StringBuilder(String.format("WHERE %s=? AND %s =?", Radacct.domain.name(), Radacct.acctssid.name()));
        whereClause.append(String.format(" AND %s >= ?", Radacct.acctstarttime.name()));
        whereClause.append(String.format(" AND %s < ?", Radacct.acctstarttime.name()));

        String sql = String.format("SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s FROM %s %s", Radacct.radacctid.name(), Radacct.username.name(), Radacct.callingstationid.name(), Radacct.acctinputoctets.name(),
                Radacct.acctoutputoctets.name(), Radacct.calledstationid.name(), Radacct.outputpacketlost.name(), Radacct.acctstarttime.name(), Radacct.acctstoptime.name(), "radacct", whereClause);

        try (Connection conn = getRadiusReplicaConnection(); PreparedStatement stat = conn.prepareStatement(sql);) {
            // Domains are stored reversed, so the trimmed domain is reversed here and matched
            // exactly, with no subdomain wildcard.
            stat.setString(1, new StringBuilder(domain.trim()).reverse().toString());
            stat.setString(2, ssid);
            stat.setObject(3, startTime.getTime());
            stat.setObject(4, stopTime.getTime());
            Log.db.debug(stat.toString());
            try (ResultSet rs = stat.executeQuery()) {
                while (rs.next()) {
                    Date acctStart = rs.getTimestamp(Radacct.acctstarttime.name());
                    String userName = rs.getString(Radacct.username.name());
                    String clientMac = rs.getString(Radacct.callingstationid.name());
                    long inputOctets = rs.getLong(Radacct.acctinputoctets.name());
                    long outputOctets = rs.getLong(Radacct.acctoutputoctets.name());
                    long packetLost = rs.getLong(Radacct.outputpacketlost.name());

                    // The bucket is chosen by session start only. With start 10:00, a 15-minute
                    // interval and acctStart 10:37, the index is 37 / 15 = 2, and all of that
                    // session's bytes land in bucket 2.
                    int startIntervalId = (int) ((acctStart.getTime() - startTime.getTimeInMillis()) / 1000 / 60 / interval);

                    // This drops rows in the uncovered trailing partial interval and every row
                    // beyond bucket 999 when the count was capped. Those rows are also left out of
                    // the summary.
                    if ((startIntervalId < 0) || (startIntervalId >= resultsCount)) {
                        continue;
                    }

                    resultBuffer.get(startIntervalId).incConnectionsCount();
                    // HashSet ignores repeats and accepts null, so repeated users or MACs,
                    // including a missing one, count once per bucket.
                    usersSets.get(startIntervalId).add(userName);
                    clientMacsSets.get(startIntervalId).add(clientMac);

                    summaryItem.incConnectionsCount();
                    summaryUsers.add(userName);
                    summaryClientMacs.add(clientMac);

                    NbiRadiusSSIDIntervalStatisticsItem statItem = resultBuffer.get(startIntervalId);
                    statItem.incBytesIn(inputOctets);
                    statItem.incBytesOut(outputOctets);
                    statItem.incPcktsLost(packetLost);

                    summaryItem.incBytesIn(inputOctets);
                    summaryItem.incBytesOut(outputOctets);
                    summaryItem.incPcktsLost(packetLost);

                }
            }
            // Distinct counts are written only after every row is read, because a user may appear
            // in several rows of the same bucket.
            for (i = 0; i < resultsCount; i++) {
                resultBuffer.get(i).setUniqUsersCount(usersSets.get(i).size());
                resultBuffer.get(i).setUniqMacCount(clientMacsSets.get(i).size());
            }
            summaryItem.setUniqUsersCount(summaryUsers.size());
            summaryItem.setUniqMacCount(summaryClientMacs.size());

            resultBuffer.add(summaryItem);
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
            throw new DBException("radius", se, "SQL error while accounting table reading: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(e, new Object[]{"System error while accounting table reading: ", e.getMessage()});
        }

        // The cap check reports fullResultsCount + 1 when 999 buckets were produced, which also
        // happens when the span was exactly 999 intervals.
        return new CyberixPair<>(resultBuffer, (resultsCount >= limit) ? fullResultsCount + 1 : null);
    }

    /**
     * Scans the array for an element whose name is non-empty and equal to par's name. If one is
     * found it returns the argument par itself, not the array element; otherwise it returns null.
     */
    private NbiParameter getParameter(NbiParameter[] array, NbiParameter par) {
        for (NbiParameter p : array) {
            if (p.getName() != null && p.getName().length() != 0 && p.getName().equals(par.getName())) {
                return par;
            }
        }
        return null;
    }

	/**
	 * Compares against the parameters already attached to nbiNas, so those must be loaded first,
	 * for example by getNasParams, or every entry is treated as new and inserted.
	 */
	public void setNasParams(NbiNas nbiNas, NbiParameter parameters[]) throws CyberixException {
		Set<NbiParameter> insert = new HashSet<>();
		Set<NbiParameter> update = new HashSet<>();
		// parameters already known for the NAS are updated, the rest are inserted
		for (NbiParameter p : parameters) {
			// Entries with a null or empty name or a null value are dropped from both writes, but
			// they are still kept in the array stored on nbiNas at the end.
			if (p.getName() == null || p.getName().length() == 0 || p.getValue() == null) {
				continue;
			}
			NbiParameter param = this.getParameter(nbiNas.getParams().getParameter(), p);
			if (param == null) {
				insert.add(p);
			}
			else {
				update.add(p);
			}
		}
		String sql = String.format(
				"INSERT INTO %s (%s, %s, %s) VALUES (?, ?, ?)",
				"nas_props", NasProps.pid.name(), NasProps.param_name.name(), NasProps.param_value.name()
		);
		// Resources close in reverse order of declaration, so the statement closes first and the
		// connection last.
		try (Connection connection = this.radiusPool.getConnection(); AutoSetAutoCommit autoCommit = new AutoSetAutoCommit(connection); AutoRollback autoRollback = new AutoRollback(connection); PreparedStatement statement = connection.prepareStatement(sql)) {
			// Turning off auto-commit makes the whole insert batch one transaction, applied by the
			// commit call after the batch runs.
			autoCommit.setAutoCommit(false);
			for (NbiParameter p : insert) {
				try {
					// Used only as a check: a name that is not an InitLinkParam constant throws,
					// is logged and is left out of the batch, while the other inserts still go
					// ahead.
					InitLinkParam.valueOf(p.getName());
					statement.setLong(1, nbiNas.getId().intValue());
					statement.setString(2, p.getName());
					statement.setString(3, p.getValue());
					statement.addBatch();
				}
				catch (IllegalArgumentException ie) {
					Log.l.error("Invalid InitLinkParam name", ie);
				}
			}
			// If every insert was filtered out, the batch runs empty and the commit still happens.
			statement.executeBatch();
			autoRollback.commit();
		}
		catch (SQLException sqle) {
			Log.db.error(Convert.concatObj("sql error '", sql, "'"), sqle);
			throw new DBException("cyberix_ems", sqle, "Error while writing table ", "nas_props", ", sql: ", sql);
		}
		catch (CyberixException se) {
			throw se;
		}
		catch (Exception e) {
			Log.db.error("err %s", e);
			throw new CyberixException(e, new Object[] {
					"Error while add link: ", e.getMessage()
			});
		}
		// The update batch uses a second connection and a separate transaction, so if it fails,
		// the inserts committed above stay in the table.
		sql = String.format(
				"UPDATE %s SET %s=? where %s=? and %s=?",
				"nas_props", NasProps.param_value.name(), NasProps.param_name.name(), NasProps.pid.name()
		);
		try (Connection connection = this.radiusPool.getConnection(); AutoSetAutoCommit autoCommit = new AutoSetAutoCommit(connection); AutoRollback autoRollback = new AutoRollback(connection); PreparedStatement statement = connection.prepareStatement(sql)) {
			autoCommit.setAutoCommit(false);
			// Update names are not checked against InitLinkParam, so any name found among the
			// current parameters is written.
			for (NbiParameter p : update) {
				try {
					statement.setString(1, p.getValue());
					statement.setString(2, p.getName());
					statement.setLong(3, nbiNas.getId().intValue());
					statement.addBatch();
				}
				catch (IllegalArgumentException ie) {
					Log.l.error("Invalid InitLinkParam name", ie);
				}
			}
			statement.executeBatch();
			autoRollback.commit();
		}
		catch (SQLException sqle) {
			Log.db.error(Convert.concatObj("sql error '", sql, "'"), sqle);
			throw new DBException("cyberix_ems", sqle, "Error while writing table ", "nas_props", ", sql: ", sql);
		}
		catch (CyberixException se) {
			throw se;
		}
		catch (Exception e) {
			Log.db.error("err %s", e);
			throw new CyberixException(e, new Object[] {
					"Error while add link: ", e.getMessage()
			});
		}
		// Replaces the cached list with the caller's full array, including entries that were
		// skipped or rejected above, not with a re-read of the table.
		nbiNas.setParams(new NbiParameterArray(parameters));
	}

	/**
	 * Wraps any failure other than an CyberixException, including errors, as a SystemErrorException
	 * naming the table.
	 */
	public void getNasParams(List<NbiNas> nasList) throws CyberixException {
		try (Connection connection = this.radiusPool.getConnection()) {
			getNasParams(connection, nasList);
		}
		catch (CyberixException ee) {
			throw ee;
		}
		catch (Throwable e) {
			Log.db.error("System error while NAS_PROPS reading", e);
			throw new SystemErrorException(e, new Object[] {
					"Error while reading table ", "nas_props"
			});
		}
	}

	/**
	 * One prepared statement is rebound and run once for each server, all on the caller's
	 * connection.
	 */
	private void getNasParams(Connection connection, List<NbiNas> nasList) throws CyberixException {
		String sql = String.format(
				"SELECT %s,%s FROM %s where %s = ?",
				NasProps.param_name.name(), NasProps.param_value.name(), "nas_props", NasProps.pid.name()
		);
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		try (PreparedStatement stat = connection.prepareStatement(sql)) {
			setSqlInfo(connection, sql);
			Log.db.debug(sql);
			for (NbiNas nas : nasList) {
				setParamsToStatement(stat, nas.getId());
				try (ResultSet rs = stat.executeQuery()) {
					List<NbiParameter> params = new ArrayList<>();
					while (rs.next()) {
						NbiParameter parameter = new NbiParameter(rs.getString(1), rs.getString(2));
						params.add(parameter);
					}
					// Each server's parameters are replaced in full; a server with no rows ends up
					// with an empty array rather than keeping its old values.
					nas.setParams(new NbiParameterArray(params.toArray(new NbiParameter[params.size()])));
				}
			}
		}
		catch (SQLException sqle) {
			Log.db.error(Convert.concatObj("sql error '", sql, "'"), sqle);
			throw new DBException("radius", sqle, "Sql error while reading table ", "nas_props", ", sql: ", sql);
		}
		catch (Exception e) {
			Log.db.error("System error while NAS_PROPS reading", e);
			throw new SystemErrorException(e, new Object[] {
					"Error while reading table ", "nas_props"
			});
		}
		finally {
			// Runs on success and failure alike, so the elapsed time is logged even when an
			// exception leaves.
			stopWatch.stop();
			Log.db.debug("Finish in %s", stopWatch.toString());
		}
	}

	/**
	 * Both steps share one connection; parameters are read by the id that the IP lookup has just
	 * set.
	 */
	public void fillNasByIp(List<NbiNas> nasList) throws CyberixException {
		try (Connection connection = this.radiusPool.getConnection()) {
			fillNasByIp(connection, nasList);
			getNasParams(connection, nasList);
		}
		catch (CyberixException ee) {
			throw ee;
		}
		catch (Throwable t) {
			Log.db.error("System error while NAS reading", t);
			throw new SystemErrorException(t, new Object[] {
					"Error while reading table ", "nas"
			});
		}
	}

	public void fillNasByIp(Connection connection, List<NbiNas> nasList) throws CyberixException {
		String sql = String.format(
				"SELECT %s,%s,%s,%s FROM %s WHERE %s=?",
				Nas.id.name(), Nas.shortname.name(), Nas.secret.name(), Nas.description, "nas", Nas.nasname.name()
		);
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		try (PreparedStatement stat = connection.prepareStatement(sql)) {
			setSqlInfo(connection, sql);
			Log.db.debug(sql);
			for (NbiNas nas : nasList) {
				setParamsToStatement(stat, nas.getIp());
				try (ResultSet rs = stat.executeQuery()) {
					// If no row matches the IP, the server object is left as it was; if several
					// rows match, the fields come from the last row read.
					while (rs.next()) {
						nas.setId(rs.getInt(1));
						nas.setName(rs.getString(2));
						nas.setSecret(rs.getString(3));
						nas.setDescr(rs.getString(4));
					}
				}
			}
		}
		catch (SQLException sqle) {
			Log.db.error(Convert.concatObj("sql error '", sql, "'"), sqle);
			throw new DBException("radius", sqle, "Sql error while reading table ", "nas", ", sql: ", sql);
		}
		catch (Throwable e) {
			Log.db.error("System error while NAS reading", e);
			throw new SystemErrorException(e, new Object[] {
					"Error while reading table ", "nas"
			});
		}
		finally {
			stopWatch.stop();
			Log.db.debug("Finish in %s", stopWatch.toString());
		}
	}

	public CyberixPair<StringBuilder, List<Object>> buildRadiusNasListWhereClause(String userName, String domain, String nasIp, String descr, UserDetails role) throws CyberixException {
		StringBuilder whereClause = new StringBuilder(DomainUtils.getReverseDomainClause(role));
		List<Object> params = new ArrayList<>();
		if (!CommonUtils.isEmpty(userName)) {
			whereClause.append(String.format(
					" AND %s like ?",
					new Object[] {
							Nas.shortname
			}
			));
			// User input goes through escapeLike before binding, and no wildcard is added here, so
			// any wildcard must come from that helper.
			params.add(CommonUtils.escapeLike(userName));
		}
		if (!CommonUtils.isEmpty(domain)) {
			whereClause.append(" AND ");
			// The domain is checked against the role before its clause is appended; this branch
			// adds no bind value of its own.
			DomainUtils.checkDomainWithDotR(domain, role, false, true);
			whereClause.append(DomainUtils.getNestedDomainClause(domain, null));
		}
		if (!CommonUtils.isEmpty(nasIp)) {
			whereClause.append(" AND ");
			whereClause.append(String.format(
					" %s=?",
					new Object[] {
							Nas.nasname
			}
			));
			params.add(nasIp);
		}
		if (!CommonUtils.isEmpty(descr)) {
			whereClause.append(String.format(
					" AND %s like ?",
					new Object[] {
							Nas.description
			}
			));
			params.add(CommonUtils.escapeLike(descr));
		}
		Log.l.debug("params = %s", new Object[] {
				params.toString()
		});
		return new CyberixPair<>(whereClause, params);
	}

	/**
	 * sqlWhere is pasted straight into the query text, so it must contain only placeholders for
	 * values, matched in order by objects, as buildRadiusNasListWhereClause produces.
	 */
	public Integer getNasCount(String sqlWhere, Object... objects) throws CyberixException {
		Integer count = Integer.valueOf(0);
		Log.db.debug("Start");
		String sql = String.format(
				"SELECT COUNT(*) FROM %s WHERE %s",
				"nas", sqlWhere
		);
		Log.db.debug(sql);
		if (objects != null) {
			Log.db.debug(Arrays.toString(objects));
		}
		try (Connection conn = this.radiusPool.getConnection();
			 PreparedStatement stat = conn.prepareStatement(sql)) {
			setSqlInfo(conn, sql);
			// Binding is skipped when no values are given, which fits a clause with no
			// placeholders.
			if (objects != null && objects.length > 0) {
				setParamsToStatement(stat, objects);
			}
			try (ResultSet rs = stat.executeQuery()) {
				// COUNT always yields one row, but count stays 0 if none comes back.
				if (rs.next()) {
					count = Integer.valueOf(rs.getInt(1));
				}
			}
		}
		catch (CyberixException ee) {
			throw ee;
		}
		catch (SQLException se) {
			Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
			throw new DBException("radius", se, new Object[] {
					"SQL error while NAS table reading: ", se.getMessage()
			});
		}
		catch (Exception e) {
			Log.db.error(Convert.concatObj("error. sql = ", sql), e);
			throw new SystemErrorException("System error while NAS table reading: ", e.getMessage());
		}
		Log.db.debug("Finish. NAS list count = %d", new Object[] {
				count
		});
		return count;
	}

	/**
	 * Takes the same clause and values as getNasCount, so the two calls agree on which rows match.
	 */
	public List<NbiNas> getNasList(String sqlWhere, Object... objects) throws CyberixException {
		String sql = String.format(
				"SELECT %s,%s,%s,%s,%s,REVERSE(%s) FROM %s WHERE %s",
				Nas.id, Nas.nasname, Nas.shortname, Nas.secret, Nas.description, Nas.domain, "nas", sqlWhere
		);
		Log.db.debug("query: '%s', params: '%s'", new Object[] {
				sql, Arrays.toString(objects)
		});
		StopWatch watch = new StopWatch();
		watch.start();
		try (Connection conn = this.radiusPool.getConnection();
			 PreparedStatement stat = conn.prepareStatement(sql)) {
			setSqlInfo(conn, sql);
			// Unlike getNasCount, binding is always attempted here, even when no values are given.
			setParamsToStatement(stat, objects);
			List<NbiNas> list = new ArrayList<>();
			try (ResultSet rs = stat.executeQuery()) {
				while (rs.next()) {
					NbiNas item = new NbiNas();
					item.setId(Integer.valueOf(rs.getInt(1)));
					item.setIp(rs.getString(2));
					item.setName(rs.getString(3));
					item.setSecret(rs.getString(4));
					item.setDescr(rs.getString(5));
					// The sixth column is read through SQL REVERSE, so the domain stored on each
					// item is the column value with its characters in reverse order.
					item.setDomain(rs.getString(6));
					list.add(item);
				}
			}
			Log.db.debug("NAS list size = %d", new Object[] {
					Integer.valueOf(list.size())
			});
			return list;
		}
		catch (CyberixException ee) {
			throw ee;
		}
		catch (SQLException se) {
			Log.db.error("SQL error. sql = " + sql, se);
			throw new DBException("radius", se, new Object[] {
					"SQL error while NAS table reading: ", se.getMessage()
			});
		}
		catch (Exception e) {
			Log.db.error("System error", e);
			throw new SystemErrorException(e, new Object[] {
					"System error while NAS table reading: ", e.getMessage()
			});
		}
		finally {
			watch.stop();
			Log.db.debug("Finish in %s", watch.toString());
		}
	}

  /**
   * Добавляет в БД NAS
   */
  public int addNas(NbiNas item, Locale locale) throws CyberixException {
    Log.db.debug("Start for %s", item);
    // The column order here fixes parameter indexes 1 to 5 below; only the fifth, the domain, is
    // passed through REVERSE.
    String sql = String.format(
        "INSERT INTO %s (%s,%s,%s,%s,%s) VALUES (?,?,?,?,REVERSE(?))",
        "nas",
        Nas.nasname, Nas.shortname, Nas.secret, Nas.description, Nas.domain);
    try (Connection conn = radiusPool.getConnection()) {
      try (PreparedStatement stat = conn.prepareStatement(sql)) {
        // The duplicate check runs on the same connection before the insert: a positive id means
        // the IP is taken, e.g. an existing row with id 7 gives 7 and raises NAS_ALREADY_EXISTS,
        // while an absent or null IP gives -1.
        int previous = alreadyContainsNas(conn, item.getIp());
        if (previous > 0) throw new CyberixException(ErrorCode.NAS_ALREADY_EXISTS, ErrorCode.NAS_ALREADY_EXISTS.getMsg(locale, item.getIp()));
        setSqlInfo(conn, sql);
        stat.setString(1, item.getIp());
        stat.setString(2, item.getName());
        stat.setString(3, item.getSecret());
        stat.setString(4, item.getDescr());
        stat.setString(5, item.getDomain());
        stat.executeUpdate();
        // The new id is read on the same connection that ran the insert, so the two calls must
        // stay on one connection.
        return getLastInsertId(conn);
      }
    } catch (CyberixException ee) {
            // Rethrown as is so the generic Exception branch below does not wrap the business
            // error in a SystemErrorException.
            throw ee;
    } catch (SQLException se) {
      Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
      throw new DBException("radius", se, "SQL error while NAS table writing: ", se.getMessage());
    } catch (Exception e) {
      Log.db.error(Convert.concatObj("error. sql = ", sql), e);
      throw new SystemErrorException(e, "System error while NAS table writing: ", e.getMessage());
    }
  }

  /**
   * Изменяет IP у NAS с заданным IP
   */
  public void setNasIp(final String ip, final String newIp, Locale locale) throws CyberixException {
    Log.db.debug("Start for ip = %s newIp = %s", ip, newIp);
    String sql = String.format("UPDATE %s SET %s = ? WHERE %s = ?",
        "nas",
        Nas.nasname,
        Nas.nasname);
    try (Connection conn = radiusPool.getConnection();
        PreparedStatement stat = conn.prepareStatement(sql)) {
      int previous = alreadyContainsNas(conn, newIp);
      if (previous > 0) throw new CyberixException(ErrorCode.NAS_ALREADY_EXISTS, ErrorCode.NAS_ALREADY_EXISTS.getMsg(locale, newIp));
      stat.setString(1, newIp);
      stat.setString(2, ip);
      // The update count is not checked, so an old IP that matches no row completes without error
      // and changes nothing.
      stat.executeUpdate();
    } catch (CyberixException ee) {
            throw ee;
    } catch (SQLException se) {
      Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
      throw new DBException("radius", se, "SQL error while NAS table writing: ", se.getMessage());
    } catch (Exception e) {
      Log.db.error(Convert.concatObj("error. sql = ", sql), e);
      throw new SystemErrorException("System error while NAS table writing: ", e.getMessage());
    }
  }

  /**
   * Изменяет NAS с заданным ip
   */
  public int setNas(NbiNas item) throws CyberixException {
    if (item == null) {
      throw new SystemErrorException("NAS object not found!");
    }
    Log.db.debug("Start for %s", item);
    // The row is matched by nasname, so the IP itself cannot be changed here; setNasIp does that.
    String sql = String.format(
        "UPDATE %s SET %s = REVERSE(?), %s = ?, %s = ?, %s = ? WHERE %s = ?",
        "nas",
        Nas.domain, Nas.shortname, Nas.secret, Nas.description,
        Nas.nasname);
    try (Connection conn = radiusPool.getConnection();
        PreparedStatement stat = conn.prepareStatement(sql)) {
      stat.setString(1, item.getDomain());
      stat.setString(2, item.getName());
      stat.setString(3, item.getSecret());
      stat.setString(4, item.getDescr());
      stat.setString(5, item.getIp());
      stat.executeUpdate();
      // The result is the id of the row with the item's IP after the update, or -1 when no such
      // NAS exists, so a missing NAS is reported by value rather than by exception.
      return alreadyContainsNas(conn, item.getIp());

    } catch (CyberixException ee) {
      throw ee;
    } catch (SQLException se) {
      Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
      throw new DBException("radius", se, "SQL error while NAS table writing: ", se.getMessage());
    } catch (Exception e) {
      Log.db.error(Convert.concatObj("error. sql = ", sql), e);
      throw new SystemErrorException("System error while NAS table writing: ", e.getMessage());
    }
  }

  /**
   * Проверяет наличие NAS по IP
   */
  public NbiNas isNasExists(String ip, Locale locale) throws CyberixException {
    if (ip == null) {
      throw new SystemErrorException("IP not found!");
    }
    Log.db.debug("Start. ip: %s", ip);

    // REVERSE undoes the reversal applied on write, and column positions 1 to 6 fix the getter
    // indexes used below.
    String sql = String.format("SELECT %s,REVERSE(%s),%s,%s,%s,%s FROM %s WHERE %s = ?",
        Nas.nasname,
        Nas.domain,
        Nas.secret,
        Nas.description, Nas.shortname, Nas.id,
        "nas",
        Nas.nasname);

    try (Connection conn = radiusPool.getConnection();
        PreparedStatement stat = conn.prepareStatement(sql)) {
      stat.setString(1, ip);

      try (ResultSet resultSet = stat.executeQuery()) {
        // The loop returns on the first row, so at most one NAS is returned even if several rows
        // share the IP.
        while (resultSet.next()) {
          NbiNas nas = new NbiNas();
          nas.setIp(resultSet.getString(1));
          nas.setDomain(resultSet.getString(2));
          nas.setSecret(resultSet.getString(3));
          nas.setDescr(resultSet.getString(4));
          nas.setName(resultSet.getString(5));
          nas.setId(resultSet.getInt(6));
          return nas;
        }
      }

      // Reached only when the query returned no row.
      throw new CyberixException(ErrorCode.NO_SUCH_NAS_ERROR, ErrorCode.NO_SUCH_NAS_ERROR.getMsg(locale, ip));
    } catch (CyberixException ee) {
            throw ee;
    } catch (SQLException se) {
      Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
      throw new DBException("radius", se, "SQL error while NAS table reading: ", se.getMessage());
    } catch (Exception e) {
      Log.db.error(Convert.concatObj("error. sql = ", sql), e);
      throw new SystemErrorException("System error while NAS table reading: ", e.getMessage());
    }
  }

  /**
   * Удаляет NAS по ip
   */
  public void deleteNasByIp(String item, UserDetails role) throws CyberixException {
    Log.db.debug("Start for %s", item);
    // The role's domain clause is placed into the SQL text as is, so the delete only matches a NAS
    // inside that domain; only the IP is a bound parameter.
    String domainClause = DomainUtils.getReverseDomainClause(role);
    String sql = String.format("DELETE FROM %s WHERE %s = ? AND %s",
        "nas", Nas.nasname, domainClause);
    try (Connection conn = radiusPool.getConnection();
        PreparedStatement stat = conn.prepareStatement(sql)) {
      stat.setString(1, item);
      // Zero affected rows covers both an unknown IP and an IP outside the role's domain, and both
      // raise the same error.
      int found = stat.executeUpdate();
      if (found <= 0) {
        throw new SystemErrorException("Failed to remove NAS with ip '" + item + "'");
      }
    } catch (CyberixException ee) {
       throw ee;
    } catch (SQLException se) {
      Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
      throw new DBException("radius", se, "SQL error while NAS objects deleting: ", se.getMessage());
    } catch (Exception e) {
      Log.db.error(Convert.concatObj("error. sql = ", sql), e);
      throw new SystemErrorException("System error while NAS objects deleting: ", e.getMessage());
    }
  }

  /**
   * Проверяет наличие нас по nasname
   * Используется внутри в рамках других транзакций
   */
  private int alreadyContainsNas(Connection conn, String nasname) throws CyberixException {
    // A null name gives -1, the same as not found; callers treat only values above 0 as an
    // existing NAS.
    if (nasname == null) {
      return -1;
    }
    String sql = String.format("SELECT %s FROM %s WHERE %s = ? ",
        Nas.id,
        "nas",
        Nas.nasname);
    try (PreparedStatement stat = conn.prepareStatement(sql)) {
      // setSqlInfo is called with the connection and query before execution, as in addNas.
      setSqlInfo(conn, sql);
      stat.setString(1, nasname);
      try (ResultSet rs = stat.executeQuery()) {
        if (rs.next()) {
          return rs.getInt(1);
        } else {
          return -1;
        }
      }
    } catch (SQLException se) {
      Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
      throw new DBException("radius", se, "SQL error while NAS table reading: ", se.getMessage());
    } catch (Exception e) {
      Log.db.error(Convert.concatObj("error. sql = ", sql), e);
      throw new SystemErrorException(e, "System error while NAS table reading: ", e.getMessage());
    }
  }

  /**
   * Wraps the single element in a one-item list so it can share the list-based fillAttributes,
   * reading its check table, its reply table and, for a RadiusUser only, "radcommon".
   */
  public void fillAttributeObj(RadiusNameElement obj) throws CyberixException {
    try (Connection conn = radiusPool.getConnection()) {
      List<RadiusNameElement> list = Collections.singletonList(obj);
      fillAttributes(conn, obj.getCheckTable(), list);
      fillAttributes(conn, obj.getReplyTable(), list);
      if (obj instanceof RadiusUser) {
        fillAttributes(conn, "radcommon", list);
      }
    } catch (CyberixException ee) {
      throw ee;
    } catch (Exception e) {
      Log.db.error(Convert.concatObj("error. sql = "), e);
      throw new SystemErrorException(e, "System error while attributes table reading: ", e.getMessage());
    }
  }

  public <T extends RadiusNameElement> void fillAttributeObj(List<T> list, String... attributes) throws CyberixException {
    try (Connection conn = radiusPool.getConnection()) {
      // A null or empty list returns before any query, though a connection has already been taken
      // from the pool.
      if ((list == null) || list.isEmpty()) {
        return;
      }
      // Table names and the RadiusUser test come from the first element only, so every element in
      // the list is treated as the same kind.
      T element = list.iterator().next();
      fillAttributes(conn, element.getCheckTable(), list, attributes);
      fillAttributes(conn, element.getReplyTable(), list, attributes);
      if (element instanceof RadiusUser) {
        fillAttributes(conn, "radcommon", list, attributes);
      }
    } catch (CyberixException ee) {
      throw ee;
    } catch (Exception e) {
      Log.db.error(Convert.concatObj("error. sql = "), e);
      throw new SystemErrorException(e, "System error while attributes table reading: ", e.getMessage());
    }
  }

  public <T extends RadiusNameElement> void setAttributes(T obj, CrudType type) throws CyberixException {
    try (Connection conn = radiusPool.getConnection()) {
      // Auto-commit is turned off only inside this wrapper, and the write steps run inside the
      // AutoRollback scope.
      try (AutoSetAutoCommit autoCommit = new AutoSetAutoCommit(conn)) {
        try (AutoRollback autoRollback = new AutoRollback(conn)) {
          autoCommit.setAutoCommit(false);
          // The boolean is true only for CREATE; every other CrudType passes false.
          setAttributes(obj, conn, CrudType.CREATE.equals(type));
          // Radstat rows are written only for CREATE and UPDATE; any other type skips them even
          // when hasRadstat is true.
          if (obj.hasRadstat()) {
            switch (type) {
              case CREATE:
              case UPDATE:
                setRadstat(obj, conn, CrudType.CREATE.equals(type));
                break;
              default:
                break;
            }
          }
          // Commit is the last step, so an exception from either write skips it.
          autoRollback.commit();
        }
      }
    } catch (CyberixException ee) {
      throw ee;
    } catch (SQLException se) {
      Log.db.error("SQL error.", se);
      throw new DBException("radius", se, "SQL error while '", "radcheck", "' and '", "radreply", "' table reading: ",
          se.getMessage());
    } catch (Exception e) {
      Log.db.error("error", e);
      throw new SystemErrorException(e, "System error while attributes table reading: ", e.getMessage());
    }
  }

  public void updateAttributeItems(RadiusNameElement obj, RadiusAttrObj attrProp, String table) throws CyberixException {
    try (Connection connection = radiusPool.getConnection()) {
      // The id lookup and the following write run in one transaction and are committed together
      // only after the write succeeds.
      connection.setAutoCommit(false);
      List<String> idList = getIdsByAttrs(obj, attrProp, table, connection);
      // Existing rows matching the attribute lead to an update; no matching rows lead to an insert
      // instead.
      if (!idList.isEmpty()) {
        updateUsersAttr(obj, attrProp, table, connection);
      } else {
        setUsersAttr(obj, attrProp, table, connection);
      }
      connection.commit();
    } catch (CyberixException e) {
      throw e;
    } catch (SQLException se) {
      Log.db.error("SQL error.", se);
      throw new DBException("radius", se, "SQL error while update attributes: ", se.getMessage());
    } catch (Exception ex) {
      Log.l.error(ex);
      throw new SystemErrorException(ex, "System error while update attributes.");
    }
  }

	/**
	 * Получение id записи по атрибуту
	 * 
	 * @param obj  Элемент RADIUS системы
	 * @param attrProp Атрибут RADIUS системы
	 * @param table таблица, в которой будет производиться поиск записи
	 * @param conn подключение к БД RADIUS
	 * @return id записи(записей)
	 * @throws CyberixException
	 */
	private List<String> getIdsByAttrs(RadiusNameElement obj, RadiusAttrObj attrProp, String table, Connection conn)
			throws CyberixException {
		final List<String> ids = new ArrayList<>();
		// Only the table name is left to String.format, because it cannot be a bind parameter.
		// Example: with domain "ab.cd", a row matches when its stored domain equals
		// REVERSE('ab.cd'), i.e. "dc.ba".
		final String sqlSelect = Convert.concatObj("SELECT id FROM %s WHERE ", obj.getDBField(), " = ? AND ",
				"domain", " = REVERSE(?) AND ", RadiusField.attribute.name(), " = ?");
		try (PreparedStatement stat = conn.prepareStatement(String.format(sqlSelect, table))) {
			stat.setString(1, obj.getName());
			stat.setString(2, obj.getDomain());
			stat.setString(3, attrProp.getName());
			try (final ResultSet resultSet = stat.executeQuery()) {
				while (resultSet.next()) {
					// Ids are read as strings. The list is empty when nothing matches and holds
					// several entries when several rows share the name, domain and attribute.
					ids.add(resultSet.getString(1));
				}
			}
			return ids;
		} catch (final SQLException se) {
			// Only the SQL branch rolls back. The generic branch logs the SQL text but leaves the
			// transaction as it is.
			dbRollback(conn);
			Log.db.error("SQL error.", se);
			throw new DBException("radius", se, "SQL error while ids reading: ", se.getMessage());
		} catch (final Exception e) {
			Log.db.error(Convert.concatObj("error. sql = ", sqlSelect), e);
			throw new SystemErrorException(e, "System error while ids reading: ", e.getMessage());
		}
	}

	/**
	 * Обновление атрибута
	 * 
	 * @param obj  Элемент RADIUS системы
	 * @param attrProp Атрибут RADIUS системы
	 * @param table таблица, в которой будет производиться обновление
	 * @param conn подключение к БД RADIUS
	 * @throws CyberixException
	 */
	private void updateUsersAttr(RadiusNameElement obj, RadiusAttrObj attrProp, String table, Connection conn)
			throws CyberixException {
		// The value is bound first and the key fields after it, so the setString positions below
		// must follow this order. Every matching row is updated, and zero matches is not an error.
		final String sqlUpdate = Convert.concatObj("UPDATE %s SET ", RadiusField.value.name(), " = ? WHERE "
				+ obj.getDBField(), " = ? AND ", "domain", " = REVERSE(?) AND ", RadiusField.attribute.name(), " = ?");
		try (PreparedStatement stat = conn.prepareStatement(String.format(sqlUpdate, table))) {
			stat.setString(1, attrProp.getValue());
			stat.setString(2, obj.getName());
			stat.setString(3, obj.getDomain());
			stat.setString(4, attrProp.getName());
			stat.execute();
		} catch (final SQLException se) {
			dbRollback(conn);
			Log.db.error("SQL error.", se);
			throw new DBException("radius", se, "SQL error while attributes updating: ", se.getMessage());
		} catch (final Exception e) {
			dbRollback(conn);
			Log.db.error(Convert.concatObj("error. sql = ", sqlUpdate), e);
			throw new SystemErrorException(e, "System error while attributes updating: ", e.getMessage());
		}
	}

	/**
	 * Установка атрибута
	 * 
	 * @param obj  Элемент RADIUS системы
	 * @param attrProp Атрибут RADIUS системы
	 * @param table таблица, в которой будет производиться установка атрибута
	 * @param conn подключение к БД RADIUS
	 * @throws CyberixException
	 */
	private void setUsersAttr(RadiusNameElement obj, RadiusAttrObj attrProp, String table, Connection conn)
			throws CyberixException {
		// The column order here fixes the five bind positions below: name, domain (reversed),
		// attribute, op, value.
		final String sqlInsert = Convert.concatObj("INSERT INTO %s (", obj.getDBField(), ", ", "domain", ", ",
				RadiusField.attribute.name(), ", ", RadiusField.op.name(), ", ", RadiusField.value.name(), ") ",
				"VALUES (?, REVERSE(?), ?, ?, ?)");
		try (PreparedStatement stat = conn.prepareStatement(String.format(sqlInsert, table))) {
			stat.setString(1, obj.getName());
			stat.setString(2, obj.getDomain());
			stat.setString(3, attrProp.getName());
			stat.setString(4, attrProp.getOp());
			stat.setString(5, attrProp.getValue());
			stat.execute();
		} catch (final SQLException se) {
			dbRollback(conn);
			Log.db.error("SQL error.", se);
			throw new DBException("radius", se, "SQL error while attribute setting: ", se.getMessage());
		} catch (final Exception e) {
			dbRollback(conn);
			Log.db.error(Convert.concatObj("error. sql = ", sqlInsert), e);
			throw new SystemErrorException(e, "System error while attribute setting: ", e.getMessage());
		}
	}

	/**
	 * Функция для изменения атрибутов в БД RADIUS
	 */
	public void updateAttribute(RadiusNameElement obj, RadiusAttrObj attrProp) throws CyberixException {
		// The value is bound twice, once for the insert and once for ON DUPLICATE KEY UPDATE. A
		// row that collides on a unique key therefore has only its value replaced, keeping its
		// original op.
		final String insertSql = new StringBuilder().append("INSERT INTO %s (").append(obj.getDBField()).append(",")
				.append("domain").append(",").append(RadiusField.attribute.name()).append(",")
				.append(RadiusField.op.name()).append(",").append(RadiusField.value.name())
				.append(") VALUES (?, REVERSE(?), ?, ?, ?)").append("ON DUPLICATE KEY UPDATE ")
				.append(RadiusField.value.name()).append(" = ?").toString();
		try (Connection conn = radiusPool.getConnection()) {
			// получаем таблицу, к которой есть доступ
			String table = null;
			// Check and stat attributes leave the table null, so nothing is written and the method
			// returns silently. Reply attributes go to the element's reply table, and every other
			// kind goes to radcommon.
			if (attrProp.getRadiusAttr().isCheck())
				table = null;
			else if (attrProp.getRadiusAttr().isReply())
				table = obj.getReplyTable();
			else if (attrProp.getRadiusAttr().isStat())
				table = null;
			else
				table = "radcommon";

			// обновляем значение
			if (table != null) {
				// если запись не существует, создаем ее
				try (final PreparedStatement insertStatement = conn.prepareStatement(String.format(insertSql, table))) {
					insertStatement.setString(1, obj.getName());
					insertStatement.setString(2, obj.getDomain());
					insertStatement.setString(3, attrProp.getName());
					insertStatement.setString(4, attrProp.getOp());
					insertStatement.setString(5, attrProp.getValue());
					// The sixth parameter feeds the ON DUPLICATE KEY UPDATE clause.
					insertStatement.setString(6, attrProp.getValue());
					insertStatement.execute();
				}
			}
		} catch (final CyberixException ee) {
			// An CyberixException is rethrown unchanged so the generic catch does not rewrap it as a
			// system error.
			throw ee;
		} catch (final SQLException se) {
			Log.db.error("SQL error.", se);
			throw new DBException("radius", se, "SQL error while attributes writing: ", se.getMessage());
		} catch (final Exception e) {
			Log.db.error("error", e);
			throw new SystemErrorException(e, "System error while attributes table reading: ", e.getMessage());
		}
	}

	/**
	 * Функция для записи атрибутов элемента в БД RADIUS
	 */
	public <T extends RadiusNameElement> void setAttributes(T obj, Connection conn, boolean add) throws CyberixException {
		final String name = obj.getName();
		final String domain = obj.getDomain();
		String table = null;
		String sql = null;
		final StringBuilder batch = new StringBuilder();
		PreparedStatement insertStatC = null, insertStatR = null, insertStatD = null;
		// One INSERT template serves all three tables. Only the %s differs, filled when each
		// statement is first prepared.
		sql = Convert.concatObj("INSERT INTO %s (", obj.getDBField(), ",", "domain", ",", RadiusField.attribute.name(), ",",
				RadiusField.op.name(), ",", RadiusField.value.name(), ") VALUES (?, REVERSE(?), ?, ?, ?)");
		// When add is false, existing rows are deleted first so the batch replaces them instead of
		// adding duplicates. The three flags are kept only when their value is "true"; a null
		// value there throws NullPointerException, which is reported as SystemErrorException.
		try {
			// если вызов функции не для добавления нового пользователя,удаляем
			// существующие атрибуты, если таковые имеются
			if (!add)
				deleteAttributeItems(Collections.singletonList(obj), conn);

			// вставляем новые значения
			for (final RadiusAttrObj attrProp : obj.getAttrList()) {
				// флаг Cyberix-User-Deactivated заносим только со значением true
				if (attrProp.getRadiusAttr().getName().equals("Cyberix-User-Deactivated") && !attrProp.getValue().equals("true"))
					continue;
				// флаг Advertising-Permitted заносим только со значением true
				else
				if (attrProp.getRadiusAttr().getName().equals("Advertising-Permitted") && !attrProp.getValue().equals("true"))
					continue;
				// флаг Cyberix-Hotspot-Inactive заносим только со значением true
				else
				if (attrProp.getRadiusAttr().getName().equals("Cyberix-Hotspot-Inactive") && !attrProp.getValue().equals("true"))
					continue;

				// не заносим атрибуты статистики
				if (attrProp.getRadiusAttr().isStat())
					continue;

				// The attribute kind picks the table, and table is updated on each pass so the
				// debug text names the right one.
				PreparedStatement insertStat = null;
				if (attrProp.getRadiusAttr().isCheck()) {
					table = obj.getCheckTable();
					// Each statement is prepared lazily once and reused. Example: two check
					// attributes and one reply attribute give one check statement with two batched
					// rows, one reply statement with one row, and no common statement.
					if (insertStatC == null)
						insertStatC = conn.prepareStatement(String.format(sql, table));
					insertStat = insertStatC;
				} else if (attrProp.getRadiusAttr().isReply()) {
					table = obj.getReplyTable();
					if (insertStatR == null)
						insertStatR = conn.prepareStatement(String.format(sql, table));
					insertStat = insertStatR;
				} else if (obj instanceof RadiusUser) {
					table = "radcommon";

					if (insertStatD == null)
						insertStatD = conn.prepareStatement(String.format(sql, table));
					insertStat = insertStatD;
				} else
					continue;
				insertStat.setString(1, name);
				insertStat.setString(2, domain);
				insertStat.setString(3, attrProp.getName());
				insertStat.setString(4, attrProp.getOp());
				insertStat.setString(5, attrProp.getValue());

				// Nothing is executed yet. Rows are collected per statement and a readable trace
				// is built for the debug log.
				insertStat.addBatch();
				batch.append("AddBatch (").append(table).append(") : ").append(attrProp.getName())
				.append(attrProp.getOp()).append("'").append(attrProp.getValue()).append("';\n");
			}
			Log.db.debug("Set Radius USER: Batch = %s", batch);
			// Batches run in the fixed order check, reply, common. A failure in an earlier batch
			// leaves the later ones unexecuted, and this method does not roll back the caller's
			// connection.
			if (insertStatC != null)
				insertStatC.executeBatch();
			if (insertStatR != null)
				insertStatR.executeBatch();
			if (insertStatD != null)
				insertStatD.executeBatch();
		} catch (final CyberixException ee) {
			throw ee;
		} catch (final SQLException se) {
			Log.db.error("SQL error.", se);
			throw new DBException("radius", se, "SQL error while attributes writing: ", se.getMessage());
		} catch (final Exception e) {
			Log.db.error("error", e);
			throw new SystemErrorException(e, "System error while attributes table reading: ", e.getMessage());
		} finally {
			// Statements are closed even on failure. The connection belongs to the caller and
			// stays open.
			closeSql(insertStatC);
			closeSql(insertStatR);
			closeSql(insertStatD);
		}
	}

	// добавляет параметр, если его ещё нет
	private boolean addRadstat(LinkedHashMap<String, Object> params, String name, Object object) {
		// Returns true only when the name was absent and has now been added. An existing key keeps
		// its old value and yields false.
		return !params.containsKey(name) ? params.put(name, object) == null : false;
	}

    /**
     * Обобщение параметров для радстата из списка в базе
     *
     * @param obj     - для каких параметров делается список
     * @param conn    - Соединение с бд
     * @param create  - true, если мы вставляем (то есть заполняем все поля)
     * @return - число изменённых строк
     * @throws DBException - ошибка базы данных
     */
    public int setRadstat(RadiusNameElement obj, Connection conn, boolean create) throws CyberixException {
        // Both modes use the INSERT ... SET form, "insert/update radstat set col=?,...", so they
        // share one column list; only the leading verb and the trailing WHERE clause differ.
        StringBuilder sql = new StringBuilder();
        // Maps column name to value in insertion order; its values become the statement
        // parameters, so their order must match the order in which "=?" fragments are appended to
        // sql.
        LinkedHashMap<String, Object> paramList = new LinkedHashMap<>();
        boolean exist = false;
        if (create) {
            sql.append("insert ");
        } else {
            sql.append("update ");
        }
        sql.append("radstat").append(" set ");
        String name;

        RadiusUser user = null;

        // Key columns are written only on insert; on update they move into the WHERE clause
        // instead, so name and domain cannot be changed through this method.
        if (create) {
            exist = addRadstat(paramList, Radstat.username.name(), obj.getName());
            if (exist) {
                sql.append(Radstat.username.name()).append("=?,");
            }

            exist = addRadstat(paramList, Radstat.userdomain.name(), obj.getDomain());
            if (exist) {
                // The domain is stored reversed; the update's WHERE clause wraps its parameter the
                // same way, so the row written here is the one matched later.
                sql.append(Radstat.userdomain.name()).append("=REVERSE(?),");
            }
        }

        // Each known attribute name maps to one radstat column, and unknown names fall to default
        // and are ignored. A fragment is appended to sql only when addRadstat returns true, which
        // keeps placeholders and parameter values paired.
        for (RadiusAttrObj attrProp : obj.getAttrList()) {
            name = attrProp.getRadiusAttr().getName();
            switch (name) {
                case "Cyberix-User-Deactivated":
                    // Only the exact string "true" becomes 1; "TRUE", "yes" or null all store 0.
                    exist = addRadstat(paramList, Radstat.deactivated.name(),
                            "true".equals(attrProp.getValue()) ? 1 : 0);
                    if (exist) {
                        sql.append(Radstat.deactivated.name()).append("=?,");
                    }
                    break;
                case "Cyberix-User-Deactivation-Expires":
                    try {
                        // The value is epoch seconds: "90" becomes the Instant 90 seconds past the
                        // epoch, wrapped as java.util.Date. A non-numeric value is logged and the
                        // column is left out, rather than failing the whole write.
                        exist = addRadstat(paramList, Radstat.deactivation_until.name(), Date.from(Instant.ofEpochSecond(Long.parseLong(attrProp.getValue()))));
                        if (exist) {
                            sql.append(Radstat.deactivation_until.name()).append("=?,");
                        }
                    } catch (final NumberFormatException ne) {
                        Log.l.error("Non-integer deactivation expires value " + attrProp.getValue(), ne);
                    }
                    break;
                // From here on, most attributes copy their string value unchanged into the
                // matching column.
                case "Operator-Family":
                    exist = addRadstat(paramList, Radstat.family.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(Radstat.family.name()).append("=?,");
                    }
                    break;
                case "Operator-Name":
                    exist = addRadstat(paramList, Radstat.name.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(Radstat.name.name()).append("=?,");
                    }
                    break;
                case "Operator-Division":
                    exist = addRadstat(paramList, Radstat.devision.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(Radstat.devision.name()).append("=?,");
                    }
                    break;
                case "Operator-Position":
                    exist = addRadstat(paramList, Radstat.positio.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(Radstat.positio.name()).append("=?,");
                    }
                    break;
                case "Operator-Email":
                    exist = addRadstat(paramList, Radstat.email.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(Radstat.email.name()).append("=?,");
                    }
                    break;
                case "Operator-Phone":
                    exist = addRadstat(paramList, Radstat.phone.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(Radstat.phone.name()).append("=?,");
                    }
                    break;
                case "Operator-SSID":
                    exist = addRadstat(paramList, Radstat.ssid.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(Radstat.ssid.name()).append("=?,");
                    }
                    break;
                case "Operator-Legal-Id":
                    exist = addRadstat(paramList, Radstat.legal_id.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(Radstat.legal_id.name()).append("=?,");
                    }
                    break;
                case "Operator-Organization":
                    exist = addRadstat(paramList, Radstat.organization.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(Radstat.organization.name()).append("=?,");
                    }
                    break;
                case "Operator-Country":
                    exist = addRadstat(paramList, Radstat.country.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(Radstat.country.name()).append("=?,");
                    }
                    break;
                case "Operator-State":
                    exist = addRadstat(paramList, Radstat.state.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(Radstat.state.name()).append("=?,");
                    }
                    break;
                case "Operator-Location":
                    exist = addRadstat(paramList, Radstat.location.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(Radstat.location.name()).append("=?,");
                    }
                    break;
                case "Operator-Creator-Name":
                    exist = addRadstat(paramList, Radstat.operator_name.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(Radstat.operator_name.name()).append("=?,");
                    }
                    break;
                case "Operator-Creator-Family":
                    exist = addRadstat(paramList, Radstat.operator_family.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(Radstat.operator_family.name()).append("=?,");
                    }
                    break;
                case "Operator-Creator-Phone":
                    exist = addRadstat(paramList, Radstat.operator_phone.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(Radstat.operator_phone.name()).append("=?,");
                    }
                    break;
                case "Advertising-Permitted":
                    // Same boolean rule as the deactivated flag: anything other than exactly
                    // "true" stores 0.
                    exist = addRadstat(paramList, Radstat.advertising.name(), "true".equals(attrProp.getValue()) ? 1 : 0);
                    if (exist) {
                        sql.append(Radstat.advertising.name()).append("=?,");
                    }
                    break;
                case "Cyberix-Hotspot-Inactive":
                    exist = addRadstat(paramList, Radstat.hotspotinactive.name(), "true".equals(attrProp.getValue()) ? 1 : 0);
                    if (exist) {
                        sql.append(Radstat.hotspotinactive.name()).append("=?,");
                    }
                    break;
                case "Cyberix-User-Category":
                    exist = addRadstat(paramList, Radstat.category.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(Radstat.category.name()).append("=?,");

                        // Security and SSID type are derived from the category only when the
                        // element carries no explicit attribute for them. This keeps the column
                        // from being set twice; an explicit attribute is handled by its own case
                        // below.
                        if (obj.getAttr("Cyberix-Ssid-Security") == null) {
                            try {
                                UserCategory cat = UserCategory.valueOf(attrProp.getValue());

                                // The enterprise and equipment categories map to wpaEnterprise and
                                // every other category maps to plainText. For example, category
                                // "enterprise" stores SecurityType.wpaEnterprise.getDb().
                                SecurityType st = UserCategory.enterprise.equals(cat)
                                        || UserCategory.equipment.equals(cat) ? SecurityType.wpaEnterprise : SecurityType.plainText;
                                exist = addRadstat(paramList, Radstat.security.name(), st.getDb());
                                if (exist) {
                                    sql.append(Radstat.security.name()).append("=?,");
                                }
                            } catch (IllegalArgumentException ie) {
                                Log.l.error("Unknown user category " + attrProp.getValue());
                            }
                        }
                        if (obj.getAttr("Cyberix-Ssid-Type") == null) {
                            try {
                                // The category lookup runs again on its own, so a missing type
                                // attribute is still derived when an explicit security attribute
                                // was given.
                                UserCategory cat = UserCategory.valueOf(attrProp.getValue());
                                SsidType st;
                                // enterprise maps to SsidType.enterprise, equipment to
                                // SsidType.equipment, and anything else to hotspot. The stored
                                // value is getNumber(), not the enum name.
                                if (UserCategory.enterprise.equals(cat)) {
                                    st = SsidType.enterprise;
                                } else if (UserCategory.equipment.equals(cat)) {
                                    st = SsidType.equipment;
                                } else {
                                    st = SsidType.hotspot;
                                }

                                exist = addRadstat(paramList, Radstat.ssidtype.name(), st.getNumber());
                                if (exist) {
                                    sql.append(Radstat.ssidtype.name()).append("=?,");
                                }
                            } catch (IllegalArgumentException ie) {
                                Log.l.error("Unknown user category " + attrProp.getValue());
                            }
                        }
                    }
                    break;
                case "Calling-Station-Id":
                    exist = addRadstat(paramList, Radstat.mac.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(Radstat.mac.name()).append("=?,");
                    }
                    break;
                case "Cyberix-User-Dev-Type": {
                    try {
                        // A non-numeric device type is logged and skipped; the rest of the row is
                        // still written.
                        int i = Integer.parseInt(attrProp.getValue());
                        exist = addRadstat(paramList, Radstat.dev_type.name(), i);
                        if (exist) {
                            sql.append(Radstat.dev_type.name()).append("=?,");
                        }
                    } catch (final NumberFormatException ne) {
                        Log.l.error("Non-integer device type " + attrProp.getValue(), ne);
                    }
                    break;
                }
                case "Cyberix-User-Dev-Browser":
                    exist = addRadstat(paramList, Radstat.dev_browser.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(Radstat.dev_browser.name()).append("=?,");
                    }
                    break;
                case "Cyberix-User-Dev-Os":
                    exist = addRadstat(paramList, Radstat.dev_os.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(Radstat.dev_os.name()).append("=?,");
                    }
                    break;
                case "Cyberix-User-Dev-Vendor":
                    exist = addRadstat(paramList, Radstat.dev_vendor.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(Radstat.dev_vendor.name()).append("=?,");
                    }
                    break;
                case "Cyberix-User-Portal-Lang":
                    exist = addRadstat(paramList, Radstat.portal_lang.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(Radstat.portal_lang.name()).append("=?,");
                    }
                    break;
                case "Cyberix-User-Auth-Type":
                    try {
                        int i = Integer.parseInt(attrProp.getValue());
                        exist = addRadstat(paramList, Radstat.auth_type.name(), i);
                        if (exist) {
                            sql.append(Radstat.auth_type.name()).append("=?,");
                        }
                    } catch (final NumberFormatException ne) {
                        Log.l.error("Non-integer auth type " + attrProp.getValue(), ne);
                    }
                    break;
                case "Cyberix-User-Create-Date":
                    // A null value is skipped silently. Any failure from Convert.parseEuroDateTime
                    // goes to the db log and leaves the column out.
                    if (attrProp.getValue() != null) {
                        try {
                            exist = addRadstat(paramList, Radstat.create_date.name(), Convert.parseEuroDateTime(attrProp.getValue()));
                            if (exist) {
                                sql.append(Radstat.create_date.name()).append("=?,");
                            }
                        } catch (Exception e) {
                            Log.db.error("Error while parse %s: %s", "Cyberix-User-Create-Date", e);
                        }
                    }
                    break;
                case "Cyberix-Ssid-Security":
                    try {
                        // An explicit numeric security value is used as is; the category-derived
                        // default above is computed only when this attribute is absent.
                        int i = Integer.parseInt(attrProp.getValue());
                        exist = addRadstat(paramList, Radstat.security.name(), i);
                        if (exist) {
                            sql.append(Radstat.security.name()).append("=?,");
                        }
                    } catch (final NumberFormatException ne) {
                        Log.l.error("Non-integer security " + attrProp.getValue(), ne);
                    }
                    break;
                case "Cyberix-Ssid-Type":
                    try {
                        int i = Integer.parseInt(attrProp.getValue());
                        exist = addRadstat(paramList, Radstat.ssidtype.name(), i);
                        if (exist) {
                            sql.append(Radstat.ssidtype.name()).append("=?,");
                        }
                    } catch (final NumberFormatException ne) {
                        Log.l.error("Non-integer ssid type " + attrProp.getValue(), ne);
                    }
                    break;
                case "Cyberix-Validity-Period":
                    // A null or empty period leaves the column out without logging a parse error.
                    if (attrProp.getValue() != null && !attrProp.getValue().isEmpty()) {
                        try {
                            int i = Integer.parseInt(attrProp.getValue());
                            exist = addRadstat(paramList, Radstat.validity_period.name(), i);
                            if (exist) {
                                sql.append(Radstat.validity_period.name()).append("=?,");
                            }
                        } catch (final NumberFormatException ne) {
                            Log.l.error("Non-integer validity_period " + attrProp.getValue(), ne);
                        }
                    }
                    break;
                case "Cyberix-AP-Domain":
                    exist = addRadstat(paramList, Radstat.apdomain.name(), attrProp.getValue());
                    if (exist) {
                        // The AP domain is reversed in the same way as userdomain.
                        sql.append(Radstat.apdomain.name()).append("=REVERSE(?),");
                    }
                    break;
                case "NAS-IP-Address":
                    exist = addRadstat(paramList, Radstat.nasipaddress.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(Radstat.nasipaddress.name()).append("=?,");
                    }
                    break;
                default:
                    break;
            }
        }

        // Only RadiusUser carries a tariff. A user with no tariff, or a tariff with no name,
        // leaves tariff_name untouched on update and unset on insert.
        if (obj instanceof RadiusUser) {
            user = (RadiusUser) obj;
            RadiusTariff tariff = user.getTariff();
            if (tariff != null && tariff.getName() != null) {
                exist = addRadstat(paramList, Radstat.tariff_name.name(), tariff.getName());
                if (exist) {
                    sql.append(Radstat.tariff_name.name()).append("=?,");
                }
            }
        } else {
            // Any element that is not a user has tariff_name reset to its column default on both
            // insert and update. This fragment has no placeholder, so no parameter is added.
            sql.append(Radstat.tariff_name.name()).append("=DEFAULT,");
        }

        // Parameter values are taken before the WHERE parameters are appended, so their positions
        // follow the SET placeholders.
        ArrayList<Object> params = new ArrayList<>(paramList.values());
        // Each fragment ends with a comma and the last one is trimmed here. Example: an update
        // with Operator-Name and Operator-Email on a non-user element, both accepted by
        // addRadstat, gives "update radstat set name=?,email=?,tariff_name=DEFAULT where
        // username=? and userdomain=REVERSE(?)" with four parameters.
        if (sql.charAt(sql.length() - 1) == ',') {
            sql.deleteCharAt(sql.length() - 1);
        }
        if (!create) {
            sql.append(" where ");
            // The update targets the row by username and reversed domain; when no row matches, the
            // result is 0, not an error.
            sql.append(Radstat.username.name()).append("=? and ");
            params.add(obj.getName());
            sql.append(Radstat.userdomain.name()).append("=REVERSE(?)");
            params.add(obj.getDomain());
        }
        int result;
        StopWatch watch = new StopWatch();
        watch.start();
        // On insert, deleteRadstatUser runs for this element on the same connection first. It sits
        // outside the try, so its exceptions are not wrapped by the handlers below.
        if (create) {
            deleteRadstatUser(Collections.singletonList(obj), conn);
        }
        // The caller owns conn, and it is not closed here; only the statement is.
        try (PreparedStatement st = conn.prepareStatement(sql.toString())) {
            // setSqlInfo receives the final SQL text before any parameters are bound.
            setSqlInfo(conn, sql.toString());
            setParamsToStatement(st, params);
            result = st.executeUpdate();
        } catch (SQLException se) {
            String err = String.format("DB '%s' error '%s', sql: %s", "radius", se.getMessage(), sql.toString());
            Log.db.error(err, se);
            throw new DBException("radius", se, err);
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            // Timing is logged in finally, so it is recorded for failed statements too.
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
        // The number of rows affected, as reported by executeUpdate.
        return result;
    }

    /**
     * Sets user_update_date to the database's current time for one user, on its own pooled
     * connection and outside any caller transaction. Returns 0 when no radstat row matches the
     * name and reversed domain.
     */
    public int updateRadiusUserActivity(RadiusUser user) throws CyberixException {
        String sql = "update radstat set user_update_date=CURRENT_TIMESTAMP where username=? and userdomain=REVERSE(?)";
        StopWatch watch = new StopWatch();
        watch.start();
        // try-with-resources closes the statement and then the connection, which returns it to
        // radiusPool.
        try (Connection conn = radiusPool.getConnection();
             PreparedStatement st = conn.prepareStatement(sql)) {
            setSqlInfo(conn, sql);
            st.setString(1, user.getName());
            st.setString(2, user.getDomain());
            return st.executeUpdate();
        } catch (SQLException se) {
            String err = String.format("DB '%s' error '%s', sql: %s", "radius", se.getMessage(), sql);
            Log.db.error(err, se);
            throw new DBException("radius", se, err);
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    /**
     * Moves radusergroup rows from oldObj's name and domain to newObj's, using column names taken
     * from oldObj. Rows that do not match are left alone and the affected-row count is discarded.
     * The caller owns the connection.
     */
    public <T extends RadiusNameElement> void editRadUserGroup(Connection connection, T oldObj, T newObj) throws CyberixException {
        // Column names are formatted into the SQL text and values are bound as parameters. The
        // setString calls below must follow this order: SET name, SET domain, WHERE name, WHERE
        // domain.
        String sqlUpdate = String.format("UPDATE radusergroup" +
                " SET %s=?,%s=REVERSE(?)" +
                " WHERE %s=? AND %s=REVERSE(?)",
                oldObj.getDBField(), oldObj.getUserGroupDomainField(),
                oldObj.getDBField(), oldObj.getUserGroupDomainField());

        try (PreparedStatement stat = connection.prepareStatement(sqlUpdate)) {
            stat.setString(1, newObj.getName());
            stat.setString(2, newObj.getDomain());
            stat.setString(3, oldObj.getName());
            stat.setString(4, oldObj.getDomain());
            stat.executeUpdate();
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj("error. sql = ", sqlUpdate), se);
            throw new DBException("radius", se, "Failed to update table radusergroup");
        } catch (Exception e) {
            Log.db.error("System error while group deletion", e);
            throw new SystemErrorException(e, "System error while group deletion: ", e.getMessage());
        }
    }

    /**
     * Returns false without touching the database when containsName yields null. Otherwise it
     * replaces the deactivation attributes in radcheck, updates radstat in one transaction and
     * returns true.
     */
    public boolean deactivateRadiusUser(RadiusNameElement obj, boolean deactivate, Instant deactivationStopTime, Locale locale) throws CyberixException {
        String name = obj.getName();
        String domain = obj.getDomain();
        Log.db.debug("Deactivate USER: Start. user = %s[%s], deactivate: %b", name, domain, deactivate);
        if (containsName(name, domain, obj) == null) return false;
        // Both deactivation attributes are deleted first, so at most one remains after the insert.
        // Attribute names are literals in the SQL; only name and domain are bound.
        String sql = String.format("DELETE FROM %s WHERE %s = ? AND %s = REVERSE(?) AND %s in ('%s', '%s')",
                "radcheck",
                obj.getDBField(), "domain",
                RadiusField.attribute, "Cyberix-User-Deactivated", "Cyberix-User-Deactivation-Expires");
        String sql2 = String.format("INSERT INTO %s (%s,%s,%s,%s,%s) VALUES (?,REVERSE(?),?,?,?)",
                "radcheck", obj.getDBField(), "domain", RadiusField.attribute, RadiusField.op, RadiusField.value);
        // Resources close in reverse order: the two statements first, then autoRollback, then
        // autoCommit, then the connection.
        try (Connection conn = radiusPool.getConnection();
             AutoSetAutoCommit autoCommit = new AutoSetAutoCommit(conn);
             AutoRollback autoRollback = new AutoRollback(conn);
             PreparedStatement deleteStat = conn.prepareStatement(sql);
             PreparedStatement insertStat = conn.prepareStatement(sql2)) {
            // Auto-commit is turned off so the delete, the optional insert and the radstat update
            // all commit together at autoRollback.commit().
            autoCommit.setAutoCommit(false);
            deleteStat.setString(1, name);
            deleteStat.setString(2, domain);
            deleteStat.executeUpdate();

            insertStat.setString(1, name);
            insertStat.setString(2, domain);
            // There are three outcomes. deactivate=true inserts the deactivated flag with OP3.
            // deactivate=false with a stop time inserts the expiry as epoch seconds with OP6.
            // deactivate=false with a null stop time inserts nothing, so the user ends with
            // neither attribute.
            if (deactivate) {
                insertStat.setString(3, "Cyberix-User-Deactivated");
                insertStat.setString(4, RadiusOper.OP3.getOp());
                insertStat.setString(5, "true");
                insertStat.executeUpdate();
            }
            else if (deactivationStopTime != null) {
                insertStat.setString(3, "Cyberix-User-Deactivation-Expires");
                insertStat.setString(4, RadiusOper.OP6.getOp());
                // For example, an Instant 3600 seconds after the epoch is stored as the text
                // "3600".
                insertStat.setString(5, Long.toString(deactivationStopTime.getEpochSecond()));
                insertStat.executeUpdate();
            }
            // radstat is updated on the same connection, inside the same transaction and before
            // the commit.
            deactivateRadstatUser(name, domain, deactivate, deactivationStopTime, conn);
            autoRollback.commit();
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("SQL error.", se);
            throw new DBException("radius", se, "SQL error while '", "radcheck", "' table editing: ", se.getMessage());
        } catch (final Exception e) {
            Log.db.error(Convert.concatObj("error. sql = "), e);
            throw new SystemErrorException(e, "System error while attributes table writing: ", e.getMessage());
        }
        // Reached only after the commit has succeeded.
        return true;
    }

    /**
     * SetUserCount.
     * @param groups - group
     * @param role - role
     * @throws CyberixException CyberixException
     */
    public void setUserCount(List<RadiusGroup> groups, UserDetails role) throws CyberixException {
        // Counts distinct user-and-domain pairs per group name, so the same username in two
        // domains counts twice, while a user listed twice in one domain counts once. Example: rows
        // (bob, x), (bob, x), (bob, y) for group g give 2.
        String sql = String.format("SELECT count(distinct %s, %s) FROM %s WHERE %s = ?"
            , "username"
            , "userdomain"
            , "radusergroup"
            , "groupname");
        // One connection serves all groups; a statement is prepared per group because the SQL text
        // is rebuilt with the domain clause on each pass.
        try (Connection conn = radiusPool.getConnection()) {
            for (RadiusGroup obj : groups) {
                // The clause depends only on role, not on the group, so every iteration gets the
                // same text; an empty clause means no domain restriction and nothing is appended.
                String domainClause = DomainUtils.getReverseDomainClause(null, "userdomain"
                    , role);
                try (PreparedStatement stat = conn.prepareStatement(sql + (domainClause.isEmpty()?"":
                    Convert.concatObj(" AND ", domainClause)))) {

                    stat.setString(1, obj.getName());

                    try (ResultSet resultSet = stat.executeQuery()) {
                        // A group with no matching rows gets 0, since COUNT without grouping
                        // returns one row even when nothing matches; groups are updated in place
                        // and nothing is returned.
                        if (resultSet.next()) {
                            obj.setUserCount(resultSet.getInt(1));
                        }
                    }
                }
            }
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj("sql error '", sql, "'"), se);
            throw new DBException("radius", se, "SQL error: ", se.getMessage());
        } catch (CyberixException ee) {
            // Rethrown as is so the generic handler below does not wrap an error that is already
            // mapped.
            throw ee;
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = "), e);
            throw new SystemErrorException(e, new Object[]{"System error while group selection: ", e.getMessage()});
        }
    }

    /**
     * Single-item deletion in its own transaction. try-with-resources closes autoRollback first,
     * then autoCommit, then the connection, so transaction handling finishes before the connection
     * goes back to the pool.
     */
    public long deleteName(RadiusNameElement userItem, boolean deleteRadstat) throws CyberixException {
        try (Connection connection = radiusPool.getConnection();
             AutoSetAutoCommit autoCommit = new AutoSetAutoCommit(connection);
             AutoRollback autoRollback = new AutoRollback(connection)) {
            // Must come before the deletes; with autocommit on, each DELETE would be final on its
            // own and the later commit could not group them.
            autoCommit.setAutoCommit(false);
            long result = deleteName(userItem, connection, deleteRadstat);
            // Reached only when every delete has returned; any exception skips the commit.
            autoRollback.commit();
            // The count covers attribute rows only, not membership or radstat rows.
            return result;
        } catch (SQLException e) {
            Log.db.error("DB error", e);
            throw new DBException("radius", e, "Failed to remove name element");
        } catch (CyberixException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.l.error("System error while deleting name element", ex);
            throw new SystemErrorException(ex, new Object[]{"System error while deleting name element"});
        }
    }

    /**
     * Same transaction setup as the single-item form, but all elements share one commit, so one
     * failing element leaves none of them committed. Per-element counts are discarded. An empty
     * collection still opens a connection and commits an empty transaction.
     */
    public void deleteNames(Collection<RadiusNameElement> userItems
            , boolean deleteRadstat) throws CyberixException {
        try (Connection connection = radiusPool.getConnection();
             AutoSetAutoCommit autoCommit = new AutoSetAutoCommit(connection);
             AutoRollback autoRollback = new AutoRollback(connection)) {
            autoCommit.setAutoCommit(false);
            for (RadiusNameElement userItem : userItems) {
                // Each element runs its own membership, optional radstat and attribute deletes, in
                // the same order as deleteName.
                deleteName(userItem, connection, deleteRadstat);
            }
            autoRollback.commit();
        } catch (SQLException e) {
            Log.db.error("DB error", e);
            throw new DBException("radius", e, "Failed to remove name element");
        } catch (CyberixException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.l.error("System error while deleting name element", ex);
            throw new SystemErrorException(ex, new Object[]{"System error while deleting name element"});
        }
    }


    /**
     * удаление пользователя.
     * @param items items
     * @return число удаленных элементов
     * @throws CyberixException - CyberixException
     * @throws SystemErrorException - SystemErrorException
     */
    public long deleteNames(List<? extends RadiusNameElement> items) throws CyberixException {
        // Batch variant that deletes radstat records for every element without checking
        // hasRadstat. It orders the steps membership, attributes, radstat, instead of deleteName's
        // membership, radstat, attributes.
        try (Connection connection = radiusPool.getConnection();
             AutoSetAutoCommit autoCommit = new AutoSetAutoCommit(connection);
             AutoRollback autoRollback = new AutoRollback(connection)) {
            autoCommit.setAutoCommit(false);

            deleteUserGroup(items, connection);

            // Only the attribute row count is returned; membership and radstat deletions are not
            // counted.
            long result = deleteAttributeItems(items, connection);
            deleteRadstatUser(items, connection);
            autoRollback.commit();
            return result;
        } catch (SQLException e) {
            Log.db.error("DB error", e);
            throw new DBException("radius", e, "Failed to remove name element");
        } catch (CyberixException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.l.error("System error while deleting name element", ex);
            throw new SystemErrorException(ex, new Object[]{"System error while deleting name element"});
        }
    }

    /**
     * удаление пользователя.
     *
     *
     * @param userItem userItem
     * @param conn conn
     * @param deleteRadstat whether radstat records are deleted too
     * @return number of deleted attribute rows
     * @throws CyberixException exception
     */
    public long deleteName(RadiusNameElement userItem, Connection conn, boolean deleteRadstat) throws CyberixException {
        // Wraps the element so the list-based helpers can be reused; the caller owns conn and its
        // transaction, and nothing is committed or closed here.
        List<RadiusNameElement> names = Collections.singletonList(userItem);
        deleteUserGroup(names, conn);
        // Radstat rows are removed only when the caller asks for it and the element reports having
        // them; otherwise they stay.
        if (deleteRadstat && userItem.hasRadstat()) {
            deleteRadstatUser(names, conn);
        }
        return deleteAttributeItems(names, conn);
    }

    /** Deletes users and all of associated items by domain.
     *
     * @param domain - (String) domain name.
     * @throws CyberixException CyberixException
     */
    public void deleteUserByDomain(String domain) throws CyberixException {
        // Removes the memberships, users and radstat data of a domain in one transaction,
        // committed only after all three steps return.
        try (Connection connection = radiusPool.getConnection();
             AutoSetAutoCommit autoCommit = new AutoSetAutoCommit(connection);
             AutoRollback autoRollback = new AutoRollback(connection)) {
            autoCommit.setAutoCommit(false);

            deleteUserGroupByUserDomain(domain, connection);
            deleteUsersByDomain(domain, connection);
            deleteRadstatByDomain(domain, connection);

            autoRollback.commit();
        } catch (CyberixException e) {
            throw e;
        } catch (SQLException e) {
            Log.db.error("SQL error.", e);
            throw new DBException("radius", e, "SQL error setting autocommit: ",e.getMessage());
        } catch (Exception exc) {
            Log.l.error("System error while delete users", exc);
            throw new SystemErrorException(exc, new Object[]{"System error while delete users"}
            );
        }
    }

    /** DeleteUserGroupByUserDomain.
     * @param userdomain - userdomain
     * @param conn - conn
     * @throws CyberixException CyberixException
     */
    public void deleteUserGroupByUserDomain(String userdomain, Connection conn) throws CyberixException {
        // Matches the domain itself and every subdomain. Parameters are reversed in SQL, so for
        // domain corp the LIKE pattern %.corp becomes proc.%, which matches a stored reversed
        // subdomain such as proc.a (a.corp) but not xcorp, stored as procx.
        String sqlDelete = String.format("DELETE FROM %s " +
                        " WHERE %s = REVERSE(?) OR %s LIKE REVERSE(?) "
                , "radusergroup"
                , "userdomain"
                , "userdomain");

        try (PreparedStatement stat = conn.prepareStatement(sqlDelete)) {
            stat.setString(1, CommonUtils.escapeLike(userdomain));
            // The wildcard is prepended before reversal so that it ends up at the end of the
            // reversed pattern.
            stat.setString(2, "%." + CommonUtils.escapeLike(userdomain));
            stat.executeUpdate();
        } catch (SQLException se) {
            Log.db.error("SQL error.", se);
            throw new DBException("radius", se, "SQL error while usergroup deletion: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sqlDelete), e);
            throw new SystemErrorException(e, new Object[]{"System error while usergroup deletion: ", e.getMessage()});
        }

    }

    /** getUsersByGroup.
     * @param group - group
     * @param conn - connection
     * @throws CyberixException - CyberixException
     * @return List of RadiusUser
     */
    public List<RadiusUser> getUsersByGroup(RadiusGroup group, Connection conn) throws CyberixException  {
        // Returns the members of the group in the group's own domain. The domain parameter is
        // reversed in SQL and the returned userdomain is reversed back, so RadiusUser receives the
        // domain in normal order. No members gives an empty list, and conn stays open for the
        // caller.
        List<RadiusUser> result = new ArrayList<>();
        String sqlSelect = String.format("SELECT %s, REVERSE(%s) FROM %s " +
                " WHERE %s = ? AND %s = REVERSE(?) ", "username", "userdomain", "radusergroup",
            "groupname", "groupdomain");
        try (PreparedStatement stat = conn.prepareStatement(sqlSelect)) {
            stat.setString(1, group.getName());
            stat.setString(2, group.getDomain());
            try (ResultSet resultSet = stat.executeQuery()) {
                while (resultSet.next()) {
                    result.add(new RadiusUser(resultSet.getString(1), resultSet.getString(2)));
                }
            }
        } catch (SQLException se) {
                Log.db.error("SQL error.", se);
                throw new DBException("radius", se, "SQL error while usergroup reading: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sqlSelect), e);
	        throw new SystemErrorException(e, new Object[]{"System error while usergroup reading: ", e.getMessage()});
        }
        return result;
    }

    /**
     * deleteAttributeItems.
     * @param items items
     * @param conn conn
     * @return long executeUpdate
     * @throws CyberixException ex
     */
    public long deleteAttributeItems(List<? extends RadiusNameElement> items, Connection conn) throws CyberixException {
        // Removes attribute rows for users from radcheck, radreply and radcommon, and for groups
        // from radgroupcheck and radgroupreply, all matched by name and reversed domain. count
        // sums the affected rows across tables; for example, a user with 3 radcheck, 2 radreply
        // and 1 radcommon row yields 6.
        long count = 0L;
        List<RadiusNameElement> itemsRadiusUser = new ArrayList<>();
        List<RadiusNameElement> itemsRadiusGroup = new ArrayList<>();
        // Split by runtime type; elements that are neither RadiusUser nor RadiusGroup are skipped
        // without notice.
        for (RadiusNameElement elem : items) {
            if (elem instanceof RadiusUser) {
                itemsRadiusUser.add(elem);
            } else if (elem instanceof RadiusGroup) {
                itemsRadiusGroup.add(elem);
            }
        }
        // Logs the full input list, including elements that the split above skips.
        Log.db.debug("Start with items = %s", Arrays.toString(items.toArray()));
        try {
            {
                String sqlDelete = String.format("DELETE FROM %s WHERE %s = ? AND domain = REVERSE(?)"
                        , "radcheck", "username");
                // Each table's statement is prepared once and rebound for every item; with an
                // empty list it is never executed.
                try (PreparedStatement stat = conn.prepareStatement(sqlDelete)) {
                    for (RadiusNameElement item : itemsRadiusUser) {
                        stat.setString(1, item.getName());
                        stat.setString(2, item.getDomain());
                        count += stat.executeUpdate();
                    }
                }
            }

            {
                String sqlDelete = String.format("DELETE FROM %s WHERE %s = ? AND domain = REVERSE(?)"
                        , "radgroupcheck", "groupname");
                try (PreparedStatement stat = conn.prepareStatement(sqlDelete)) {
                    for (RadiusNameElement item : itemsRadiusGroup) {
                        stat.setString(1, item.getName());
                        stat.setString(2, item.getDomain());
                        count += stat.executeUpdate();
                    }
                }
            }

            {
                String sqlDelete = String.format("DELETE FROM %s WHERE %s = ? AND domain = REVERSE(?)"
                        , "radreply", "username");
                try (PreparedStatement stat = conn.prepareStatement(sqlDelete)) {
                    for (RadiusNameElement item : itemsRadiusUser) {
                        stat.setString(1, item.getName());
                        stat.setString(2, item.getDomain());
                        count += stat.executeUpdate();
                    }
                }
            }

            {
                String sqlDelete = String.format("DELETE FROM %s WHERE %s = ? AND domain = REVERSE(?)"
                        , "radgroupreply", "groupname");
                try (PreparedStatement stat = conn.prepareStatement(sqlDelete)) {
                    for (RadiusNameElement item : itemsRadiusGroup) {
                        stat.setString(1, item.getName());
                        stat.setString(2, item.getDomain());
                        count += stat.executeUpdate();
                    }
                }
            }

            {
                String sqlDelete = String.format("DELETE FROM %s WHERE %s = ? AND domain = REVERSE(?)"
                        , "radcommon", "username");
                try (PreparedStatement stat = conn.prepareStatement(sqlDelete)) {
                    for (RadiusNameElement item : itemsRadiusUser) {
                        stat.setString(1, item.getName());
                        stat.setString(2, item.getDomain());
                        count += stat.executeUpdate();
                    }
                }
            }

            // Returned only after all five tables are processed; a failure in any table throws,
            // and rows already deleted stay pending in the caller's transaction.
            return count;

        } catch (SQLException se) {
            Log.db.error("SQL error.", se);
            throw new DBException("radius", se, "SQL error while attributes table editing: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = "), e);
            throw new SystemErrorException(e,
                    new Object[]{"System error while attributes table editing: ", e.getMessage()});
        }
    }

    /**
     * deleteUserGroup.
     * @param items items
     * @param conn conn
     * @throws CyberixException ex
     */
    public void deleteUserGroup(List<? extends RadiusNameElement> items, Connection conn)
            throws CyberixException {

        // Declared outside the try so the generic handler can log whichever statement was built
        // last; it is still null if a failure comes before the first format.
        String sqlDelete = null;

        List<RadiusNameElement> itemsRadiusUser = new ArrayList<>();
        List<RadiusNameElement> itemsRadiusGroup = new ArrayList<>();
        for (RadiusNameElement elem : items) {
            if (elem instanceof RadiusUser) {
                itemsRadiusUser.add(elem);
            } else if (elem instanceof RadiusGroup) {
                itemsRadiusGroup.add(elem);
            }
        }

        try {
            // A user's memberships are removed only for that user in its reversed domain.
            sqlDelete = String.format("DELETE FROM %s WHERE %s = ? AND %s = REVERSE(?) "
                    , "radusergroup"
                    , "username"
                    , "userdomain");

            try (PreparedStatement stat = conn.prepareStatement(sqlDelete)) {
                for (RadiusNameElement item : itemsRadiusUser) {
                    stat.setString(1, item.getName());
                    stat.setString(2, item.getDomain());
                    stat.executeUpdate();
                }
            }

            // Deleting by group name and domain removes every membership of the group, whichever
            // users belong to it.
            sqlDelete = String.format("DELETE FROM %s WHERE %s = ? AND %s = REVERSE(?) "
                    , "radusergroup"
                    , "groupname"
                    , "groupdomain");

            try (PreparedStatement stat = conn.prepareStatement(sqlDelete)) {
                for (RadiusNameElement item : itemsRadiusGroup) {
                    stat.setString(1, item.getName());
                    stat.setString(2, item.getDomain());
                    stat.executeUpdate();
                }
            }
        } catch (SQLException se) {
            Log.db.error("SQL error.", se);
            throw new DBException("radius", se, "SQL error while usergroup deletion: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sqlDelete), e);
            throw new SystemErrorException(e, new Object[]{"System error while usergroup deletion: ", e.getMessage()});
        }
    }
	
	@Override
	public List<RadiusUser> deleteUserByGroup(RadiusGroup rg, UserDetails role) throws CyberixException {
		// Stays null only if an exception is thrown, so a normal return always carries the list
		// that was actually deleted.
		List<RadiusUser> users = null;//список пользователей, попавших удалению		
		
		try(Connection conn = radiusPool.getConnection();
			AutoSetAutoCommit commit = new AutoSetAutoCommit(conn);
			AutoRollback rollback = new AutoRollback(conn)){	
			
			// Autocommit is turned off so the three delete steps below take effect together, and
			// only when rollback.commit() is reached.
			commit.setAutoCommit(false);
			
			users = getUsersByGroup(rg, conn);//Получим список удаляемых пользователей
			
			Iterator<RadiusUser> it = users.iterator(); 
			// Users whose domain is not a subdomain of the caller's role are dropped here. They
			// keep their group links and attributes, and they are left out of the returned list.
			while (it.hasNext()) {
				if(!DomainUtils.containsSubDomain(it.next().getDomain(), role)) {
					it.remove();
				}
			}			
			
			// Attribute rows go first, then the user-group links, then the radstat rows, all on
			// the same transaction connection.
			deleteAttributeItems(users, conn);
						
			deleteUserGroup(users, conn);
						
			deleteRadstatUser(users, conn);
			
			rollback.commit();		
		
		}catch (CyberixException ee){
			// Rethrown unchanged so the generic Exception handler below does not wrap an
			// CyberixException that was already built.
			throw ee;
		}catch (SQLException e) {
			Log.db.error("SQL error.", e);
			throw new DBException("radius", e, "SQL error setting autocommit: ", e.getMessage());
		}catch (Exception e) {
			Log.l.error(e);
			throw new SystemErrorException(e, "System error while delete all users by group");
		}		
		
		return users;
		
	}

	@Override
	public void addUserGroup(RadiusUser user, RadiusGroup grp, int priority, Connection conn) throws CyberixException{
		final String sql = String.format("INSERT INTO %s (%s,%s,%s,%s,%s) VALUES (?,REVERSE(?),?,REVERSE(?),?)",
				"radusergroup",
				"username",
				"userdomain",
				"groupname",
				"groupdomain",
				"priority");
		try(PreparedStatement pst = conn.prepareStatement(sql);){
			setParamsToStatement(pst, user.getName(), user.getDomain(), grp.getName(), grp.getDomain(), priority);
			pst.executeUpdate();
		}catch(SQLException sqle){
			Log.db.error("Failed to write table 'radusergroup'", sqle);
			throw new DBException("radius", sqle, "Failed to write table 'radusergroup': ", sql);
		}catch(Exception e){
			Log.db.error("System error", e);
			throw new SystemErrorException(e, "System error while 'radusergroup' table writing");
		}
	}	
	
	/**
	 * Sets tariff_name to an empty string on radstat rows whose user is linked to a group in the
	 * domain or one of its subdomains, and returns the number of rows updated. The WHERE test on
	 * b's columns discards rows without a join match, so users with no group link are left alone.
	 */
	private int clearRadstatTariffByUserGroupsByDomain(String domain) throws CyberixException{
		final String sql = String.format("UPDATE %s a LEFT JOIN %s b ON a.%s = b.%s AND a.%s = b.%s SET a.%s=\"\" where b.%s = REVERSE(?) OR b.%s LIKE REVERSE(?)",
				"radstat",
				"radusergroup",
				Radusergroup.username,
				Radusergroup.username,
				Radusergroup.userdomain,
				Radusergroup.userdomain,
				Radstat.tariff_name,
				Radusergroup.groupdomain,
				Radusergroup.groupdomain);
		try(Connection conn = radiusPool.getConnection();
			PreparedStatement pst = conn.prepareStatement(sql);){
			pst.setString(1, CommonUtils.escapeLike(domain));
			// For domain "a.b" the pattern "%.a.b" is reversed to "b.a.%", which matches a stored
			// "b.a.x", that is, the subdomain "x.a.b".
			pst.setString(2, "%." + CommonUtils.escapeLike(domain));
			return pst.executeUpdate();
		}catch(SQLException se){
			Log.db.error("SQL error.", se);
			throw new DBException("radius", se, "SQL error while attributes table editing: ", se.getMessage());
		}catch(Exception e){
			Log.db.error(Convert.concatObj("error. sql = "), e);
			throw new SystemErrorException(e, "System error while attributes table editing: ", e.getMessage());
		}
	}
	
	
	/**
	 * Deletes group check attributes, group reply attributes and user-group links for a group
	 * domain and its subdomains in one committed transaction, and returns the combined count of
	 * deleted rows.
	 */
	private long deleteUserGroupsByDomain(String domain) throws CyberixException{				
		// The two %s slots are filled with the same domain column name, once for the exact match
		// and once for the subdomain LIKE.
		final String sqlDelete = "DELETE FROM %s WHERE %s = REVERSE(?) OR %s LIKE REVERSE(?) ";
		
		try(Connection conn = radiusPool.getConnection();
				AutoSetAutoCommit commit = new AutoSetAutoCommit(conn);
				AutoRollback rollback = new AutoRollback(conn)){	
					commit.setAutoCommit(false);			
				
				long result = 0;
				try(PreparedStatement stmt = conn.prepareStatement(String.format(sqlDelete,
						"radgroupcheck",
						"domain",
						"domain"));){
					
					stmt.setString(1, domain);
					stmt.setString(2, "%." + CommonUtils.escapeLike(domain));
					result += stmt.executeUpdate();
					
				}
				
				try(PreparedStatement stmt = conn.prepareStatement(String.format(sqlDelete,							
						"radgroupreply",
						"domain",
						"domain"));){
					
					stmt.setString(1, domain);
					stmt.setString(2, "%." + CommonUtils.escapeLike(domain));
					result += stmt.executeUpdate();
					
				}
				
				try(PreparedStatement stmt = conn.prepareStatement(String.format(sqlDelete,							
						"radusergroup",
						Radusergroup.groupdomain,
						Radusergroup.groupdomain));){
					
					stmt.setString(1, domain);
					stmt.setString(2, "%." + CommonUtils.escapeLike(domain));
					result += stmt.executeUpdate();
					
				}				
			
		
			// The three deletes are committed only after all of them succeed.
			rollback.commit();	
			
			return result;
			
		}catch(SQLException se){
			Log.db.error("SQL error.", se);
			throw new DBException("radius", se, "SQL error while attributes table editing: ", se.getMessage());
		}catch(Exception e){
			Log.db.error(Convert.concatObj("error. sql = "), e);
			throw new SystemErrorException(e, "System error while attributes table editing: ", e.getMessage());
		}
		
	}
	
	
	/**
	 * Deletes check, reply and common attribute rows for the domain and its subdomains and returns
	 * the total row count. It uses the caller's connection and does not commit, so it can be part
	 * of a larger transaction.
	 */
	private long deleteUsersByDomain(String domain, Connection conn) throws CyberixException{				
		final String sqlDelete = "DELETE FROM %s WHERE domain = REVERSE(?) OR domain LIKE REVERSE(?) ";
		
		try{				
							
			long result = 0;
			
			try(PreparedStatement stmt = conn.prepareStatement(String.format(sqlDelete,
					"radcheck"));){
				
				stmt.setString(1, domain);
				stmt.setString(2, "%." + CommonUtils.escapeLike(domain));
				result += stmt.executeUpdate();
				
			}
			
			try(PreparedStatement stmt = conn.prepareStatement(String.format(sqlDelete,							
					"radreply"));){
				
				stmt.setString(1, domain);
				stmt.setString(2, "%." + CommonUtils.escapeLike(domain));
				result += stmt.executeUpdate();
				
			}
			
			try(PreparedStatement stmt = conn.prepareStatement(String.format(sqlDelete,							
					"radcommon"));){
				
				stmt.setString(1, domain);
				stmt.setString(2, "%." + CommonUtils.escapeLike(domain));
				result += stmt.executeUpdate();
				
			}
				
			
			return result;
			
		}catch(SQLException se){
			Log.db.error("SQL error.", se);
			throw new DBException("radius", se, "SQL error while attributes table editing: ", se.getMessage());
		}catch(Exception e){
			Log.db.error(Convert.concatObj("error. sql = "), e);
			throw new SystemErrorException(e, "System error while attributes table editing: ", e.getMessage());
		}
		
	}	
	
	
	@Override
	public StringPair containsName(String name, String domain, RadiusNameElement obj) throws CyberixException {
		// The remaining %s is the table name, filled in later so the same text serves both the
		// check table and the reply table. The domain is compared exactly, so subdomains do not
		// match.
		final String sql = Convert.concatObj("SELECT ", obj.getDBField(), ", REVERSE(", "domain", ") FROM %s WHERE ", obj.getDBField(), " = ? AND ",  "domain" ," = REVERSE(?) LIMIT 1");
				

		try (Connection conn = radiusPool.getConnection()) {
			StringPair pair = null;
			try( PreparedStatement pst = conn.prepareStatement(String.format(sql, obj.getCheckTable())); 
					){
				pst.setString(1, name);
				pst.setString(2, domain);
				try( ResultSet rst = pst.executeQuery();){
					if (rst.next()) {
						// The domain column is reversed again on output, so the pair carries the
						// name and the domain in normal reading order.
						pair = new StringPair(rst.getString(1), rst.getString(2));
					}
				}
							
			}
			
			// not found in the check table: look in the reply table
			if (pair == null){
				
				try( PreparedStatement pst = conn.prepareStatement(String.format(sql, obj.getReplyTable())); ){
					pst.setString(1, name);
					pst.setString(2, domain);
					try( ResultSet rst = pst.executeQuery(); ){
						if (rst.next()) {
							pair = new StringPair(rst.getString(1), rst.getString(2));
						}
					}
								
				}					
				
			}
			// Null means the name was found in neither table for that exact domain.
			return pair;
		} catch (CyberixException ee) {
			throw ee;
		} catch (SQLException se) {
			Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
			throw new DBException("radius", se, "SQL error while user table reading: ", se.getMessage());
		} catch (Exception e) {
			Log.db.error(Convert.concatObj("error. sql = ", sql), e);
			throw new SystemErrorException(e, "System error while user table reading: ", e.getMessage());
		}

	}

    /**
     * Adds attribute rows from tableName to each element of list, keeping only rows whose
     * attribute name is in attrNames, or every row when attrNames is null or empty.
     */
    public <T extends RadiusNameElement> void fillAttributes(Connection conn, String tableName,
                                                             List<T> list, String ...attrNames) throws CyberixException {
        // An empty list returns before any SQL is built, because the key column is taken from the
        // first element.
        if (list.isEmpty()) {
            return;
        }
        // The key column comes from the first element's getDBField, so every element in list must
        // map to the same column. The domain parameter is reversed to match the stored form.
        String sql = String.format("SELECT %s,%s,%s FROM %s WHERE %s = ? AND %s = REVERSE(?)",
                RadiusField.attribute.name(),
                RadiusField.op.name(),
                RadiusField.value.name(),
                tableName,
                list.iterator().next().getDBField(),
                "domain"
        );

        // One prepared statement is reused for every element, so the statement is compiled once
        // and only its parameters change per element.
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            Log.db.debug(sql);
            for (T ae: list) {
                // Rebinding the name and domain replaces the previous element's values before the
                // query runs again.
                setParamsToStatement(statement, ae.getName(), ae.getDomain());
                Log.db.debug("params: '%s' '%s'", ae.getName(), ae.getDomain());
                try (ResultSet rs = statement.executeQuery()) {
                    // The label lets the inner search over attrNames skip straight to the next
                    // row.
                    loop: while (rs.next()) {
                        //check if we need to read the attribute
                        String attrName = rs.getString(1);
                        // Names are matched case-insensitively, so a filter of "x-a" keeps a row
                        // whose attribute column holds "X-A".
                        if (attrNames != null && attrNames.length > 0) {
                            boolean founded = false;
                            for (String f: attrNames) {
                                if (f.equalsIgnoreCase(attrName)) {
                                    founded = true;
                                    break;
                                }
                            }
                            if (!founded) {
                                continue loop;
                            }
                        }
                        //add attribute
                        RadiusAttr attr = RadiusAttr.parseRadiusAttr(attrName, false);
                        // Columns 2 and 3 are the operator and value of the attribute chosen by
                        // the SELECT above.
                        ae.addAttr(new RadiusAttrObj(
                                attr,
                                rs.getString(2),
                                rs.getString(3)
                        ));
                    }
                }
            }
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
            // The caller gets the table name and the driver's message, while the full SQL goes
            // only to the log.
            throw new DBException("radius", se, "SQL error while '", tableName, "' table reading: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(e,
                    new Object[]{"System error while '", tableName, "' table reading: ", e.getMessage()});
        }
    }

    /**
     * Opens a pooled connection, delegates to the connection-taking overload, and closes the
     * connection when done.
     */
    public void fillUsergroup(List<RadiusUser> list) throws CyberixException {
        try (Connection conn = radiusPool.getConnection()) {
            fillUsergroup(conn, list);
        } catch (CyberixException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.db.error("Unknown system error", ex);
            throw new SystemErrorException(ex, new Object[]{"Unknown system error"});
        }
    }

    /**
     * Adds a group link to each user from the radusergroup rows whose key and domain columns match
     * that user's name and domain.
     */
    public void fillUsergroup(Connection conn, List<RadiusUser> list) throws CyberixException {
        Iterator<RadiusUser> it = list.iterator();
        if (!it.hasNext()) {
            return;
        }
        // The first user is read only to pick the key column and the domain column, so all users
        // in the list must map to the same columns.
        RadiusUser ee = it.next();
        // The group domain is reversed back to its readable form in column 4; the username and
        // user domain in columns 1 and 2 are selected but not read.
        String sql = String.format("SELECT %s,REVERSE(%s),%s,REVERSE(%s),%s FROM %s WHERE %s=? AND %s=REVERSE(?)",
                Radusergroup.username,
                Radusergroup.userdomain,
                Radusergroup.groupname,
                Radusergroup.groupdomain,
                Radusergroup.priority,
                "radusergroup",
                ee.getDBField(),
                ee.getUserGroupDomainField()
        );
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            Log.db.debug(sql);
            for (RadiusUser item: list) {
                //set params
                setParamsToStatement(statement, item.getName(), item.getDomain());
                Log.db.debug("params: '%s' '%s'", item.getName(), item.getDomain());
                //read users
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        // Each link carries the row's group name, readable group domain and
                        // numeric priority.
                        item.addUserGroupLink(rs.getString(3),
                                rs.getString(4),
                                rs.getInt(5));

                    }
                }
            }
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
            throw new DBException("radius", se, "SQL error while '", "radusergroup", "' table reading: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(e,
                    new Object[]{"System error while '", "radusergroup", "' table reading: ", e.getMessage()});
        }
    }

    /**
     * Uses the pooled connection and leaves the query building to the connection-taking overload.
     */
    public List<RadiusUser> getRadiusUsers(RadiusUser user,
                                           RadiusGroup group,
                                           UserDetails usr,
                                           OrderLimitCause orderLimit,
                                           boolean checkDomainExist) throws CyberixException {
        try (Connection conn = radiusPool.getConnection()) {
            return getRadiusUsers(conn, user, group, usr, orderLimit, checkDomainExist);
        } catch (CyberixException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.db.error("Unknown system error", ex);
            throw new SystemErrorException(ex, new Object[]{"Unknown system error"});
        }
    }

    /**
     * Lists users from radcheck, each with at most one group link per result row. Parameters are
     * collected in the same order as their placeholders appear in the WHERE text, because
     * setParamsToStatement binds them by position.
     */
    public List<RadiusUser> getRadiusUsers(Connection conn,
                                           RadiusUser user, RadiusGroup group,
                                           UserDetails usr,
                                           OrderLimitCause orderLimit,
                                           boolean checkDomainExist) throws CyberixException {
        Log.db.debug("Start. user = %s; group = %s; role = %s; cause = %s;", user, group, usr, orderLimit);
        StringBuilder select = new StringBuilder();
        // The LEFT JOIN keeps users who have no group, and DISTINCT collapses duplicate rows that
        // come from having several radcheck rows per user.
        select.append("SELECT DISTINCT a.username,REVERSE(a.domain),g.groupname,REVERSE(g.groupdomain)")
                .append(" FROM radcheck a LEFT JOIN radusergroup g ON (a.username=g.username AND a.domain=g.userdomain)");
        StringBuilder where = new StringBuilder();
        List<Object> params = new ArrayList<>();
        if (user != null && user.getName() != null && !user.getName().isEmpty()) {
            where.append(" a.username LIKE ? ");
            // The user name is escaped before it is used as a LIKE pattern, so its own wildcard
            // characters match literally.
            params.add(CommonUtils.escapeLikeAndSql(user.getName()));
        }
        if (where.length() > 0) {
            where.append("AND");
        }
        //add domen
        if (user != null && user.getDomain() != null && !user.getDomain().isEmpty()) {
            // When a domain is given it is first checked against the caller's details, and the
            // nested-domain clause then goes into the WHERE text.
            DomainUtils.checkDomainWithDotR(user.getDomain(), usr, false, checkDomainExist);
            where.append(DomainUtils.getNestedDomainClause(user.getDomain(), null));
        } else {
            // Without a domain filter, the caller's domain restriction goes into the WHERE text.
            where.append(DomainUtils.getReverseDomainClause("a", "domain", usr));
        }
        //add group
        if (group != null && group.getName() != null && !group.getName().isEmpty()) {
            where.append(" AND g.groupname LIKE ? ");
            params.add(CommonUtils.escapeLikeAndSql(group.getName()));
        }
        if (group != null && group.getDomain() != null && !group.getDomain().isEmpty()) {
            where.append(" AND g.groupdomain=REVERSE(?) ");
            params.add(group.getDomain());
        }
        //add where
        select.append(" WHERE ").append(where);
        //add sorting and limits
        if (orderLimit != null) {
            // The order and limit text is appended after WHERE, so it must begin with its own SQL
            // keywords.
            select.append(orderLimit.getSqlOrderLimit());
        }
        //print all
        Log.db.debug(select);
        Log.db.debug(Arrays.toString(params.toArray()));
        List<RadiusUser> res = new ArrayList<>();
        try (PreparedStatement statement = conn.prepareStatement(select.toString())) {
            setParamsToStatement(statement, params.toArray());
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    // Column 2 is already the readable domain because the SELECT applies REVERSE
                    // to it.
                    RadiusUser el = new RadiusUser(rs.getString(1), rs.getString(2));
                    String groupname = rs.getString(3);
                    String groupdomain = rs.getString(4);
                    // wasNull reports on the last column read, the group domain, which is NULL
                    // when the LEFT JOIN found no group.
                    if (!rs.wasNull()) {
                        // Links built from this query always get priority 1, because
                        // radusergroup.priority is not selected here.
                        el.addUserGroupLink(groupname, groupdomain, 1);
                    }
                    res.add(el);
                }
            }
        } catch (SQLException e) {
            Log.db.error("Error while read attributes table", e);
            throw new DBException("radius", e, "Error while read attributes table");
        } catch (Exception ex) {
            Log.db.error("Unknown error while read attributes table", ex);
            throw new SystemErrorException(ex,
                    new Object[]{"Error while read attributes table"});
        }
        return res;
    }

    /**
     * Counts users on a replica connection with no attribute filter, with the group join allowed
     * and with the domain-existence check turned on.
     */
    public long getRadiusUsersCount(RadiusUser user, RadiusGroup group, boolean deactivated, UserDetails usr) throws CyberixException {
        try (Connection conn = getRadiusReplicaConnection()) {
            return getRadiusUsersCount(conn, user, group, deactivated, null, usr, true, true);
        } catch (CyberixException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.db.error("Unknown system error", ex);
            throw new SystemErrorException(ex, new Object[]{"Unknown system error while radius users reading"});
        }
    }

    /**
     * Returns the number of distinct username and domain pairs that match the filters, or -1 if
     * the query returns no row.
     */
    public long getRadiusUsersCount(Connection conn,
                                    RadiusUser user,
                                    RadiusGroup group,
                                    boolean deactivated,
                                    NbiAttr nbiAttr,
                                    UserDetails usr,
                                    boolean tariffShown,
                                    boolean checkDomainExist) throws CyberixException {
        Log.db.debug("Start. User = %s; group = %s; deactivated = %s", user, group, deactivated);
        // Counting distinct pairs keeps a user who has several rows in the joined tables from
        // being counted more than once.
        StringBuilder query = new StringBuilder(String.format("SELECT COUNT(DISTINCT a.%s,a.%s) FROM ",
                "username", Nas.domain));
        WhereStringJoiner whereClause = new WhereStringJoiner();
        List<Object> params = new ArrayList<>();
        RadiusAttr attr;
        // Deactivated users are those that have a deactivation attribute row. Otherwise the table
        // that holds the cleartext password is scanned with no attribute filter, so any row there
        // counts as a user.
        if (deactivated) {
            //find deactivated users
            attr = RadiusAttr.getDeactivated();
            whereClause.add(String.format("a.%s=?", RadiusField.attribute.name()));
            params.add(attr.getName());
        } else {
            //For unblocked users let's read the password attribute table
            attr = RadiusAttr.getCleartextPassword();
        }
        // The table name comes from the chosen attribute, so the counted table changes with the
        // deactivated flag.
        query.append(attr.getTableName()).append(" AS a ");
        if (nbiAttr != null) {
            // The extra attribute is joined as c2 on username and domain, and only users whose row
            // there has the given name and value are kept.
            RadiusAttr extraAttr = RadiusAttr.getRadiusAttr(nbiAttr.getName());
            query.append(" LEFT JOIN ").append(extraAttr.getTableName())
                    .append(
                            String.format(" c2 ON (a.%s = c2.%s and a.%s = c2.%s) ",
                                    "username", "username",
                                    "domain", "domain"
                            )
                    );
            whereClause.add(
                    String.format("c2.%s=? and c2.%s=?",
                            RadiusField.attribute.name(), RadiusField.value.name()
                    )
            );
            params.add(extraAttr.getName());
            params.add(nbiAttr.getValue());
        }
        // The group filter is applied only when tariffShown is true; otherwise the group argument
        // is ignored.
        if (group != null && tariffShown) {
                query.append(" LEFT JOIN ").append("radusergroup")
                        .append(
                                String.format(" g ON (a.%s = g.%s and a.%s = g.%s) ",
                                        "username", "username",
                                        "domain", "userdomain"
                                )
                        );
                whereClause.add(
                        String.format("g.%s=? AND g.%s=REVERSE(?)",
                                "groupname", "groupdomain"
                        )
                );
                // The group name and group domain are bound in that order to match the
                // placeholders above, with the domain reversed by SQL.
                params.add(group.getName());
                params.add(group.getDomain());
        }
        //add user name
        if (user != null && user.getName() != null) {
            whereClause.add(String.format("a.%s LIKE ?", "username"));
            params.add(CommonUtils.escapeLikeAndSql(user.getName()));
        }
        //add domen
        if (user != null && user.getDomain() != null) {
            // As in the listing query, an explicit domain is checked first and then narrowed to
            // nested domains under table alias a.
            DomainUtils.checkDomainWithDotR(user.getDomain(), usr, false, checkDomainExist);
            whereClause.add(DomainUtils.getNestedDomainClause(user.getDomain(), "a"));
        } else {
            // With no domain given, the count is limited by the caller's domain restriction.
            whereClause.add(DomainUtils.getReverseDomainClause("a", "domain", usr));
        }
        // WhereStringJoiner supplies the joining between clauses, so each clause added above
        // carries no AND of its own.
        String sql = Convert.concatObj(query.toString(), whereClause.toString());
        Log.db.debug("sql = %s;", sql);
        Log.db.debug("params: %s", Arrays.toString(params.toArray()));

        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            setParamsToStatement(statement, params.toArray());
            try (ResultSet rs = statement.executeQuery()) {
                // COUNT produces a single row, so only the first row is read.
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        } catch (SQLException e) {
            Log.db.error("Failed to read from DB", e);
            throw new DBException("radius", e, "Failed to read from DB");
        } catch (Exception ex) {
            Log.db.error("Unknown error while read from DB");
            throw new SystemErrorException(ex, new Object[]{"Unknown error while read from DB"});
        }
        return -1;
    }

    /**
     * Генерация пользователей.
     * Пользователи с одинаковыми именами не генерируются.
     *
     * @param userNameCount       количество
     * @param usernameLength      длинна имени
     * @param passwordLength      длинна пароля
     * @param userNameCharacters  набор символов имени
     * @param passwordCharacters  набор символов пароля
     * @param domain              домен пользователей
     * @param tariff              тариф, может быть null; если задан, пользователи добавляются в его группу
     * @param priority            приоритет пользователя в группе тарифа
     * @param userParams          мапа атрибутов пользователя; ключ мапы - имя атрибута.
     *                            Если пароль не задан, каждому пользователю генерируется случайный пароль
     * @return пары имя/пароль сгенерированных пользователей
     */
    public List<String[]> generateRadiusUsers(
            final int userNameCount,
            final int usernameLength,
            final int passwordLength,
            final char[] userNameCharacters,
            final char[] passwordCharacters,
            final String domain,
            final RadiusTariff tariff,
            final int priority,
            final Map<String, RadiusAttrObj> userParams) throws CyberixException {

        // Rows queued on each statement since its last flush; radcheck, radreply and radusergroup
        // are flushed when their counter reaches 1000, and whatever remains is sent after the
        // loop.
        int radreplyBatchSize = 0;
        int radcheckBatchSize = 0;
        int radcommonBatchSize = 0;
        int radusergroupBatchSize = 0;
        // Set once, before the loop, when the caller supplied Cleartext-Password; every generated
        // user then shares that one password.
        boolean userPassword = false;
        // Пары имя/пароль сгенерированных пользователей.
        final List<String[]> userNamePasswords = new LinkedList<>();
        // Only radreply is probed, so a name that exists only in other tables is not seen as
        // taken; the domain is bound through REVERSE() to match the reversed form in which it is
        // stored.
        final String sqlCheckUserOnExist =
                "SELECT username,REVERSE(domain) FROM radreply WHERE username=? AND domain=REVERSE(?) LIMIT 1";
        final String sqlRadcheck =
                "INSERT INTO radcheck (username,domain,attribute,op,value) VALUES (?,REVERSE(?),?,?,?)";
        final String sqlRadreply =
                "INSERT INTO radreply (username,domain,attribute,op,value) VALUES (?,REVERSE(?),?,?,?)";
        final String sqlRadCommon =
                "INSERT INTO radcommon (username,domain,attribute,op,value) VALUES (?,REVERSE(?),?,?,?)";
        final String sqlRadusergroup =
                "INSERT INTO radusergroup (username,userdomain,groupname,groupdomain,priority) VALUES (?,REVERSE(?),?,REVERSE(?),?)";

        // Built once and reused for every user's radusergroup row; without a tariff no group rows
        // are written.
        final RadiusGroup group = (tariff != null)
                ? tariff.generateRadiusGroup()
                : null;

        // When userParams is non-null, the defaults and generated values below are put into the
        // caller's own map, so the caller sees them after the call.
        final Map<String, RadiusAttrObj> userParamsTmp = (userParams != null) ? userParams : new HashMap<>();

        try (final Connection conn = radiusPool.getConnection();
                final AutoSetAutoCommit autoCommit = new AutoSetAutoCommit(conn);
                final AutoRollback autoRollback = new AutoRollback(conn);
                final PreparedStatement checkUsernameStat = conn.prepareStatement(sqlCheckUserOnExist);
                final PreparedStatement radcheck = conn.prepareStatement(sqlRadcheck);
                final PreparedStatement radreply = conn.prepareStatement(sqlRadreply);
                final PreparedStatement radcommon = conn.prepareStatement(sqlRadCommon);
                final PreparedStatement radusergroup = conn.prepareStatement(sqlRadusergroup)) {
            // Auto-commit is switched off so every batch and the setRadstat calls share one
            // transaction, which is committed only at the end.
            autoCommit.setAutoCommit(false);
            if (userParamsTmp.containsKey("Cleartext-Password")) {
                userPassword = true;
            }

            //Установка стандартной категории пользователей (voucher)
            if (!userParamsTmp.containsKey("Cyberix-User-Category")) {
                // Users get the voucher category unless the caller gave one; OP1 is the operator
                // used.
                userParamsTmp.put("Cyberix-User-Category",
                        new RadiusAttrObj(RadiusAttr.parseRadiusAttr("Cyberix-User-Category", true),
                                RadiusOper.OP1.getOp(), UserCategory.voucher.name()));
            }

            for (int i = 0; i < userNameCount; i++) {
                String userName = null;
                boolean successGenerate = false;
                // Up to usernameLength * 256 database probes per user, and each call of
                // randomUserName may also retry up to that many times; for usernameLength 6 both
                // limits are 1536, and for 0 the loop never runs, so the exception below is
                // thrown.
                for (int j = 0; j < usernameLength * 256; j++) {
                    userName = randomUserName(userNamePasswords, userNameCharacters, usernameLength, usernameLength * 256);
                    setParamsToStatement(checkUsernameStat, userName, domain);
                    try (ResultSet resultSet = checkUsernameStat.executeQuery()) {
                        if (!resultSet.next()) {
                            successGenerate = true;
                            break;
                        }
                    }
                }
                if (!successGenerate) {
                    throw new SystemErrorException("Could not generate user name"
                            + ", cause too short user name length");
                }
                String password;
                // Without a caller password, a new SecureRandom-backed password is drawn from
                // passwordCharacters for each user and replaces the previous user's
                // Cleartext-Password in the shared map before that map is written out.
                if (!userPassword) {
                    final SecureRandom secureRandom = new SecureRandom();
                    final RandomStringGenerator.Builder secretGenerator = new RandomStringGenerator.Builder();
                    password = secretGenerator.selectFrom(passwordCharacters).usingRandom(secureRandom::nextInt)
                            .build().generate(passwordLength);
                    userParamsTmp.put("Cleartext-Password", new RadiusAttrObj(RadiusAttr.getCleartextPassword(), RadiusOper.OP2.getOp(), password));
                } else {
                    password = userParamsTmp.get("Cleartext-Password").getValue();
                }
                // Pairs are collected in generation order; randomUserName also checks this list so
                // that one call never repeats a name.
                userNamePasswords.add(new String[] {userName, password});

                // Only the first user finds this key missing, so the creation date and expiry
                // worked out here are kept in the map and reused for all later users in the same
                // call.
                if (!userParamsTmp.containsKey("Cyberix-User-Create-Date")) {
                    final Date start = new Date();
                    userParamsTmp.put("Cyberix-User-Create-Date",
                            new RadiusAttrObj(RadiusAttr.getCreateDate(), RadiusOper.OP1.getOp(),
                                    Convert.getEuroDateTime(start)));
                    if (userParamsTmp.containsKey("Cyberix-Validity-Period")) {
                        final String validityPeriod = userParamsTmp.get("Cyberix-Validity-Period").getValue();
                        // The validity period is read as minutes; a non-numeric value raises
                        // NumberFormatException, which the Throwable handler turns into
                        // SystemErrorException.
                        final int validMinutes = Integer.parseInt(validityPeriod);
                        // If start is T ms and the period is 90, expires is T + 5,400,000 ms;
                        // dividing by 1000 below stores whole Unix seconds, with OP8 as the
                        // operator.
                        final long expires = start.getTime() + TimeUnit.MINUTES.toMillis(validMinutes);
                        userParamsTmp.put("Cyberix-User-Expires",
                                new RadiusAttrObj(RadiusAttr.getExpires(), RadiusOper.OP8.getOp(),
                                        Long.toString(expires / 1000)));
                    }
                }

                for (final RadiusAttrObj attrProp : userParamsTmp.values()) {
                    //Атрибут Cyberix-User-Deactivated записывается только со значением true
                    if (attrProp.getRadiusAttr().getName().equals("Cyberix-User-Deactivated")
                            && !attrProp.getValue().equals("true")) {
                        continue;
                    }
                    final PreparedStatement insertStat;
                    // The checks run in a fixed order: check attributes go to radcheck, reply
                    // attributes to radreply, statistics attributes are not written here, and
                    // everything else goes to radcommon.
                    if (attrProp.getRadiusAttr().isCheck()) {
                        radcheckBatchSize++;
                        insertStat = radcheck;
                    } else if (attrProp.getRadiusAttr().isReply()) {
                        radreplyBatchSize++;
                        insertStat = radreply;
                    } else if (attrProp.getRadiusAttr().isStat()) {
                        // Statistics attributes are not written here; they still reach the user
                        // object that is passed to setRadstat below.
                        continue;
                    } else {
                        radcommonBatchSize++;
                        insertStat = radcommon;
                    }
                    insertStat.setString(1, userName);
                    // The user's domain is bound as given, and the REVERSE() in the insert stores
                    // it in reversed form.
                    insertStat.setString(2, domain); //домен пользователя
                    insertStat.setString(3, attrProp.getName());
                    insertStat.setString(4, attrProp.getOp());
                    insertStat.setString(5, attrProp.getValue());
                    insertStat.addBatch();
                    // Both counters are checked after every row, so whichever statement passed
                    // 1000 is flushed at once and its counter reset to zero.
                    if (radcheckBatchSize >= 1000) {
                        radcheck.executeBatch();
                        radcheckBatchSize = 0;
                    }
                    if (radreplyBatchSize >= 1000) {
                        radreply.executeBatch();
                        radreplyBatchSize = 0;
                    }
                }

                if (group != null) {
                    radusergroupBatchSize++;
                    radusergroup.setString(1, userName);
                    radusergroup.setString(2, domain);
                    radusergroup.setString(3, group.getName());
                    radusergroup.setString(4, group.getDomain());
                    radusergroup.setInt(5, priority);
                    radusergroup.addBatch();
                    // Group rows, one per user, are flushed on the same 1000-row threshold as the
                    // attribute rows.
                    if (radusergroupBatchSize >= 1000) {
                        radusergroup.executeBatch();
                        radusergroupBatchSize = 0;
                    }
                }

                // The in-memory user holds every attribute in the map, including those skipped by
                // the inserts above, and setRadstat gets the same connection while the transaction
                // is still open.
                final RadiusUser entry = new RadiusUser(userName, domain);
                userParamsTmp.values().forEach(entry::addAttr);
                if (tariff != null) {
                    entry.setTariff(tariff);
                }
                setRadstat(entry, conn, true);

            }

            // Rows left over in each statement are sent here; the commit is reached only after all
            // four flushes succeed, and any exception skips it.
            if (radcheckBatchSize > 0) {
                radcheck.executeBatch();
            }
            if (radreplyBatchSize > 0) {
                radreply.executeBatch();
            }
            if (radusergroupBatchSize > 0) {
                radusergroup.executeBatch();
            }
            if (radcommonBatchSize > 0) {
                radcommon.executeBatch();
            }
            autoRollback.commit();

            return userNamePasswords;

        } catch (CyberixException e) {
            // Checked domain errors, including a failed name generation, pass through unchanged;
            // SQL errors become DBException and anything else becomes SystemErrorException.
            throw e;
        } catch (SQLException sex) {
            Log.db.error("Error while working with DB", sex);
            throw new DBException("radius", sex, "Error while working with DB");
        } catch (Throwable e) {
            Log.db.error("System error while generate users", e);
            throw new SystemErrorException(e, new Object[] {"System error while generate users: ", e.getMessage()});
        }
    }

    /**
     * Возвращает группы пользователя из таблицы radusergroup.
     *
     * @param user пользователь
     * @return список групп пользователя (имя, домен, приоритет)
     */
    public List<NbiNameDomainPriority> getGroupList(final RadiusUser user)
            throws CyberixException {
        // Selects group name, group domain reversed back to its readable form, and priority; the
        // user's domain is matched through REVERSE() because the stored column is reversed.
        final String sql = String.format("SELECT %s, REVERSE(%s), %s FROM %s WHERE %s = ? AND %s = REVERSE(?)",
                "groupname",
                "groupdomain",
                "priority",
                "radusergroup",
                "username",
                "userdomain");
        try (Connection connection = radiusPool.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            // Name and domain fill the two placeholders in order; a user with no rows yields an
            // empty list.
            setParamsToStatement(statement, user.getName(), user.getDomain());
            try (ResultSet resultSet = statement.executeQuery()) {
                final List<NbiNameDomainPriority> result = new ArrayList<>();
                while (resultSet.next()) {
                    result.add(new NbiNameDomainPriority(resultSet.getString(1),
                            resultSet.getString(2), resultSet.getInt(3)));
                }
                return result;
            }
        } catch (CyberixException ex) {
            throw ex;
        } catch (SQLException ex) {
            Log.db.error("Failed to read table 'radusergroup'", ex);
            throw new DBException("radius", ex, "Failed to read table 'radusergroup': ", sql);
        } catch (Exception ex) {
            Log.db.error("System error", ex);
            throw new SystemErrorException(ex, new Object[] {"System error while 'radusergroup' table reading"});
        }
    }

    public void addGroupList(final RadiusUser user, final List<NbiNameDomainPriority> groups) throws CyberixException {
        // Both the user domain and the group domain are stored reversed, the same as the rows
        // written by generateRadiusUsers.
        final String sql = String.format("INSERT INTO %s (%s,%s,%s,%s,%s) VALUES (?,REVERSE(?),?,REVERSE(?),?)",
                "radusergroup",
                "username",
                "userdomain",
                "groupname",
                "groupdomain",
                "priority");
        // This runs on its own connection without an explicit transaction; whether earlier rows
        // stay when a later row fails depends on the connection's auto-commit setting.
        try (final Connection connection = radiusPool.getConnection();
                final PreparedStatement statement = connection.prepareStatement(sql)) {
            for (final NbiNameDomainPriority group : groups) {
                // Each group adds one row; an empty list still calls executeBatch, which then has
                // nothing to send.
                setParamsToStatement(statement, user.getName(), user.getDomain(), group.getName(), group.getDomain(), group.getPriority());
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (CyberixException ex) {
            throw ex;
        } catch (SQLException ex) {
            Log.db.error("Failed to write table 'radusergroup'", ex);
            throw new DBException("radius", ex, "Failed to write table 'radusergroup': ", sql);
        } catch (Exception ex) {
            Log.db.error("System error", ex);
            throw new SystemErrorException(ex, new Object[] {"System error while 'radusergroup' table writing"});
        }
    }

    //Рекурсивный генератор имени пользователя
    private String randomUserName(final List<String[]> userNamePasswords,
            final char[] usernameCharacters, final int userNameLength, int count)
            throws SystemErrorException {
        // count is the number of attempts left; every rejected name costs one attempt through a
        // recursive call, so the recursion depth can reach the count passed in.
        if (count > 0) {
            final RandomStringGenerator.Builder secretGenerator = new RandomStringGenerator.Builder();
            // The name is lowercased after generation, so upper-case input characters add no
            // variety and can cause names to match; this is one reason the duplicate check ignores
            // case.
            final String userName = secretGenerator.selectFrom(usernameCharacters)
                    .build()
                    .generate(userNameLength)
                    .toLowerCase();
            // A name is accepted only if it has 1 to 64 word characters, spaces, dots or hyphens,
            // and is not already in this call's list; with a length above 64 no attempt can
            // succeed.
            if (userName.matches("[\\w \\.-]{1,64}") && !isUserNameInList(userNamePasswords, userName)) {
                return userName;
            } else {
                // попытка выбора следующего случайного имени
                count--;
                return randomUserName(userNamePasswords, usernameCharacters, userNameLength, count);
            }
        } else {
            // Reached when every attempt is used up; the caller lets this exception pass through
            // unchanged.
            throw new SystemErrorException("Could not generate user name, cause too short user name length");
        }
    }

    //проверка имени пользователя на вхождение в общий список ранее сгенерированых имен
    private boolean isUserNameInList(final List<String[]> userNamePasswords, final String userName) {
        // A linear scan with a case-insensitive match, so each check costs time in proportion to
        // the number of users generated so far.
        for (final String[] userNamePassword : userNamePasswords) {
            if (userName.equalsIgnoreCase(userNamePassword[0])) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param sqlWhere      - Фильтр запроса
     * @param params        - параметры фильтра
     * @param fields        суммируемые поля
     * @return COUNT(*) и суммы полей
     */
    public List<BigInteger> getAccountingFieldsSum(final CharSequence sqlWhere, final List<?> params,
            final Radacct...fields) throws CyberixException {
        // With two fields the query becomes SELECT COUNT(*), SUM(f1), SUM(f2) FROM radacct a,
        // followed by the filter; each field adds its text form as a column name.
        final StringBuilder sql = new StringBuilder("SELECT COUNT(*)");
        for (Radacct field : fields) {
            sql.append(", SUM(").append(field).append(")");
        }
        sql.append(" FROM ").append("radacct").append(" a");
        // The filter is added verbatim, so it must begin with its own WHERE or other clause and
        // may use the alias a; its placeholders are filled from params in order.
        sql.append(" ").append(sqlWhere);

        try (final Connection conn = getRadiusReplicaConnection();
                final PreparedStatement stat = conn.prepareStatement(sql.toString())) {
            setParamsToStatement(stat, params);
            try (ResultSet rs = stat.executeQuery()) {
                // An aggregate with no GROUP BY always returns exactly one row, so the result of
                // next() is not checked.
                rs.next();
                // Index 0 of the result holds the row count and the sums follow in the order of
                // fields.
                final int columnCount = fields.length + 1;
                List<BigInteger> result = new ArrayList<>(columnCount);
                for (int i = 1; i <= columnCount; i++) {
                    final BigDecimal value = rs.getBigDecimal(i);
                    // SUM is NULL when no rows match, so an empty match with two fields gives [0,
                    // 0, 0]; any fractional part is dropped by toBigInteger.
                    result.add(value == null ? BigInteger.ZERO : value.toBigInteger());
                }
                return result;
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(e,
                    new Object[] {"System error while radacct table reading: ", e.getMessage()});
        }
    }


    /**
     * Counts rows of radacct aliased as a, so sqlWhere is appended verbatim after the alias and
     * must carry its own WHERE keyword (or be empty) and may refer to columns as a.x. Its
     * placeholders are filled from params in order by setParamsToStatement.
     */
    public BigInteger getAccountingEntriesCount(CharSequence sqlWhere, List<?> params) throws CyberixException {
        StringBuilder sql = new StringBuilder("SELECT COUNT(*)");
        sql
            .append(" FROM ").append("radacct")
            .append(" a");
        sql
            .append(" ").append(sqlWhere);
        try ( Connection conn = getRadiusReplicaConnection();
                PreparedStatement stat = conn.prepareStatement(sql.toString());
        ) {
            setParamsToStatement(stat, params);
            Log.db.debug("getAccountingEntriesCount : " + stat.toString());
            try ( ResultSet rs = stat.executeQuery();
            ){
                // COUNT always returns exactly one row, so the result of next() is not checked;
                // the value is read as BigDecimal and narrowed to BigInteger.
                rs.next();
                return rs.getBigDecimal(1).toBigInteger();
            }
        }catch (CyberixException ee) {
            throw ee;
        }catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(e, "System error while radacct table reading: ", e.getMessage());
        }
    }

    /**
     * Works like getAccountingEntriesCount but counts distinct usernames, so a user with several
     * rows counts once; for example, rows for alice, alice and bob give 2.
     */
    public BigInteger getAccountingEntriesDistinctUsernameCount(CharSequence sqlWhere, List<?> params) throws CyberixException {
        StringBuilder sql = new StringBuilder("SELECT COUNT(DISTINCT("
          + RadiusDBConstants.Radacct.username.name() + "))");

        sql.append(" FROM ").append("radacct").append(" a");
        sql
            .append(" ").append(sqlWhere);
        try ( Connection conn = getRadiusReplicaConnection();
            PreparedStatement stat = conn.prepareStatement(sql.toString());
        ) {
            setParamsToStatement(stat, params);
            Log.db.debug("getAccountingEntriesCount : " + stat.toString());
            try ( ResultSet rs = stat.executeQuery();
            ){
                rs.next();
                return rs.getBigDecimal(1).toBigInteger();
            }
        }catch (CyberixException ee) {
            throw ee;
        }catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(e, "System error while radacct table reading: ", e.getMessage());
        }
    }

    /**
     * Counts radreply rows whose attribute is Cyberix-User-Create-Date and whose value is on or
     * after the start of the current day, limited to the given domains. The loop keeps the last
     * row read, so result stays null only if no row comes back.
     */
    public BigInteger getTodayNewUsersCount(Collection<String> domains) throws CyberixException {
        BigInteger result = null;
    	StringBuilder sql = new StringBuilder(String.format("select count(*) from %s where %s='%s'", "radreply", RadiusField.attribute.name(), "Cyberix-User-Create-Date"));
    	sql.append(String.format(" AND %s >= CURDATE()",RadiusField.value.name()));
    	// DomainUtils builds the domain filter from the collection, and it is appended as SQL
    	// text, so this query binds no parameters and executes directly.
    	sql.append(" AND ").append(DomainUtils.getReverseDomainClause(Radacct.domain.name(), domains));
    	Log.l.debug("SQL request: %s",sql);
        try (Connection connection = getRadiusReplicaConnection();
             PreparedStatement statement = connection.prepareStatement(sql.toString());
             ResultSet resultSet = statement.executeQuery()
        ) {
            while (resultSet.next()) {
                result = resultSet.getBigDecimal(1).toBigInteger();
            }
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql.toString()), se);
            throw new DBException("radius", se, "SQL error while '","radreply","' table reading: ", se.getMessage());
        }catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql.toString()), e);
            throw new SystemErrorException(e, "System error while '","radreply","' table reading: ", e.getMessage());
        }
        return result;
    }

    /**
     * Returns a page of users from radreply with username, domain and the create-date value. Date
     * and domain must not be null; an empty string drops that filter. The LIMIT takes the offset
     * first and then the row count, so first=20 and qtty=10 return the 21st through 30th matches.
     */
    public List<NbiLightUser> getLastRadiusUserList(String domain, String date,int first,int qtty) throws CyberixException{
        List<NbiLightUser> user_list = new ArrayList<>();
        StringBuilder sql = new StringBuilder(String.format("select username, %s, %s from %s where %s='%s'", "REVERSE(domain)",
                RadiusField.value.name(),"radreply",RadiusField.attribute.name(),"Cyberix-User-Create-Date"));
        // values bound to the placeholders, in order
        List<String> params = new ArrayList<>();
        if (!date.isEmpty()) {
            sql.append(String.format(" AND %s >= ?",RadiusField.value.name()));
            params.add(date);
        }
        if (!domain.isEmpty()) {
            // The bound domain is reversed by SQL before it is compared, so the column holds the
            // reversed form of the domain.
            sql.append(String.format(" AND %s = REVERSE(?)", "domain"));
            params.add(domain);
        }
        sql.append(String.format(" LIMIT %d, %d", first, qtty));
        Log.l.debug("SQL request: %s",sql);
        try (Connection connection = radiusPool.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql.toString())
        ) {
            // Placeholders were appended in the same order as params, so index i+1 lines up with
            // them: with both filters set, 1 is the date and 2 is the domain.
            for (int i = 0; i < params.size(); i++) {
                statement.setString(i + 1, params.get(i));
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String username = resultSet.getString(1);
                    String domain_db = resultSet.getString(2);
                    String value = resultSet.getString(3);
                    user_list.add(new NbiLightUser(username, domain_db, value));
                }
                Log.l.debug("SQL result: %d records",user_list.size());
            }
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql.toString()), se);
            throw new DBException("radius", se, "SQL error while '","radcommon","' table reading: ", se.getMessage());
        }catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql.toString()), e);
            throw new SystemErrorException(e, "System error while '","radcommon","' table reading: ", e.getMessage());
        }
        return user_list;
    }
    /**
     * Pages through radstat with optional filters on creation date, domain and category. notcat
     * inverts the category filter: with category "guest", notcat 0 keeps only guest rows and
     * notcat 1 keeps all other rows. If notcat is nonzero and category is empty, FALSE is added
     * and nothing is returned. Empty strings skip a filter, and none of the string arguments may
     * be null.
     */
    public List<NbiLightUser> getLastRadiusUserListByCategory(String domain, String date, int first, int qtty, String category, int notcat) throws CyberixException {
        // A new formatter is created on each call, so no formatter instance is shared between
        // threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<NbiLightUser> user_list = new ArrayList<>();
        StringBuilder sql = new StringBuilder(
            "select id, username, REVERSE(userdomain), create_date, auth_type, phone, email, name, family, " +
            "operator_name, operator_family from radstat");
        // Conditions are collected here and appended once, after the column list, when every
        // filter is known.
        WhereStringJoiner where = new WhereStringJoiner();
        // values bound to the placeholders, in order
        List<String> params = new ArrayList<>();
        if (!date.isEmpty()) {
            where.add("create_date >= ?");
            params.add(date);
        }
        if (!domain.isEmpty()) {
            where.add("userdomain = REVERSE(?)");
            params.add(domain);
        }
        if (notcat != 0) {
            if (!category.isEmpty()) {
                where.add("category <> ?");
                params.add(category);
            } else {
                where.add("FALSE");
            }
        } else if (!category.isEmpty()) {
            where.add("category = ?");
            params.add(category);
        }

        sql.append(where);
        // Sorting by id after create_date gives rows with equal dates a fixed order, so
        // consecutive LIMIT pages neither repeat nor skip rows.
        sql.append(" ORDER BY create_date ASC, id ASC ");
        sql.append(String.format(" LIMIT %d, %d", first, qtty));
        Log.l.debug("SQL request: %s",sql);
        try (Connection connection = radiusPool.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql.toString())
        ) {
            for (int i = 0; i < params.size(); i++) {
                statement.setString(i + 1, params.get(i));
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String id = resultSet.getString(1);
                    String username = resultSet.getString(2);
                    String rdomain = resultSet.getString(3);
                    // A null create_date makes format throw, and the catch-all below turns that
                    // into SystemErrorException.
                    String create_date = dateFormat.format(resultSet.getTimestamp(4));
                    // auth_type is the only column replaced by an empty string when null; the
                    // other text fields may stay null on the user object.
                    String authType = StringUtils.defaultString(resultSet.getString(5));
                    String phone = resultSet.getString(6);
                    String email = resultSet.getString(7);
                    String name = resultSet.getString(8);
                    String family = resultSet.getString(9);
                    String operator_name = resultSet.getString(10);
                    String operator_family = resultSet.getString(11);

                    // The four-argument constructor takes id last; the remaining columns are
                    // copied through setters, with the name column going to setOpName.
                    NbiLightUser nbiLightUser = new NbiLightUser(username, rdomain, create_date, id);
                    nbiLightUser.setPhone(phone);
                    nbiLightUser.setEmail(email);
                    nbiLightUser.setAuthType(authType);
                    nbiLightUser.setOpName(name);
                    nbiLightUser.setFamily(family);
                    nbiLightUser.setCreatorName(operator_name);
                    nbiLightUser.setCreatorFamily(operator_family);

                    user_list.add(nbiLightUser);
                }
            }
            Log.l.debug("SQL result: %d records",user_list.size());
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql.toString()), se);
            throw new DBException("radius", se, "SQL error while '", "radstat","' table reading: ", se.getMessage());
        }catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql.toString()), e);
            throw new SystemErrorException(e, "System error while '","radstat","' table reading: ", e.getMessage());
        }
        return user_list;
    }
    /**
     * Renames an SSID on one connection with three separate updates run in order: radcheck, then
     * radcommon, then radstat. Each update matches rows by the reversed domain and the current
     * name, so rows in other domains are left alone.
     */
    public void changeUsersSSID(NbiSsid ssid, String newName) throws CyberixException {
    	final String UPDATE_TEMPLATE = "UPDATE %s SET %s=? where %s=REVERSE(?) AND %s=? AND %s=?";
    	final String RADCHECK_UPDATE = String.format(UPDATE_TEMPLATE,
                "radcheck", RadiusField.value.name(), Radacct.domain.name(), RadiusField.attribute.name(), RadiusField.value.name());
        final String RADCOMMON_UPDATE = String.format(UPDATE_TEMPLATE,
                "radcommon", RadiusField.value.name(), Radacct.domain.name(), RadiusField.attribute.name(), RadiusField.value.name());
        final String RADSTAT_UPDATE = String.format("UPDATE %s SET %s=? where %s=REVERSE(?) AND %s=?",
                "radstat", Radstat.ssid.name(), Radstat.userdomain.name(), Radstat.ssid.name());
        // sql holds the statement currently running so that the error log names it; it is
        // reassigned before the radcommon update.
        String sql = RADCHECK_UPDATE;
        // In radcheck the Called-Station-Id value is a pattern of any prefix, a colon and the
        // SSID. For SSID "Guest" the stored value is "^.+[:]Guest$", and renaming to "Office"
        // writes "^.+[:]Office$". Only values that equal the old pattern exactly are changed.
        String currNameInDB = String.format("^.+[:]%s$", ssid.getName());
        String newNameInDB = String.format("^.+[:]%s$", newName);
    	try (Connection conn = radiusPool.getConnection();
                PreparedStatement statRadCheck = conn.prepareStatement(sql)){
            statRadCheck.setString(1, newNameInDB);
            statRadCheck.setString(2, ssid.getDomain());
            statRadCheck.setString(3, "Called-Station-Id");
            statRadCheck.setString(4, currNameInDB);
            statRadCheck.executeUpdate();
            sql = RADCOMMON_UPDATE;
            try (PreparedStatement statRadCommon = conn.prepareStatement(sql)) {
                // radcommon stores the plain name under Operator-SSID, so the raw old and new
                // names are used here rather than the patterns.
                statRadCommon.setString(1, newName);
                statRadCommon.setString(2, ssid.getDomain());
                statRadCommon.setString(3, "Operator-SSID");
                statRadCommon.setString(4, ssid.getName());
                statRadCommon.executeUpdate();
            }
            // radstat keeps the SSID in its own column, so this update has no attribute condition
            // and matches on userdomain and the old name only.
            try (PreparedStatement statRadCommon = conn.prepareStatement(RADSTAT_UPDATE)) {
                statRadCommon.setString(1, newName);
                statRadCommon.setString(2, ssid.getDomain());
                statRadCommon.setString(3, ssid.getName());
                statRadCommon.executeUpdate();
            }
        }catch (CyberixException ee) {
            throw ee;
        }catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
            throw new DBException("radius", se, "SQL error while accounting table reading: ", se.getMessage());
        }catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(e, "System error while accounting table reading: ", e.getMessage());
        }
    }

    /**
     * Takes one of two queries. When notAttribute is false or no group is given, it self-joins
     * attribute tables and returns users having both attr and the second attribute (attr again
     * when attr2 is null), each with both attributes' op and value. Otherwise it lists members of
     * the group from radusergroup that match attr and, if given, attr2, returning only name and
     * domain. attr must be non-null because it is dereferenced first.
     */
    public List<RadiusUser> getRadiusUsersWithAttributeOrderByNotAttribute(
            Connection radiusConnection,
            RadiusAttrObj attr,
            RadiusAttrObj attr2,
            RadiusUser user,
            RadiusGroup group,
            UserDetails role,
            OrderLimitCause cause,
            boolean notAttribute,
            Date startTime,
            Date endTime,
            boolean isEmulatedRole) throws CyberixException {

        StringBuilder sql;
        List<Object> params;
        RadiusAttr postgresAttr = attr.getRadiusAttr();
        RadiusAttr postgresAttr2 = null;
        if (!notAttribute || group == null) {
            Log.db.debug("Start. User = %s; group = %s; attribute = %s; cause = %s", user, group, attr, cause);

            // Resolves attr only as a test: a null RadiusAttr ends the call with null before any
            // SQL is built, and the value is replaced just below.
            postgresAttr2 = attr.getRadiusAttr();
            if (postgresAttr2 == null) {
                return null;
            }
            if (attr2 != null) {
                postgresAttr2 = attr2.getRadiusAttr();
            } else {
                attr2 = attr; // Если не задан второй атрибут, возьмем первый
                postgresAttr2 = postgresAttr;
            }

            // Column positions are fixed: 1 name, 2 readable domain, 3 to 5 attribute, op and
            // value of c, 6 to 8 the same for c2; the row reader below relies on 4, 5, 7 and 8.
            sql = new StringBuilder(String.format(
                    "SELECT c.%s,(REVERSE(c.%s)),c.%s,c.%s,c.%s,c2.%s,c2.%s,c2.%s", "username",
                    "domain", RadiusField.attribute, RadiusField.op, RadiusField.value,
                    RadiusField.attribute, RadiusField.op, RadiusField.value));
            sql.append(String.format(" FROM %s c", postgresAttr.getTableName()));
            sql.append(String.format(" LEFT JOIN %s c2 ON (c.%s=c2.%s AND c.%s=c2.%s)",
                    postgresAttr2.getTableName(),
                    "username",
                    "username",
                    "domain",
                    "domain"));

            params = new ArrayList<Object>();

            // radreply is joined only when a time bound exists, because alias r is referenced only
            // by the creation-date conditions.
            if (startTime != null || endTime != null) {
                sql.append(String.format(" LEFT JOIN %s r ", "radreply"));
                sql.append(String.format(" ON (r.%s=c.%s AND r.%s=c.%s) ", "username", "username", "domain", "domain"));
            }

            sql.append(" WHERE ");
            if (user != null && user.getDomain() != null) {
                DomainUtils.checkDomainWithDotR(user.getDomain(), role, false, isEmulatedRole);
                // The domain restriction applies to c2, and c2 is also filtered on its attribute
                // in WHERE, so users without a matching second attribute drop out even though the
                // join is LEFT.
                sql.append(DomainUtils.getNestedDomainClause(user.getDomain(), "c2"));
            } else {
                sql.append(DomainUtils.getReverseDomainClause("c2", "domain", role));
            }

            if (user != null && user.getName() != null) {
                sql.append(String.format(" AND c.%s LIKE ?", "username"));
                params.add(CommonUtils.escapeLikeAndSql(user.getName()));
            }
            // Bind values follow placeholder order. With a user name, attr named N with value V
            // and no op, attr2 absent and no times, params become [escaped name, N, V, N, V],
            // since attr2 was set to attr.
            sql.append(String.format(" AND c.%s=?", RadiusField.attribute));
            params.add(postgresAttr.getName());
            if (attr.getOp() != null) {
                sql.append(String.format(" AND c.%s=?", RadiusField.op));
                params.add(attr.getOp());
            }
            if (attr.getValue() != null) {
                sql.append(String.format(" AND c.%s=?", RadiusField.value));
                params.add(attr.getValue());
            }
            sql.append(String.format(" AND c2.%s=?", RadiusField.attribute));
            params.add(postgresAttr2.getName());
            if (attr2.getValue() != null) {
                sql.append(String.format(" AND c2.%s=?", RadiusField.value));
                params.add(attr2.getValue());
            }
            // Both bounds test the same r row: its attribute must be Cyberix-User-Create-Date and
            // its value must lie strictly after startTime and before endTime, with the Date bound
            // as a parameter.
            if (startTime != null) {
                sql.append(String.format(" AND ( r.%s=? AND r.%s>? ) ", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add("Cyberix-User-Create-Date");
                params.add(startTime);
            }
            if (endTime != null) {
                sql.append(String.format(" AND ( r.%s=? AND r.%s<? ) ", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add("Cyberix-User-Create-Date");
                params.add(endTime);
            }
            // The cause tail is appended after every condition, so nothing may be added to the
            // text after it.
            if (cause != null) {
                sql.append(cause.getSqlOrderLimit());
            }
            Log.db.debug(sql);
        } else {
            sql = new StringBuilder();
            params = new ArrayList<Object>();

            // Group branch: rows come from radusergroup, so only users assigned to a group can
            // appear, and the result has just columns 1 and 2.
            sql.append(String.format("SELECT a.%s, REVERSE(a.%s) FROM %s a", "username", "userdomain", "radusergroup"));
            sql.append(String.format(" LEFT JOIN %s c  ON (a.%s=c.%s AND a.%s=c.%s) ",
                    postgresAttr.getTableName(),
                    "username",
                    "username",
                    "userdomain",
                    "domain"));

            // b is joined only when attr2 is given; otherwise postgresAttr2 stays null, and the b
            // conditions further down are skipped.
            if (attr2 != null) {
                postgresAttr2 = attr2.getRadiusAttr();
                sql.append(String.format(" LEFT JOIN %s b  ON (a.%s=b.%s AND a.%s=b.%s) ",
                        postgresAttr2.getTableName(),
                        "username",
                        "username",
                        "userdomain",
                        "domain"));
            }

            if (startTime != null || endTime != null) {
                sql.append(String.format(" LEFT JOIN %s r  ON (a.%s=r.%s AND a.%s=r.%s) ",
                        "radreply", "username", "username", "userdomain", "domain"));
            }

            sql.append(" WHERE ");

            if (user != null && user.getDomain() != null) {
                DomainUtils.checkDomainWithDotR(user.getDomain(), role, false, isEmulatedRole);
                sql.append(DomainUtils.getNestedDomainClause(user.getDomain(), "a", "userdomain", true));
            } else {
                sql.append(DomainUtils.getReverseDomainClause("a", "userdomain", role));
            }

            if (user != null && user.getName() != null) {
                sql.append(String.format(" AND a.%s LIKE ?", "username"));
                params.add(CommonUtils.escapeLikeAndSql(user.getName()));
            }

            // The group domain is bound in readable form and reversed in SQL to match the stored
            // groupdomain.
            sql.append(String.format(" AND a.%s=? AND a.%s=REVERSE(?)", "groupname", "groupdomain"));
            params.add(group.getName());
            params.add(group.getDomain());

            sql.append(String.format(" AND c.%s=?", RadiusField.attribute));
            params.add(postgresAttr.getName());

            if (attr.getOp() != null) {
                sql.append(String.format(" AND c.%s=?", RadiusField.op));
                params.add(attr.getOp());
            }
            if (attr.getValue() != null) {
                sql.append(String.format(" AND c.%s=?", RadiusField.value));
                params.add(attr.getValue());
            }

            if (postgresAttr2 != null) {
                sql.append(String.format(" AND b.%s=?", RadiusField.attribute));
                params.add(postgresAttr2.getName());
                if (attr2.getValue() != null) {
                    sql.append(String.format(" AND b.%s=?", RadiusField.value));
                    params.add(attr2.getValue());
                }
            }

            if (startTime != null) {
                sql.append(String.format(" AND ( r.%s=? AND r.%s>? ) ", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add("Cyberix-User-Create-Date");
                params.add(startTime);
            }

            if (endTime != null) {
                sql.append(String.format(" AND ( r.%s=? AND r.%s<? ) ", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add("Cyberix-User-Create-Date");
                params.add(endTime);
            }

            if (cause != null) {
                // домен хранится перевёрнутым, сортируем по исходному виду
                if (cause.getOrderBy().contains("domain")) {
                    sql.append(cause.getSqlOrderLimit("REVERSE(userdomain)"));
                } else {
                    sql.append(cause.getSqlOrderLimit());
                }
            }
        }

        Log.db.debug(sql);
        Log.db.debug("params: '%s'", Arrays.toString(params.toArray()));
        List<RadiusUser> result = new ArrayList<RadiusUser>();
        try (PreparedStatement ps = radiusConnection.prepareStatement(sql.toString())) {
            setParamsToStatement(ps, params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    RadiusUser foundUser = new RadiusUser(rs.getString(1), rs.getString(2));
                    // Attributes are added only in the first branch, where the select has eight
                    // columns; the group branch returns name and domain only, so reading columns 4
                    // to 8 there would fail.
                    if (!notAttribute || group == null) {
                        // выводим юзеров с атрибутами
                        foundUser.addAttr(new RadiusAttrObj(postgresAttr,
                                rs.getString(4), rs.getString(5)));
                    }

                    // When attr2 was absent, this second object repeats attr with the op and value
                    // read from c2.
                    if (!notAttribute || group == null) {
                        foundUser.addAttr(new RadiusAttrObj(postgresAttr2,
                                rs.getString(7), rs.getString(8)));
                    }

                    result.add(foundUser);
                }
            }
        } catch (SQLException ex) {
            // SQLException from prepare, bind or execute becomes DBException; any other exception
            // inside the block is wrapped in SystemErrorException. The domain check runs before
            // the try, so its exceptions reach the caller unchanged.
            Log.db.error("Error while read attributes table", ex);
            throw new DBException("radius", ex, "Error while read attributes table");
        } catch (Exception ex) {
            Log.db.error("Unknown error while read attributes table", ex);
            throw new SystemErrorException(ex, "Error while read attributes table");
        }
        return result;
    }

    /**
     * Ищет пользователей с атрибутом Cleartext-Password, у которых нет атрибута attr.
     */
    public List<RadiusUser> getRadiusUsersWithoutAttributeV2(
            Connection radiusConnection,
            RadiusAttr attr,
            RadiusAttrObj attr2,
            RadiusUser user,
            RadiusGroup group,
            UserDetails role,
            OrderLimitCause cause,
            boolean isGroupMember,
            boolean isEmulatedRole,
            String... attributes
    ) throws CyberixException {
        // Works as an anti-join: a supplies each user's Cleartext-Password row, b joins the same
        // table for that user only on rows of attr, and WHERE keeps the rows where b found
        // nothing.
        StringBuilder sql;
        RadiusAttr orderAttr = null;

        Log.db.debug("Start. User = %s; group = %s; attribute = %s", user, group, attr);

        // A null attr returns null before any SQL is built.
        if (attr == null) {
            return null;
        }
        RadiusAttr postgresAttr2 = null;
        if (attr2 != null) {
            postgresAttr2 = attr2.getRadiusAttr();
        }

        // An order attribute named in cause is resolved here and joined as s, so results can be
        // sorted by that attribute's value.
        if (cause != null && cause.getAttribute() != null && !cause.getAttribute().isEmpty()) {
            orderAttr = RadiusAttr.parseRadiusAttr(cause.getAttribute(), false);
        }

        boolean whereflag = false;

        List<Object> whereParams = new ArrayList<Object>();

        sql = new StringBuilder(String.format("SELECT a.%s,REVERSE(a.%s),a.%s,a.%s,a.%s,c.%s,c.%s,c.%s",
                "username",
                "domain",
                RadiusField.attribute,
                RadiusField.op,
                RadiusField.value,
                RadiusField.attribute,
                RadiusField.op,
                RadiusField.value));

        // The attribute test for b sits in the ON clause; in WHERE it would contradict the later
        // b.attribute IS NULL, and no row would ever match.
        sql.append(String.format(" FROM %s a "
                + " LEFT JOIN %s b "
                + " ON (a.%s=b.%s AND a.%s = b.%s AND b.%s= ?) ",
                attr.getTableName(),
                attr.getTableName(),
                "username",
                "username",
                "domain",
                "domain",
                RadiusField.attribute));
        // Bound first because its placeholder is the first in the text, ahead of every WHERE
        // placeholder.
        whereParams.add(attr.getName());

        if (postgresAttr2 != null) {
            sql.append(String.format(" LEFT JOIN %s c ON (a.%s=c.%s AND a.%s=c.%s) ",
                    postgresAttr2.getTableName(),
                    "username",
                    "username",
                    "domain",
                    "domain"));
        }

        if (orderAttr != null) {
            sql.append(String.format(" LEFT JOIN %s s ON (a.%s=s.%s AND a.%s=s.%s AND s.%s=?) ",
                    orderAttr.getTableName(),
                    "username",
                    "username",
                    "domain",
                    "domain",
                    RadiusField.attribute));
            // The same ON-clause placement is used for s; its name is bound second, still before
            // any WHERE value.
            whereParams.add(orderAttr.getName());
        }

        // Group filtering applies only when isGroupMember is set and the group has both a name and
        // a domain; otherwise WHERE starts empty.
        if (isGroupMember && group != null && group.getName() != null && group.getDomain() != null) {
            sql.append(String.format(" LEFT JOIN %s g ON (a.%s=g.%s AND a.%s=g.%s) ",
                    "radusergroup",
                    "username",
                    "username",
                    "domain",
                    "userdomain"));

            sql.append(String.format(" WHERE g.%s=? AND g.%s=REVERSE(?) ",
                    "groupname",
                    "groupdomain"));

            // whereflag records that a condition already follows WHERE, so the next condition
            // needs a leading AND.
            whereflag = true;
            whereParams.add(group.getName());
            whereParams.add(group.getDomain());

        } else {
            sql.append(" WHERE ");
        }

        // Example: with a group and attr2 the text reads WHERE g.groupname=? AND
        // g.groupdomain=REVERSE(?) AND c.attribute=? AND c.value=?; with neither, WHERE is
        // followed directly by the domain clause.
        if (whereflag && postgresAttr2 != null) {
            sql.append(" AND ");
        }
        if (postgresAttr2 != null) {
            sql.append(String.format(" c.%s=? ", RadiusField.attribute));
            whereParams.add(postgresAttr2.getName());

            sql.append(String.format(" AND c.%s=? ", RadiusField.value));
            whereParams.add(attr2.getValue());
            whereflag = true;
        }

        // One domain clause is always emitted, so each condition after it can start with AND
        // unconditionally.
        if (user != null && user.getDomain() != null) {
            DomainUtils.checkDomainWithDotR(user.getDomain(), role, false, isEmulatedRole);
            if (whereflag) {
                sql.append(" AND");
            }
            sql.append(DomainUtils.getNestedDomainClause(user.getDomain(), "a"));
        } else {
            if (whereflag) {
                sql.append(" AND ");
            }
            sql.append(DomainUtils.getReverseDomainClause("a", "domain", role));
        }

        if (user != null && user.getName() != null) {
            sql.append(String.format(" AND a.%s LIKE ? ", "username"));
            whereParams.add(CommonUtils.escapeLikeAndSql(user.getName()));
        }

        sql.append(String.format(" AND b.%s is NULL ", RadiusField.attribute));

        // Example bind order with attr N, order attribute O, group G in domain d, attr2 M valued W
        // and a user name: [N, O, G, d, M, W, escaped name, Cleartext-Password].
        sql.append(String.format(" AND a.%s=?", RadiusField.attribute));
        whereParams.add("Cleartext-Password");

        if (cause != null) {
            if (orderAttr != null) {
                // With an order attribute, sorting uses s.value in place of the column named by
                // cause.
                sql.append(cause.getSqlOrderLimit("s." + RadiusField.value));
            } else {
                sql.append(cause.getSqlOrderLimit());
            }
        }

        Log.db.debug(sql);
        List<RadiusUser> result = new ArrayList<RadiusUser>();

        try (PreparedStatement ps = radiusConnection.prepareStatement(sql.toString())) {
            setParamsToStatement(ps, whereParams.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The first attribute object pairs attr with columns 4 and 5, the op and value
                    // of the a row selected by the Cleartext-Password condition; the second takes
                    // columns 7 and 8 from c.
                    RadiusUser foundUser = new RadiusUser(rs.getString(1),
                            rs.getString(2));
                    foundUser.addAttr(new RadiusAttrObj(attr,
                            rs.getString(4),
                            rs.getString(5)));

                    foundUser.addAttr(new RadiusAttrObj(postgresAttr2,
                            rs.getString(7),
                            rs.getString(8)));
                    result.add(foundUser);
                }
            }
        } catch (SQLException ex) {
            // Errors are mapped the same way as in the method above: DBException for SQL failures
            // and SystemErrorException for anything else.
            Log.db.error("Error while read attributes table", ex);
            throw new DBException("radius", ex, "Error while read attributes table");
        } catch (Exception ex) {
            Log.db.error("Unknown error while read attributes table", ex);
            throw new SystemErrorException(ex, "Error while read attributes table");
        }
        return result;
    }

    /**
     * Метод для подсчета всех учеток из базы
     *
     * @return число учеток или -1, если запрос не вернул строк
     * @throws CyberixException
     */
    public long getRadiusUsersCountV2(Connection connection, RadiusUser user, RadiusGroup group, boolean deactivated, NbiAttr radiusAttr2,
                                      UserDetails role, Date startDate, Date endDate, boolean ignoreStrictAuth) throws CyberixException {
        // The query is kept in two builders: sql holds SELECT and the joins, subQuery the
        // conditions. They are joined with WHERE at the end, so a branch can add a join before the
        // conditions that refer to its alias.
        StringBuilder sql = new StringBuilder();
        StringBuilder subQuery = new StringBuilder();
        RadiusAttr deactivatedAttr = null;
        RadiusAttr attr2 = null;

        // Bind values in placeholder order. Placeholders inside join ON clauses come before any
        // WHERE placeholder in the final text, so their values must be added before the subQuery
        // values.
        List<Object> params = new ArrayList<Object>();
        Log.db.debug("Start. User = %s; group = %s; deactivated = %s", user, group, deactivated);

        // With a group, members are counted from radusergroup. DISTINCT on the (username,
        // userdomain) pair keeps one count per account even when a LEFT JOIN matches several rows
        // for it.
        if (group != null) {
            sql.append(String.format(
                    "SELECT COUNT( DISTINCT a.%s,a.%s) FROM %s a", "username", "userdomain", "radusergroup"));

            // The second attribute is looked up by name and joined as b. Its attribute/value
            // filter is added further down, at the attr2 check.
            if (radiusAttr2 != null) {
                attr2 = RadiusAttr.getRadiusAttr(radiusAttr2.getName());
                sql.append(String.format(
                        " LEFT JOIN %s b  ON (a.%s=b.%s AND a.%s=b.%s) ",
                        attr2.getTableName(), "username", "username", "userdomain", "domain"
                ));
            }

            // Only a deactivated request joins and filters the deactivation attribute (alias c).
            // When deactivated is false this branch adds no deactivation filter at all, so active
            // and deactivated members are both counted.
            if (deactivated) {
                deactivatedAttr = RadiusAttr.getDeactivated();
                sql.append(String.format(
                        " LEFT JOIN %s c  ON (a.%s=c.%s AND a.%s=c.%s) ",
                        deactivatedAttr.getTableName(), "username", "username", "userdomain", "domain"
                ));
            }

            // One shared alias r serves both date bounds. With both dates set, the same radreply
            // row must have the create-date attribute and a value between them.
            if (startDate != null || endDate != null) {
                // Заранее джоинит к SQL если используем фильтр по дате
                sql.append(String.format(
                        " LEFT JOIN %s r  ON (a.%s=r.%s AND a.%s=r.%s) ",
                        "radreply", "username", "username", "userdomain", "domain"
                ));
            }

            // An explicit domain is first passed with the role and ignoreStrictAuth to
            // checkDomainWithDotR. The WHERE part then starts with the nested-domain clause for
            // that domain instead of the role-wide reverse-domain clause. This clause opens the
            // conditions, so it has no leading AND.
            if (user != null && user.getDomain() != null) {
                DomainUtils.checkDomainWithDotR(user.getDomain(), role, false, ignoreStrictAuth);
                subQuery
                        .append(DomainUtils.getNestedDomainClause(user.getDomain(),
                                "a", "userdomain", true));
            } else {


                subQuery
                        .append(DomainUtils.getReverseDomainClause("a", "userdomain", role));
            }

            if (user != null && user.getName() != null) {
                subQuery.append(String.format(" AND a.%s LIKE ?", "username"));
                params.add(CommonUtils.escapeLikeAndSql(user.getName()));
            }

            // groupdomain is compared with REVERSE of the bound value, so the column holds domains
            // with their characters reversed. For example, a group domain "root.x" is matched
            // against the stored "x.toor".
            subQuery.append(
                    String.format(" AND a.%s=? AND a.%s=REVERSE(?)", "groupname",
                            "groupdomain"));
            params.add(group.getName());
            params.add(group.getDomain());

            if (deactivatedAttr != null) {
                subQuery.append(String.format(" AND c.%s=?", RadiusField.attribute.name()));
                params.add(deactivatedAttr.getName());
            }
            if (attr2 != null) {
                //Проверяем наличие данного атррибута в таблице
                subQuery.append(String.format(" AND b.%s=? and b.%s=?", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add(attr2.getName());
                params.add(radiusAttr2.getValue());
            }

            if (startDate != null) {
                // фильтр по дате начала берем значение у R
                subQuery.append(String.format(" AND ( r.%s=? AND r.%s>? ) ", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add("Cyberix-User-Create-Date");
                params.add(startDate);

            }
            if (endDate != null) {
                // фильтр по дате окончания берем значение у R
                subQuery.append(String.format(" AND ( r.%s=? AND r.%s<? ) ", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add("Cyberix-User-Create-Date");
                params.add(endDate);
            }


        } else {
            // Without a group, the count is taken from an attribute table. Its main table depends
            // on the deactivated flag: the deactivation attribute's table, or else the
            // cleartext-password table.
            sql.append(String
                    .format("SELECT COUNT(DISTINCT a.%s,a.%s) FROM ", "username", Nas.domain));

            if (deactivated) {
                deactivatedAttr = RadiusAttr.getDeactivated();
            } else {
                deactivatedAttr = RadiusAttr.getCleartextPassword();
            }
            sql.append(deactivatedAttr.getTableName()).append(" AS a ");

            // If no second attribute is given, c2 still joins the cleartext-password table. The
            // user-domain clause below refers to alias c2, so the join must exist in every case.
            if (radiusAttr2 != null) {
                attr2 = RadiusAttr.getRadiusAttr(radiusAttr2.getName());
            } else {
                attr2 = RadiusAttr.getCleartextPassword();
            }
            sql.append(" LEFT JOIN ").append(attr2.getTableName()).append(String.format(" c2 ON (a.%s = c2.%s and a.%s = c2.%s) ", "username", "username", "domain", "domain"));

            if (startDate != null || endDate != null) {
                // Заранее джоинит к SQL если используем фильтр по дате
                sql.append(String.format(
                        " LEFT JOIN %s r  ON (a.%s=r.%s AND a.%s=r.%s) ",
                        "radreply", "username", "username", "domain", "domain"
                ));
            }

            // Anti-join for active accounts: c3 matches an Cyberix-User-Deactivated row in radcheck.
            // The later "c3.attribute is NULL" keeps only accounts with no such row. The
            // placeholder sits in the ON clause, so its value is added here, before the WHERE
            // values.
            if (!deactivated) {
                sql.append(
                        String.format(" LEFT JOIN %s c3  ON (a.%s=c3.%s AND a.%s=c3.%s AND c3.%s=?) ", "radcheck", "username", "username", "domain", "domain",
                                RadiusField.attribute.name())
                );
                params.add("Cyberix-User-Deactivated");
            }


            // Restricts main-table rows to the chosen attribute, so each counted account has that
            // attribute.
            subQuery.append(String.format("a.%s=?", RadiusField.attribute.name()));
            params.add(deactivatedAttr.getName());
            if (radiusAttr2 != null) {
                subQuery.append(String.format(" AND c2.%s=? and c2.%s=?", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add(attr2.getName());
                params.add(radiusAttr2.getValue());
            }

            if (user != null && user.getName() != null) {
                subQuery.append(String.format(" AND a.%s LIKE ?", "username"));
                params.add(CommonUtils.escapeLikeAndSql(user.getName()));
            }

            // Here the conditions start with the attribute test, so the domain clause needs a
            // leading AND. In the group branch the domain clause comes first instead.
            subQuery.append(" AND ");
            if (user != null && user.getDomain() != null) {
                DomainUtils.checkDomainWithDotR(user.getDomain(), role, false, ignoreStrictAuth);
                subQuery.append(DomainUtils.getNestedDomainClause(user.getDomain(), "c2"));
            } else {
                subQuery.append(DomainUtils.getReverseDomainClause("a", "domain", role));
            }

            if (startDate != null) {
                // фильтр по дате старта берем значение у R
                subQuery.append(String.format(" AND ( r.%s=? AND r.%s>? ) ", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add("Cyberix-User-Create-Date");
                params.add(startDate);
            }
            if (endDate != null) {
                // фильтр по дате окончания берем значение у R
                subQuery.append(String.format(" AND ( r.%s=? AND r.%s<? ) ", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add("Cyberix-User-Create-Date");
                params.add(endDate);
            }


            if (!deactivated) {
                subQuery.append(String.format(" AND c3.%s is NULL  ", RadiusField.attribute.name()));
            }
        }
        // Final text is sql + " WHERE " + subQuery. Both branches always add at least one
        // condition, so WHERE is never empty.
        String query = Convert.concatObj(sql.toString(), " WHERE ", subQuery.toString());

        Log.db.debug("sql = %s;", query);
        Log.db.debug("params: %s", Arrays.toString(params.toArray()));

        // Errors from the domain check above are thrown before this try and propagate unchanged.
        // SQL failures become DBException and any other failure becomes SystemErrorException.
        try (PreparedStatement statement = connection.prepareStatement(query)) {

            this.setParamsToStatement(statement, params.toArray());
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        } catch (SQLException e) {
            Log.db.error("Failed to read from DB", e);
            throw new DBException("radius", e, "Failed to read from DB");
        } catch (Exception ex) {
            Log.db.error("Unknown error while read from DB");
            throw new SystemErrorException(ex, "Unknown error while read from DB");
        }
        // An aggregate without GROUP BY normally yields one row, so -1 is returned only when the
        // result set comes back empty.
        return -1L;
    }

    /**
     * Two modes. With view set and a group given, it lists group members from radusergroup and
     * returns users carrying only name and domain. Otherwise it reads the table of the primary
     * attribute and attaches both attributes' op/value to each user. In both modes rows are
     * ordered by the value of the attribute named in cause, and cause supplies the order/limit
     * suffix.
     */
    public List<RadiusUser> getRadiusUsersWithAttributeOrderByAttribute(Connection connection, RadiusAttrObj radiusAttr, RadiusAttrObj radiusAttr2, RadiusUser user, RadiusGroup group, UserDetails role, OrderLimitCause cause, boolean view, Date startDate, Date endDate, boolean ignoreStrictAuth) throws CyberixException {

        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<Object>();


        RadiusAttr attr = radiusAttr.getRadiusAttr();
        RadiusAttr attr2 = null;

        RadiusAttr orderAttr = RadiusAttr.parseRadiusAttr(cause.getAttribute(), false);
        if (view && group != null) {

            sql
                    .append(String.format(
                            "SELECT a.%s, REVERSE(a.%s), c.%s,c.%s,c.%s FROM %s a",
                            "username", "userdomain", RadiusField.attribute, RadiusField.op, RadiusField.value, "radusergroup"));

            // The order attribute is LEFT JOINed with its name test inside ON. Members lacking
            // that attribute therefore still appear, with a null sort value, instead of being
            // dropped as a WHERE test would drop them.
            sql.append(String
                    .format(" LEFT JOIN %s c  ON (a.%s=c.%s AND a.%s=c.%s AND c.%s=?) ", orderAttr.getTableName(), "username", "username", "userdomain", "domain",
                            RadiusField.attribute));
            params.add(orderAttr.getName());

            // In view mode the primary attribute filters only when it is Cyberix-User-Deactivated.
            // Any other primary attribute adds no join or condition here.
            if (attr.getName().equals("Cyberix-User-Deactivated")) {
                sql.append(String.format(" LEFT JOIN %s d  ON (a.%s=d.%s AND a.%s=d.%s) ", attr.getTableName(), "username", "username", "userdomain", "domain"));
            }
            if (radiusAttr2 != null) {
                attr2 = radiusAttr2.getRadiusAttr();
                sql.append(String.format(" LEFT JOIN %s b  ON (a.%s=b.%s AND a.%s=b.%s) ", attr2.getTableName(), "username", "username", "userdomain", "domain"));
            }

            if (startDate != null || endDate != null) {
                // Заранее джоинит к SQL если используем фильтр по дате
                sql.append(String.format(
                        " LEFT JOIN %s r  ON (a.%s=r.%s AND a.%s=r.%s) ",
                        "radreply", "username", "username", "userdomain", "domain"
                ));
            }

            sql.append(" WHERE ");

            if (user != null && user.getDomain() != null) {
                DomainUtils.checkDomainWithDotR(user.getDomain(), role, false, ignoreStrictAuth);
                sql.append(
                        DomainUtils.getNestedDomainClause(user.getDomain(), "a",
                                "userdomain", true));
            } else {
                sql.append(
                        DomainUtils.getReverseDomainClause("a", "userdomain", role));
            }

            if (user != null && user.getName() != null) {
                sql.append(String.format(" AND a.%s LIKE ?", "username"));
                params.add(CommonUtils.escapeLikeAndSql(user.getName()));
            }
            sql.append(String.format(" AND a.%s=? AND a.%s=REVERSE(?)", "groupname", "groupdomain"));
            params.add(group.getName());
            params.add(group.getDomain());

            if (attr.getName().equals("Cyberix-User-Deactivated")) {
                sql.append(String.format(" AND d.%s=?", RadiusField.attribute));
                params.add(attr.getName());
                // A null value for the primary attribute means any value of it matches. The same
                // rule applies to the second attribute below.
                if (radiusAttr.getValue() != null) {
                    sql.append(String.format(" AND d.%s=?", RadiusField.value));
                    params.add(radiusAttr.getValue());
                }
            }

            if (attr2 != null) {
                sql.append(String.format(" AND b.%s=?", RadiusField.attribute));
                params.add(attr2.getName());
                if (radiusAttr2.getValue() != null) {
                    sql.append(String.format(" AND b.%s=?", RadiusField.value));
                    params.add(radiusAttr2.getValue());
                }
            }

            if (startDate != null) {
                // фильтр по дате старта берем значение у R
                sql.append(String.format(" AND ( r.%s=? AND r.%s>? ) ", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add("Cyberix-User-Create-Date");
                params.add(startDate);
            }
            if (endDate != null) {
                // фильтр по дате окончания берем значение у R
                sql.append(String.format(" AND ( r.%s=? AND r.%s<? ) ", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add("Cyberix-User-Create-Date");
                params.add(endDate);
            }


            // Sorting uses the order attribute's value from join c. The clause text itself comes
            // from cause.
            sql.append(cause.getSqlOrderLimit("c." + RadiusField.value));


        } else {

            Log.db.debug("Start. User = %s; group = %s; attribute = %s; cause = %s", user, group, radiusAttr, cause);

            // This branch reads radiusAttr2 without a null check, so callers reaching it pass a
            // second attribute.
            attr2 = radiusAttr2.getRadiusAttr();

            params = new ArrayList<Object>();
            // Column order matters for the mapping below. The columns are 1 username, 2 domain
            // reversed back to readable form, 3–5 attribute/op/value of c, and 6–8
            // attribute/op/value of b.
            sql = new StringBuilder(String.format(
                    "SELECT c.%s,REVERSE(c.%s),c.%s,c.%s,c.%s,b.%s,b.%s,b.%s FROM %s c ",
                    "username", "domain", RadiusField.attribute, RadiusField.op, RadiusField.value,
                    RadiusField.attribute, RadiusField.op, RadiusField.value, attr.getTableName()));

            // Same LEFT JOIN reasoning as in view mode: users without the order attribute stay in
            // the result with a null sort key.
            sql.append(String
                    .format(" LEFT JOIN %s com  ON (c.%s=com.%s AND c.%s=com.%s AND com.%s=?) ", orderAttr.getTableName(),
                            "username", "username", "domain", "domain",
                            RadiusField.attribute));
            params.add(orderAttr.getName());

            if (attr2 != null) {
                sql.append(String.format(" LEFT JOIN %s b ON (c.%s=b.%s AND c.%s=b.%s )",
                        attr2.getTableName(), "username", "username", "domain", "domain"));
            }

            if (startDate != null || endDate != null) {
                // Заранее джоинит к SQL если используем фильтр по дате
                sql.append(String.format(
                        " LEFT JOIN %s r  ON (r.%s=c.%s AND r.%s=c.%s) ",
                        "radreply", "username", "username", "domain", "domain"
                ));
            }


            sql.append(" WHERE ");

            if (user != null && user.getDomain() != null) {
                DomainUtils.checkDomainWithDotR(user.getDomain(), role, false, ignoreStrictAuth);
                sql.append(
                        DomainUtils.getNestedDomainClause(user.getDomain(), "c"));
            } else {
                sql.append(
                        DomainUtils.getReverseDomainClause("c", "domain", role));
            }

            if (user != null && user.getName() != null) {
                sql.append(String.format(" AND c.%s LIKE ?", "username"));
                params.add(CommonUtils.escapeLikeAndSql(user.getName()));
            }


            // Only rows of the primary attribute are taken from c. Op and value narrow the match
            // only when they are non-null.
            sql.append(String.format(" AND c.%s=?", RadiusField.attribute));
            params.add(attr.getName());

            if (radiusAttr.getOp() != null) {
                sql.append(String.format(" AND c.%s=?", RadiusField.op));
                params.add(radiusAttr.getOp());
            }

            if (radiusAttr.getValue() != null) {
                sql.append(String.format(" AND c.%s=?", RadiusField.value));
                params.add(radiusAttr.getValue());
            }

            if (attr2 != null) {
                sql.append(String.format(" AND b.%s=?", RadiusField.attribute));
                params.add(attr2.getName());
                if (radiusAttr2.getValue() != null) {
                    sql.append(String.format(" AND b.%s=?", RadiusField.value));
                    params.add(radiusAttr2.getValue());
                }
            }

            if (startDate != null) {
                // фильтр по дате старта берем значение у R
                sql.append(String.format(" AND ( r.%s=? AND r.%s>? ) ", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add("Cyberix-User-Create-Date");
                params.add(startDate);
            }
            if (endDate != null) {
                // фильтр по дате окончания берем значение у R
                sql.append(String.format(" AND ( r.%s=? AND r.%s<? ) ", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add("Cyberix-User-Create-Date");
                params.add(endDate);
            }


            // Sorting uses the order attribute's value from join com.
            sql.append(cause.getSqlOrderLimit("com." + RadiusField.value));


            Log.db.debug(sql);

        }

        Log.db.debug(sql);
        Log.db.debug("params '%s'", Arrays.toString(params.toArray()));

        List<RadiusUser> users = new ArrayList<RadiusUser>();


        try (PreparedStatement statement = connection.prepareStatement(sql.toString());) {

            this.setParamsToStatement(statement, params.toArray());
            try (ResultSet rs = statement.executeQuery();) {
                while (rs.next()) {
                    // The domain column was already reversed in SELECT, so RadiusUser receives the
                    // readable form.
                    RadiusUser foundUser = new RadiusUser(rs.getString(1), rs.getString(2));
                    // The view-with-group query returns only five columns, so reading columns 7
                    // and 8 there would fail. Attributes are attached only in the other mode, from
                    // columns 4/5 (c op/value) and 7/8 (b op/value).
                    if (!view || group == null) {
                        foundUser.addAttr(new RadiusAttrObj(attr, rs.getString(4), rs.getString(5)));
                        foundUser.addAttr(new RadiusAttrObj(attr2, rs.getString(7), rs.getString(8)));
                    }
                    users.add(foundUser);
                }
            }
        } catch (SQLException e) {
            Log.db.error("Error while read attributes table", e);
            throw new DBException("radius", e, "Error while read attributes table");
        } catch (Exception ex) {
            Log.db.error("Unknown error while read attributes table", ex);
            throw new SystemErrorException(ex, "Error while read attributes table");
        }
        return users;
    }

    /**
     * Выборка::Общий статистики по пользователям
     */
    public double getTotalUniqueUsersAtRadacct(final Date startTime, final Date endTime, final String apDomain, StatisticCons.ClientType type, final String nasIp) throws CyberixException {
        // Stays 0 when the query yields no row; the int count is widened to the double return
        // type.
        double uniqueUsers = 0;
        // Counts distinct (username, domain) pairs, so one username in two domains counts twice;
        // the interval is half-open, with the start included and the end excluded.
        StringBuilder sql = new StringBuilder("select count(distinct username, domain) from radacct where acctstarttime>=? and acctstarttime<?");
        sql.append(" and ");
        sql.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            sql.append(" and ");
            sql.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        sql.append(" and ");
        // Always appended, so rows are restricted by the domain column to the domains of the user
        // in the current request; a RequestInfo context must be present for the calling thread.
        sql.append(DomainUtils.getDomainClause(null, Radacct.domain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        if (nasIp != null) {
            // Only a null nasIp skips this condition; an empty string still adds it.
            sql.append(" and ").append(Radacct.nasipaddress.name()).append(" LIKE ?");
        }
        StopWatch watch = new StopWatch();
        watch.start();
        // Reads from the replica connection, and setSqlInfo receives the SQL text before the query
        // runs.
        try (Connection conn = getRadiusReplicaConnection();
                PreparedStatement statement = conn.prepareStatement(sql.toString())) {
            setSqlInfo(conn, sql.toString());
            statement.setTimestamp(1, new Timestamp(startTime.getTime()));
            statement.setTimestamp(2, new Timestamp(endTime.getTime()));
            if (nasIp != null) {
                // Index 3 assumes the appended domain and SSID clauses contribute no placeholders
                // of their own; the value passes through CommonUtils.escapeLike before binding.
                statement.setString(3, CommonUtils.escapeLike(nasIp));
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    uniqueUsers += resultSet.getInt(1);
                }
            }
        } catch (CyberixException ee) {
            // Rethrown unchanged so the generic Exception branch below does not rewrap it as a
            // system error.
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql.toString(), se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            // Runs on success and failure alike, so the elapsed time is logged at debug level even
            // when the query throws.
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
        return uniqueUsers;
    }

    /**
     * Выборка::Общий статистики по макам
     */
    public double getUniqueMacsAtRadacct(final Date startTime, final Date endTime, final String apDomain, StatisticCons.ClientType type, final String nasIp) throws CyberixException {
        // Counts distinct callingstationid values, using the same half-open interval and filters
        // as the user count above.
        StringBuilder sql = new StringBuilder("select count(distinct callingstationid) from radacct where acctstarttime>=? and acctstarttime<?");

        sql.append(" and ");
        sql.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            sql.append(" and ");
            sql.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        sql.append(" and ");
        sql.append(DomainUtils.getDomainClause(null, Radacct.domain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        if (nasIp != null) {
            sql.append(" and ").append(Radacct.nasipaddress.name()).append(" LIKE ?");
        }
        StopWatch watch = new StopWatch();
        watch.start();
        try (Connection conn = getRadiusReplicaConnection();
                PreparedStatement statement = conn.prepareStatement(sql.toString())) {
            setSqlInfo(conn, sql.toString());
            statement.setTimestamp(1, new Timestamp(startTime.getTime()));
            statement.setTimestamp(2, new Timestamp(endTime.getTime()));
            if (nasIp != null) {
                statement.setString(3, CommonUtils.escapeLike(nasIp));
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                } else {
                    // An aggregate query without GROUP BY returns one row, so this branch is only
                    // a guard.
                    return 0;
                }
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql.toString(), se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    /**
     * Builds the SSID type condition; any type other than enterprise and equipment is treated as hotspot.
     */
    private String getSsidTypeFilter(StatisticCons.ClientType type, String prefix, boolean radstatNoVoucher) {
        StringBuilder sb = new StringBuilder();
        // A null type throws NullPointerException here; because callers build the filter before
        // their try block, it escapes without being wrapped.
        switch (type) {
            case equipment:
                // Every branch prefixes the column with prefix and a dot when prefix is non-null;
                // for example, enterprise with prefix "r" yields "r.ssidtype=" followed by
                // SsidType.enterprise.getNumber().
                if (prefix != null) {
                    sb.append(prefix).append(".");
                }
                sb.append(Radacct.ssidtype.name());
                sb.append("=").append(SsidType.equipment.getNumber());
                break;
            case enterprise:
                if (prefix != null) {
                    sb.append(prefix).append(".");
                }
                sb.append(Radacct.ssidtype.name());
                sb.append("=").append(SsidType.enterprise.getNumber());
                break;
            default:
                if (prefix != null) {
                    sb.append(prefix).append(".");
                }
                sb.append(Radacct.ssidtype.name());
                sb.append("=").append(SsidType.hotspot.getNumber());
                // Only the default (hotspot) branch honours radstatNoVoucher, requiring the
                // category to be the hotspot or bras name; the parentheses keep this OR from
                // binding with conditions the caller joins with "and". Every caller here passes
                // false.
                if (radstatNoVoucher) {
                    sb.append(" and (");
                    if (prefix != null) {
                        sb.append(prefix).append(".");
                    }
                    sb.append(Radstat.category.name());
                    // Category values are inlined as quoted enum names rather than bound, so the
                    // fragment adds no placeholders to the caller's parameter numbering.
                    sb.append("='").append(UserCategory.hotspot.name()).append("' or ");
                    if (prefix != null) {
                        sb.append(prefix).append(".");
                    }
                    sb.append(Radstat.category.name());
                    sb.append("='").append(UserCategory.bras.name()).append("')");
                }
                break;
        }
        return sb.toString();
    }

    /**
     * Builds a series of distinct-MAC counts from startDate up to stopDate, one point per
     * step-sized interval.
     */
    public NbiCodeRadiusTimeStatisticResponce getTotalOnlineUsersTimeStat(
            Date startDate, Date stopDate, long step, final String apDomain, StatisticCons.ClientType type, final String nasIp) throws CyberixException {
        Log.db.debug("Start %s, stop %s, step %d, apDomain %s, type %s, nasIp %s", startDate, stopDate, step, apDomain, type, nasIp);
        List<NbiRadiusStatisticItemArray> rrdValues = new ArrayList<>();

        // A session counts for an interval when it overlaps it, stopping after the interval start
        // and starting before the interval end; one MAC can therefore appear in several
        // consecutive intervals.
        StringBuilder sql = new StringBuilder("select count(distinct callingstationid) from radacct where acctstoptime>? and acctstarttime<?");
        sql.append(" and ");
        sql.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            sql.append(" and ");
            sql.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        sql.append(" and ");
        sql.append(DomainUtils.getDomainClause(null, Radacct.domain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        if (nasIp != null) {
            sql.append(" and ").append(Radacct.nasipaddress.name()).append(" LIKE ?");
        }
        StopWatch watch = new StopWatch();
        watch.start();
        try (Connection conn = getRadiusReplicaConnection();
                PreparedStatement statement = conn.prepareStatement(sql.toString())) {
            // The statement is prepared once, and its parameters are rebound on every pass of the
            // loop.
            setSqlInfo(conn, sql.toString());
            // one query per step-sized interval until the stop date is reached
            while (startDate.getTime() < stopDate.getTime()) {
                // The initial value is only a holder. The loop ends only if normalizeInterval
                // leaves periodStop later than startDate on every pass, because startDate is
                // advanced to periodStop at the bottom of the loop.
                Date periodStop = new Date();
                TimeTools.normalizeInterval(startDate, periodStop, stopDate, step);
                statement.setTimestamp(1, new Timestamp(startDate.getTime()));
                statement.setTimestamp(2, new Timestamp(periodStop.getTime()));
                if (nasIp != null) {
                    // Rebound each pass along with the timestamps, keeping parameter 3 set on the
                    // reused statement.
                    statement.setString(3, CommonUtils.escapeLike(nasIp));
                }
                int count;
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        count = resultSet.getInt(1);
                    } else {
                        count = 0;
                    }
                }
                // One point with a null label per interval; the next line keys it by the
                // interval's start in epoch milliseconds.
                NbiRadiusItemGraphSingle[] array = {new NbiRadiusItemGraphSingle(null, count)};
                rrdValues.add(new NbiRadiusStatisticItemArray(startDate.getTime(), new NbiRadiusItemGraphArray(array)));
                Log.db.debug("Result for %s..%s: %d", startDate, periodStop, count);
                // Reassigns only the local parameter; this line leaves the caller's reference
                // unchanged.
                startDate = periodStop;
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql.toString(), se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }

        NbiCodeRadiusTimeStatisticResponce responce = new NbiCodeRadiusTimeStatisticResponce();

        // If startDate was not before stopDate, the loop never ran and the response carries an
        // empty array.
        responce.setResponse(new NbiRadiusStatisticArray(rrdValues.toArray(new NbiRadiusStatisticItemArray[rrdValues.size()])));

        return responce;

    }

    /**
     * Returns, for each weekday, the average daily count of distinct MACs over sessions started in
     * the half-open range from startTime to endTime.
     */
    public NbiGraphItemResponse getAverageOnlineUsersByDayOfWeek(Date startTime, Date endTime, final String apDomain, StatisticCons.ClientType type, final String nasIp) throws CyberixException {
        // Kept as a bare condition so String.format can embed it in the inner query below; the
        // placeholder order stays the same as in the other methods.
        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null, Radacct.domain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        if (nasIp != null) {
            where.append(" and ").append(Radacct.nasipaddress.name()).append(" LIKE ?");
        }
        // The inner query counts distinct MACs per calendar date of acctstarttime, and the outer
        // query averages those daily counts per weekday. Days without sessions produce no inner
        // row, so they neither lower the average nor appear. Example: two Mondays with 10 and 20
        // MACs give one row with DAYOFWEEK 2 (MySQL numbers Sunday as 1) and an average of 15.0.
        String sql = String.format("select DAYOFWEEK(a.day), AVG(a.online) FROM (select DATE(acctstarttime) as day, count(distinct callingstationid) as online from radacct where %s group by day) as a group by DAYOFWEEK(a.day)", where.toString());
        StopWatch watch = new StopWatch();
        watch.start();
        try (Connection conn = getRadiusReplicaConnection();
                PreparedStatement statement = conn.prepareStatement(sql)) {
            setSqlInfo(conn, sql);
            statement.setTimestamp(1, new Timestamp(startTime.getTime()));
            statement.setTimestamp(2, new Timestamp(endTime.getTime()));
            if (nasIp != null) {
                statement.setString(3, CommonUtils.escapeLike(nasIp));
            }
            List<NbiRadiusItemGraphSingle> list = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // The weekday number becomes the point's label as a string, such as "2", and
                    // the average becomes its value; rows arrive in no guaranteed order because
                    // the query has no ORDER BY.
                    NbiRadiusItemGraphSingle single = new NbiRadiusItemGraphSingle(Integer.toString(resultSet.getInt(1)), resultSet.getDouble(2));
                    list.add(single);
                }
            }
            NbiRadiusItemGraphArray itemGraphArray = new NbiRadiusItemGraphArray(list.toArray(new NbiRadiusItemGraphSingle[list.size()]));
            return new NbiGraphItemResponse(itemGraphArray);
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            // Stops the watch whether the query returned or threw, so timing is always logged.
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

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

    /**
     * Moves one user's radstat rows from domain to newDomain. Both domains go through REVERSE, so
     * with domain "a.b" the row must hold "b.a", and afterwards it holds the reverse of newDomain.
     * The connection is borrowed from radiusPool and closed by try-with-resources, so this update
     * never runs on a caller's connection.
     */
    public void updateDomainAtRadstat(String name, String domain, String newDomain) throws CyberixException {
        // Declared outside the try so the SQLException handler can log the text; it is still null
        // there only if getConnection failed first.
        String sql = null;
        StopWatch sw = new StopWatch();
        sw.start();
        try (Connection con = radiusPool.getConnection()) {
            sql = "update radstat set userdomain=REVERSE(?) where username=? and userdomain=REVERSE(?)";
            try (PreparedStatement stmt = con.prepareStatement(sql)) {
                setSqlInfo(con, sql);
                stmt.setString(1, newDomain);
                stmt.setString(2, name);
                stmt.setString(3, domain);
                stmt.executeUpdate();
            }
        }
        catch (SQLException e) {
            // SQL failures become DBException tagged "radius" with the driver message; any other
            // exception is wrapped in SystemErrorException.
            Log.db.error("DB error, sql: " + sql, e);
            throw new DBException("radius", e, e.getMessage());
        }
        catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, new Object[]{e.getMessage()});
        }
        finally {
            // Runs on success and on every failure path, so the debug duration is logged even when
            // an exception is thrown.
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }
    }

    /**
     * Deletes the radstat rows for each name and domain pair in a single JDBC batch. The caller
     * owns the connection: only the statement is closed here. An empty list adds no batch entries,
     * a duplicate pair simply matches nothing the second time, and the per-row counts from
     * executeBatch are discarded.
     */
    public void deleteRadstatUser(List<? extends RadiusNameElement> nameElements, Connection connection) throws CyberixException {
        StopWatch sw = new StopWatch();
        sw.start();
        try (PreparedStatement stmt = connection.prepareStatement("delete from radstat where username=? and userdomain=REVERSE(?)")) {
            setSqlInfo(connection, "delete from radstat where username=? and userdomain=REVERSE(?)");
            for (RadiusNameElement nameElement : nameElements) {
                stmt.setString(1, nameElement.getName());
                stmt.setString(2, nameElement.getDomain());
                stmt.addBatch();
            }
            stmt.executeBatch();
        }
        catch (SQLException e) {
            Log.db.error("DB error, sql: delete from radstat where username=? and userdomain=REVERSE(?)", e);
            throw new DBException("radius", e, e.getMessage());
        }
        catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, new Object[]{e.getMessage()});
        }
        finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }
    }

    /**
     * Deletes every radstat row whose user domain is domainName itself or any subdomain of it, and
     * returns the row count reported by executeUpdate. The caller's connection stays open.
     */
    public int deleteRadstatByDomain(String domainName, Connection connection) throws CyberixException {
        StopWatch sw = new StopWatch();
        sw.start();
        try (PreparedStatement prepareStatement = connection.prepareStatement("delete from radstat where userdomain=REVERSE(?) OR userdomain LIKE REVERSE(?)")) {
            setSqlInfo(connection, "delete from radstat where userdomain=REVERSE(?) OR userdomain LIKE REVERSE(?)");
            prepareStatement.setString(1, domainName);
            // The pattern is built before reversal: for "corp.net" the value is "%.corp.net",
            // REVERSE gives "ten.proc.%", which matches the stored form of "wifi.corp.net"
            // ("ten.proc.ifiw") but not "othercorp.net" ("ten.procrehto") because the dot is
            // required. Parameter 1 covers the exact domain.
            prepareStatement.setString(2, "%." + CommonUtils.escapeLike(domainName));

            return prepareStatement.executeUpdate();
        }
        catch (SQLException e) {
            Log.db.error("DB error, sql: delete from radstat where userdomain=REVERSE(?) OR userdomain LIKE REVERSE(?)", e);
            throw new DBException("radius", e, e.getMessage());
        }
        catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, new Object[]{e.getMessage()});
        }
        finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }
    }

    /**
     * Sets or clears the deactivation flag and deadline for one user and domain, on the caller's
     * connection, which is left open.
     */
    public void deactivateRadstatUser(String username, String domain, boolean isDeactivated, Instant deactivationTime, Connection connection) throws CyberixException {
        StopWatch sw = new StopWatch();
        String sql = null;
        sw.start();
        try (PreparedStatement stmt = connection.prepareStatement("update radstat set deactivated=?, deactivation_until=? where username=? and userdomain=REVERSE(?)")) {
            // Stored as 1 or 0 rather than as a boolean.
            stmt.setInt(1, isDeactivated ? 1 : 0);
            // A null deactivationTime writes NULL into deactivation_until, so passing null clears
            // the deadline.
            stmt.setTimestamp(2, deactivationTime != null ? Timestamp.from(deactivationTime) : null);
            stmt.setString(3, username);
            stmt.setString(4, domain);
            // sql comes from the statement's toString after binding, so what setSqlInfo and the
            // error log receive is whatever the driver renders; if prepareStatement itself throws,
            // the log prints null.
            sql = stmt.toString();
            setSqlInfo(connection, sql);
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            Log.db.error("DB error, sql: " + sql, e);
            throw new DBException("radius", e, e.getMessage());
        }
        catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, new Object[]{e.getMessage()});
        }
        finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }
    }

    /**
     * Gives every listed user the same tariffName in one batch on the caller's connection. An
     * empty list adds no entries, and the results of executeBatch are not checked, so a user
     * without a radstat row just updates nothing.
     */
    public void updateRadstatUserTariffName(List<? extends RadiusNameElement> users, String tariffName, Connection connection) throws CyberixException {
        StopWatch sw = new StopWatch();
        sw.start();
        try (PreparedStatement stmt = connection.prepareStatement("update radstat set tariff_name=? where username=? and userdomain=REVERSE(?)")) {
            setSqlInfo(connection, "update radstat set tariff_name=? where username=? and userdomain=REVERSE(?)");
            for (RadiusNameElement user : users) {
                stmt.setString(1, tariffName);
                stmt.setString(2, user.getName());
                stmt.setString(3, user.getDomain());
                stmt.addBatch();
            }
            stmt.executeBatch();
        }
        catch (SQLException e) {
            Log.db.error("DB error, sql: update radstat set tariff_name=? where username=? and userdomain=REVERSE(?)", e);
            throw new DBException("radius", e, e.getMessage());
        }
        catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, new Object[]{e.getMessage()});
        }
        finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }
    }

    /**
     * Builds a time series of row counts. The range from start to stop is cut into buckets through
     * TimeTools.normalizeInterval with step, one count query runs per bucket on a single prepared
     * statement, and each point is keyed by its bucket start in epoch milliseconds with a null
     * label. If start is not before stop, the response holds an empty array.
     */
    public NbiCodeRadiusTimeStatisticResponce getTotalRadstatUsersTimeStat(
            Date start, Date stop, long step, String apDomain, StatisticCons.ClientType ssidFamily, boolean onDateActivity, String nasIpFilter)
            throws CyberixException {
        Log.db.debug("Start %s, stop %s, step %d, apDomain %s, type %s, update %b, nasIp %s", start, stop, step, apDomain, ssidFamily, onDateActivity, nasIpFilter);
        List<NbiRadiusStatisticItemArray> rrdValues = new ArrayList<>();
        // собираем фильтры для запроса
        StringBuilder sbSql = new StringBuilder();
        // onDateActivity picks which timestamp column the range applies to: last update time or
        // creation time.
        if (onDateActivity) {
            sbSql.append("select count(*) from radstat where user_update_date>=? and user_update_date<?");
        }
        else {
            sbSql.append("select count(*) from radstat where create_date>=? and create_date<?");
        }
        sbSql.append(" and ");
        // The third argument is the negation of onDateActivity. Only the two timestamps and the
        // optional NAS IP are bound later, so the clauses appended here as text must carry no ?
        // markers of their own.
        sbSql.append(getSsidTypeFilter(ssidFamily, null, !onDateActivity));
        // The access-point clause is added only for a non-empty apDomain; null and "" both mean no
        // restriction.
        if (apDomain != null && !apDomain.isEmpty()) {
            sbSql.append(" and ");
            sbSql.append(DomainUtils.getNestedDomainClause(apDomain, null, Radstat.apdomain.name(), true));
        }
        sbSql.append(" and ");
        // Always appended, built from the domains of the current request's user details. This runs
        // outside the try, so an exception here propagates without being wrapped.
        sbSql.append(DomainUtils.getDomainClause(null, Radstat.userdomain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        // Parameter 3 exists only when a NAS IP filter is given; the bound value goes through
        // escapeLike and no wildcards are added around it.
        if (nasIpFilter != null) {
            sbSql.append(" and ").append(Radstat.nasipaddress.name()).append(" LIKE ?");
        }

        StopWatch sw = new StopWatch();
        sw.start();
        try (Connection con = getRadiusReplicaConnection();
             PreparedStatement stmt = con.prepareStatement(sbSql.toString())) {
            setSqlInfo(con, sbSql.toString());
            // Each pass ends with start moved to iterationStop, so the loop finishes only if
            // iterationStop ends up later than start. Reassigning start changes the local
            // reference, not the caller's Date.
            while (start.getTime() < stop.getTime()) {
                // Fresh Date handed to normalizeInterval together with start, stop and step;
                // whatever it holds afterwards is used as the exclusive end of this bucket and the
                // start of the next.
                Date iterationStop = new Date();
                TimeTools.normalizeInterval(start, iterationStop, stop, step);
                stmt.setTimestamp(1, new Timestamp(start.getTime()));
                stmt.setTimestamp(2, new Timestamp(iterationStop.getTime()));
                if (nasIpFilter != null) {
                    stmt.setString(3, CommonUtils.escapeLike(nasIpFilter));
                }
                // count(*) returns one row even when nothing matches, so the zero default matters
                // only if no row comes back.
                int authCount = 0;
                try (ResultSet resultSet = stmt.executeQuery()) {
                    if (resultSet.next()) {
                        authCount = resultSet.getInt(1);
                    }
                }
                NbiRadiusItemGraphArray nbiRadiusItemGraphArray = new NbiRadiusItemGraphArray(new NbiRadiusItemGraphSingle[]{
                        new NbiRadiusItemGraphSingle(null, authCount)
                });
                rrdValues.add(new NbiRadiusStatisticItemArray(start.getTime(), nbiRadiusItemGraphArray));
                start = iterationStop;
            }
        }
        catch (CyberixException ee) {
            throw ee;
        }
        catch (SQLException e) {
            Log.db.error("DB error, sql: " + sbSql.toString(), e);
            throw new DBException("radius", e, e.getMessage());
        }
        catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, new Object[]{e.getMessage()});
        }
        finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }

        // Built after the try, so it is reached only when every bucket query succeeded.
        NbiCodeRadiusTimeStatisticResponce nbiCodeRadiusTimeStatisticResponce = new NbiCodeRadiusTimeStatisticResponce();
        nbiCodeRadiusTimeStatisticResponce.setResponse(new NbiRadiusStatisticArray(rrdValues.toArray(new NbiRadiusStatisticItemArray[rrdValues.size()])));
        return nbiCodeRadiusTimeStatisticResponce;
    }


    /**
     * Averages matching rows per calendar day, grouped by day of week. The inner query counts rows
     * per DATE of the chosen column, and the outer query averages those counts per DAYOFWEEK,
     * which in MySQL runs from 1 for Sunday to 7 for Saturday. Days without matching rows produce
     * no inner row, so they do not lower the average. Example: two Mondays with 10 and 20 rows
     * give label "2" with 15.0.
     */
    public NbiGraphItemResponse getAverageRadstatUsersByDayOfWeek(
            Date start, Date stop, String apDomain, StatisticCons.ClientType ssidFamily, boolean onDateActivity, String nasIpFilter)
            throws CyberixException {
        // собираем фильтры для запроса
        StringBuilder sbWhere = new StringBuilder();
        if (onDateActivity) {
            sbWhere.append("user_update_date>=? and user_update_date<?");
        }
        else {
            sbWhere.append("create_date>=? and create_date<?");
        }
        sbWhere.append(" and ");
        sbWhere.append(getSsidTypeFilter(ssidFamily, null, !onDateActivity));
        if (apDomain != null && !apDomain.isEmpty()) {
            sbWhere.append(" and ");
            sbWhere.append(DomainUtils.getNestedDomainClause(apDomain, null, Radstat.apdomain.name(), true));
        }
        sbWhere.append(" and ");
        sbWhere.append(DomainUtils.getDomainClause(null, Radstat.userdomain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        if (nasIpFilter != null) {
            sbWhere.append(" and ").append(Radstat.nasipaddress.name()).append(" LIKE ?");
        }

        String sbSql;
        if (onDateActivity) {
            // String.format inserts the WHERE text as an argument, so any % inside it is not
            // parsed as a format specifier.
            sbSql = String.format("select DAYOFWEEK(a.day), AVG(a.updated) FROM " +
                    "(select DATE(user_update_date) as day, count(*) as updated" +
                    " from radstat" +
                    " where %s" +
                    " group by day) as a " +
                    "group by DAYOFWEEK(a.day)", sbWhere.toString());
        }
        else {
            sbSql = String.format("select DAYOFWEEK(a.day), AVG(a.created) FROM " +
                    "(select DATE(create_date) as day, count(*) as created" +
                    " from radstat" +
                    " where %s" +
                    " group by day) as a " +
                    "group by DAYOFWEEK(a.day)", sbWhere.toString());
        }

        StopWatch sw = new StopWatch();
        sw.start();
        try (Connection con = getRadiusReplicaConnection();
             PreparedStatement stmt = con.prepareStatement(sbSql)) {
            setSqlInfo(con, sbSql);
            // The range bounds are parameters 1 and 2 in both query variants, matching the
            // placeholders at the start of sbWhere; the whole range is bound once, with no
            // per-step loop.
            stmt.setTimestamp(1, new Timestamp(start.getTime()));
            stmt.setTimestamp(2, new Timestamp(stop.getTime()));
            if (nasIpFilter != null) {
                stmt.setString(3, CommonUtils.escapeLike(nasIpFilter));
            }
            List<NbiRadiusItemGraphSingle> rrdValues = new ArrayList<>();
            try (ResultSet resultSet = stmt.executeQuery()) {
                while (resultSet.next()) {
                    // The label is the weekday number as text and the value is the average as a
                    // double; weekdays with no data are absent rather than zero.
                    rrdValues.add(
                            new NbiRadiusItemGraphSingle(Integer.toString(resultSet.getInt(1)), resultSet.getDouble(2))
                    );
                }
            }
            return new NbiGraphItemResponse(
                    new NbiRadiusItemGraphArray(rrdValues.toArray(new NbiRadiusItemGraphSingle[rrdValues.size()]))
            );
        }
        catch (CyberixException ee) {
            throw ee;
        }
        catch (SQLException e) {
            Log.db.error("DB error, sql: " + sbSql, e);
            throw new DBException("radius", e, e.getMessage());
        }
        catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, new Object[]{e.getMessage()});
        }
        finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }
    }
    /**
     * Same shape as the weekday average but bucketed by clock hour. The inner query counts rows
     * per date-and-hour string, and the outer query averages those counts per HOUR. Example: three
     * days whose 9 o'clock hour held 4, 6 and 8 rows average to 6.0 for that hour; a day with no
     * rows in that hour is left out of the average.
     */
    public NbiGraphItemResponse getAverageRadstatUsersByHourOfDay(
            Date start, Date stop, String apDomain, StatisticCons.ClientType ssidFamily, boolean onDateActivity, String nasIpFilter)
            throws CyberixException {
        // собираем фильтры для запроса
        StringBuilder sbWhere = new StringBuilder();
        if (onDateActivity) {
            sbWhere.append("user_update_date>=? and user_update_date<?");
        }
        else {
            sbWhere.append("create_date>=? and create_date<?");
        }
        sbWhere.append(" and ");
        sbWhere.append(getSsidTypeFilter(ssidFamily, null, !onDateActivity));
        if (apDomain != null && !apDomain.isEmpty()) {
            sbWhere.append(" and ");
            sbWhere.append(DomainUtils.getNestedDomainClause(apDomain, null, Radstat.apdomain.name(), true));
        }
        sbWhere.append(" and ");
        sbWhere.append(DomainUtils.getDomainClause(null, Radstat.userdomain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        if (nasIpFilter != null) {
            sbWhere.append(" and ").append(Radstat.nasipaddress.name()).append(" LIKE ?");
        }

        String sbSql;
        if (onDateActivity) {
            sbSql = String.format("select HOUR(a.hour), AVG(a.updated) FROM " +
                "(select DATE_FORMAT(user_update_date, '%%Y-%%m-%%d %%H') as hour, count(*) as updated" +
                " from radstat" +
                " where %s" +
                " group by hour) as a " +
                "group by HOUR(a.hour)", sbWhere.toString());
        }
        else {
            sbSql = String.format("select HOUR(a.hour), AVG(a.created) FROM " +
                    "(select DATE_FORMAT(create_date, '%%Y-%%m-%%d %%H') as hour, count(*) as created" +
                    " from radstat" +
                    " where %s" +
                    " group by hour) as a " +
                    "group by HOUR(a.hour)", sbWhere.toString());
        }

        StopWatch sw = new StopWatch();
        sw.start();
        try (Connection con = getRadiusReplicaConnection();
             PreparedStatement stmt = con.prepareStatement(sbSql)) {
            setSqlInfo(con, sbSql);
            stmt.setTimestamp(1, new Timestamp(start.getTime()));
            stmt.setTimestamp(2, new Timestamp(stop.getTime()));
            if (nasIpFilter != null) {
                stmt.setString(3, CommonUtils.escapeLike(nasIpFilter));
            }
            List<NbiRadiusItemGraphSingle> rrdValues = new ArrayList<>();
            try (ResultSet resultSet = stmt.executeQuery()) {
                while (resultSet.next()) {
                    // Hours without any matching row are missing from the result rather than
                    // reported as 0.
                    rrdValues.add(
                        new NbiRadiusItemGraphSingle(Integer.toString(resultSet.getInt(1)), resultSet.getDouble(2))
                    );
                }
            }
            return new NbiGraphItemResponse(
                new NbiRadiusItemGraphArray(rrdValues.toArray(new NbiRadiusItemGraphSingle[rrdValues.size()]))
            );
        }
        catch (CyberixException ee) {
            throw ee;
        }
        catch (SQLException e) {
            Log.db.error("DB error, sql: " + sbSql, e);
            throw new DBException("radius", e, e.getMessage());
        }
        catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, new Object[]{e.getMessage()});
        }
        finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }
    }
    // </editor-fold desc="Statistic queries retrieving">


    // Statistic queries retrieving
    // <editor-fold desc="Statistic queries retrieving" defaultstate="collapsed">
    /**
     * Helper method that retrieves users count from table radstat
     *
     * @param conn   database connection
     * @param filter radstat filter
     * @return users count
     * @throws CyberixException on any issues
     */
    private long retrieveRadstatUsersCount(Connection conn, SqlFilter filter) throws CyberixException {
        // Stays -1 only if the query returns no row at all. A COUNT(*) query normally returns
        // exactly one row, so callers usually get a count of zero or more.
        long result = -1L;
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        // The table name is fixed and only the filter's WHERE clause is spliced in. Every value
        // stays a bound parameter, set in the order the filter stores them.
        String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s",
                "radstat",
                filter.getWhereClause());

        // Try-with-resources closes the statement and result set but not the connection, which
        // stays owned by the caller.
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            setParamsToStatement(statement, filter.getParameters());
            Log.db.debug(statement.toString());

            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next())
                    result = rs.getLong(1);
            }
        } catch (SQLException se) {
            // Driver errors become DBException tagged "radius", and any other failure becomes
            // SystemErrorException. The finally block logs the elapsed time on every path,
            // including failures.
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            stopWatch.stop();
            Log.db.debug("Finish in %s", stopWatch.toString());
        }
        return result;
    }

    /**
     * Get users created today
     *
     * @param conn       existing connection
     * @param role       privilege
     * @param domain     data domain
     * @param categories list of categories
     * @return count of users
     * @throws CyberixException
     */
    public long retrieveRadstatUsersCreatedTodayCount(Connection conn, UserDetails role, String domain, String[] categories) throws CyberixException {
        SqlFilter filter = new SqlFilter();
        // The privilege clause for the caller's role is added first, so a caller-supplied domain
        // can only narrow the rows the role may already see.
        filter.put(DomainUtils.getReverseDomainClause(null, Radstat.userdomain.name(), role));

        if (domain != null) {
            // Если начинается с точки, то нужно добавлять все вложенные домены
            // иначе проверяем полное совпадение
            if (domain.startsWith(".")) {
                // userdomain is stored reversed, as the REVERSE calls in this class show. For
                // ".a.b" the reversed text is "b.a.". Dropping its last character gives the exact
                // match "b.a", and the escaped prefix "b.a." plus % matches every nested domain
                // such as "b.a.c".
                String reverseDomain = StringUtils.reverse(domain);
                filter.put(
                        " ( " + Radstat.userdomain.name() + "= ? OR " +
                        Radstat.userdomain.name() + " LIKE ? ) ",
                        reverseDomain.substring(0, reverseDomain.length() - 1),
                        CommonUtils.escapeLike(reverseDomain) + '%'
                );
            } else
                filter.put(Radstat.userdomain.name() + " = REVERSE(?) ", domain);
        }
        // Null or empty categories add no clause. For {"x","y"} the clause is "category = ? OR
        // category = ?", with the two values bound in array order.
        if (categories != null && categories.length > 0) {
            String categoryWhere = Arrays.stream(categories)
                    .map(cat -> Radstat.category.name() + " = ?")
                    .collect(Collectors.joining(" OR "));
            filter.put(categoryWhere, (Object[]) categories);
        }

        // CURDATE() is compared as midnight of the database's current day. Because the test is
        // strictly greater, rows stamped exactly at midnight are not counted.
        filter.put(Radstat.create_date.name() + " > CURDATE()");

        return retrieveRadstatUsersCount(conn, filter);
    }

    /**
     * Get users count with 'free' filter
     *
     * @param conn       existing connection
     * @param role       privilege
     * @param domain     data domain
     * @param categories list of categories
     * @return count of users
     * @throws CyberixException
     */
    public long retrieveRadstatUsersCountWithFreeFilter(Connection conn, UserDetails role,
                                                        String domain, String[] categories) throws CyberixException {
        // Differs from the field-filter variant only in how SqlTools builds the WHERE clause. The
        // counting itself is shared.
        SqlFilter filter = SqlTools.constructRadstatUserQueryWhereClause(domain, role, categories);
        return retrieveRadstatUsersCount(conn, filter);
    }

    /**
     * Get users count with fixed users query fields filter
     *
     * @param conn         existing connection
     * @param role         privilege
     * @param domain       data domain
     * @param categories   list of categories
     * @param fieldFilters fixed user query fields filter
     * @return count of users
     * @throws CyberixException
     */
    public long retrieveRadstatUsersCountWithFieldsFilter(Connection conn, UserDetails role,
                                                          String domain, String[] categories,
                                                          NbiRadiusUserFilter fieldFilters) throws CyberixException {
        // Uses the same filter builder as retrieveRadstatUsersWithFieldsFilter, so this total
        // matches the rows that the listing pages through.
        SqlFilter filter = SqlTools.constructRadstatUserWhereQueryWithFieldFilters(domain, role, categories, fieldFilters);
        return retrieveRadstatUsersCount(conn, filter);
    }

    /**
     * Main method for users retrieving
     *
     * @param conn       database connection
     * @param role       auth data
     * @param domain     domain
     * @param categories user categories
     * @param startIndex start index
     * @param count      count of users
     * @param order      field in radstat table for sorting
     * @param orderType  sort type
     * @param filter     user fields filter
     * @return list of NbiRadiusUserFlat objects
     * @throws CyberixException on any issues
     */
    public List<NbiRadiusUserFlat> retrieveRadstatUsersWithFieldsFilter(Connection conn,
                                                                        UserDetails role, String domain, String[] categories,
                                                                        int startIndex, int count, String order,
                                                                        OrderLimitCause.OrderType orderType,
                                                                        NbiRadiusUserFilter filter) throws CyberixException {
        StringBuilder sql = null;
        List<NbiRadiusUserFlat> result = new LinkedList<>();

        // Dates and times are shown with the MEDIUM time style. Seconds are dropped (SHORT style)
        // as soon as any requested category is voucher or voucher_bras.
        int timeFormat = DateFormat.MEDIUM;

        // categories must not be null here, because the for-each loop iterates the array directly.
        for (String category : categories) {
            if (UserCategory.voucher.name().equals(category) || UserCategory.voucher_bras.name().equals(category))
                timeFormat = DateFormat.SHORT;
        }

        // The formatter uses the JVM default locale. It is shared by every date field of every row
        // mapped below.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, timeFormat);
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try {
            SqlFilter sqlFilter = SqlTools.constructRadstatUserWhereQueryWithFieldFilters(domain, role, categories, filter);

            sql = new StringBuilder();
            // REVERSE turns the stored domain back into readable order. The alias keeps the column
            // name, so the row mapper can still read it by Radstat.userdomain's name.
            sql.append(String.format("SELECT %1$s, REVERSE(%2$s) as %2$s, %3$s, %4$s, %5$s, %6$s, %7$s, %8$s, %9$s, %10$s, %11$s, %12$s, " +
                            "%13$s, %14$s, %15$s, %16$s, %17$s, %18$s, %19$s, %20$s, %21$s, %22$s, %23$s, %24$s, %25$s, %26$s, " +
                            "%27$s, %28$s, %29$s, %30$s, %31$s FROM %32$s WHERE %33$s",
                    Radstat.username,
                    Radstat.userdomain,
                    Radstat.create_date,
                    Radstat.mac,
                    Radstat.ssid,
                    Radstat.family,
                    Radstat.name,
                    Radstat.country,
                    Radstat.state,
                    Radstat.location,
                    Radstat.devision,
                    Radstat.positio,
                    Radstat.email,
                    Radstat.phone,
                    Radstat.deactivated,
                    Radstat.deactivation_until,
                    Radstat.tariff_name,
                    Radstat.validity_period,
                    Radstat.user_update_date,
                    Radstat.legal_id,
                    Radstat.organization,
                    Radstat.category,
                    Radstat.operator_family,
                    Radstat.operator_name,
                    Radstat.operator_phone,
                    Radstat.advertising,
                    Radstat.hotspotinactive,
                    Radstat.dev_os,
                    Radstat.dev_vendor,
                    Radstat.dev_browser,
                    Radstat.dev_type,
                    "radstat",
                    sqlFilter.getWhereClause()));

            // Only a name that Radstat.valueOf accepts may reach the ORDER BY text, and an unknown
            // name fails with INCORRECT_ORDER_BY_VALUE. A null orderType falls back to ASC. Adding
            // id as a second key gives rows with equal sort values a fixed order, so pages neither
            // overlap nor skip rows.
            if (!StringUtils.isEmpty(order)) {
                try {
                    Radstat.valueOf(order);
                    String oType = orderType == null ? "ASC" : orderType.name();
                    sql.append(String.format(" ORDER BY %s %s, %s %s", order, oType, Radstat.id, oType));
                } catch (IllegalArgumentException exception) {
                    throw new CyberixException(ErrorCode.INCORRECT_ORDER_BY_VALUE, exception);
                }
            } else sql.append(String.format(" ORDER BY %s ASC", Radstat.id));

            // MySQL-style LIMIT offset,count. For example, startIndex 20 and count 10 return the
            // 21st to 30th matching rows.
            sql.append(String.format(" LIMIT %d,%d", startIndex, count));
            Log.db.debug("SQL statement: %s", sql.toString());

            try (PreparedStatement statement = conn.prepareStatement(sql.toString())) {
                setParamsToStatement(statement, sqlFilter.getParameters());
                try (ResultSet rs = statement.executeQuery()) {
                    Log.db.debug(statement.toString());
                    while (rs.next()) {
                        NbiRadiusUserFlat user = new NbiRadiusUserFlat();
                        user.setUserName(rs.getString(Radstat.username.name()));
                        user.setUserDomain(rs.getString(Radstat.userdomain.name()));
                        // Each timestamp is formatted only when it is non-null, so missing dates
                        // leave the corresponding field unset.
                        Date createDate = rs.getTimestamp(Radstat.create_date.name());
                        if (createDate != null)
                            user.setCreateDate(dateFormat.format(createDate));
                        try {
                            Date userUpdateDate = rs.getTimestamp(Radstat.user_update_date.name());
                            // A timestamp whose string form equals this fixed value is handled
                            // like null and leaves the update date unset. If reading the column
                            // fails, only a warning is logged and the row is still returned.
                            if (userUpdateDate != null && !userUpdateDate.toString().equals("1971-01-01 00:00:01.0"))
                                user.setUserUpdateDate(dateFormat.format(userUpdateDate));
                        } catch (SQLException exception) {
                            Log.db.warn(exception);
                        }
                        user.setMac(rs.getString(Radstat.mac.name()));
                        user.setSsid(rs.getString(Radstat.ssid.name()));
                        user.setFamily(rs.getString(Radstat.family.name()));
                        user.setName(rs.getString(Radstat.name.name()));
                        user.setDevision(rs.getString(Radstat.devision.name()));
                        user.setPosition(rs.getString(Radstat.positio.name()));
                        user.setOrganization(rs.getString(Radstat.organization.name()));
                        user.setCountry(rs.getString(Radstat.country.name()));
                        user.setState(rs.getString(Radstat.state.name()));
                        user.setLocation(rs.getString(Radstat.location.name()));
                        user.setEmail(rs.getString(Radstat.email.name()));
                        user.setPhone(rs.getString(Radstat.phone.name()));
                        user.setDeactivated(rs.getBoolean(Radstat.deactivated.name()));
                        Date deactUntil = rs.getTimestamp(Radstat.deactivation_until.name());
                        if (deactUntil != null)
                            user.setDeactivationUntil(dateFormat.format(deactUntil));
                        user.setTariff_name(rs.getString(Radstat.tariff_name.name()));
                        // getObject keeps SQL NULL as null, whereas getInt would turn it into 0.
                        // The null check below depends on this.
                        user.setValidity_period((Integer) rs.getObject(Radstat.validity_period.name()));

                        // The valid-until date is set only when both the validity period and the
                        // create date are present.
                        if (user.getValidity_period() != null) {
                            if (user.getCreateDate() != null) {
                                Date validUntil = rs.getTimestamp(Radstat.create_date.name());
                                // The create timestamp is read again so the earlier value is not
                                // changed. validity_period is treated as minutes: 90 adds
                                // 90*60*1000 = 5,400,000 ms, so a user created at 10:00 is valid
                                // until 11:30.
                                validUntil.setTime(validUntil.getTime() + (Long.valueOf(user.getValidity_period()) * 60 * 1000));
                                user.setValidUntil(dateFormat.format(validUntil));
                            }
                        }

                        user.setLegalId(rs.getString(Radstat.legal_id.name()));
                        user.setCategory(rs.getString(Radstat.category.name()));
                        user.setClientFamily(rs.getString(Radstat.operator_family.name()));
                        user.setClientName(rs.getString(Radstat.operator_name.name()));
                        user.setClientPhone(rs.getString(Radstat.operator_phone.name()));
                        user.setAdvertisingPermitted(rs.getBoolean(Radstat.advertising.name()));
                        user.setHotspotInactive(rs.getBoolean(Radstat.hotspotinactive.name()));
                        user.setDeviceOs(rs.getString(Radstat.dev_os.name()));
                        user.setDeviceVendor(rs.getString(Radstat.dev_vendor.name()));
                        user.setDeviceBrowser(rs.getString(Radstat.dev_browser.name()));
                        user.setDeviceType(rs.getInt(Radstat.dev_type.name()));

                        // get user's mac`s address
                        RadiusUser radUser = new RadiusUser(user.getUserName(), user.getUserDomain());
                        // Runs one attribute lookup for every row. The values of all
                        // Calling-Station-Id attributes become the user's MAC list, which is
                        // always set, and is empty when there are none.
                        fillAttributeObj(radUser);
                        List<RadiusAttrObj> macsListAttr = radUser.getAttrList("Calling-Station-Id");

                        if (macsListAttr != null && !macsListAttr.isEmpty()) {
                            List<String> macsList = macsListAttr.stream()
                                    .map(RadiusAttrObj::getValue)
                                    .collect(Collectors.toList());
                            Log.l.debug("Macs List of user: " + user.getUserName() + "; macList: " + macsList);
                            if (!macsList.isEmpty())
                                user.setMacsList(macsList);
                            else
                                user.setMacsList(new ArrayList<>());
                        } else
                            user.setMacsList(new ArrayList<>());

                        result.add(user);
                    }
                }
            }
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (CyberixException ee) {
            throw ee;
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            stopWatch.stop();
            Log.db.debug("Finish in %s", stopWatch.toString());
        }

        return result;
    }

    /**
     * Get grouped statistic on users by certain field
     *
     * @param startTime start datetime
     * @param endTime   end datetime
     * @param apDomain  Ap domain
     * @param type      ssid type
     * @param groupBy   field to group by
     * @param update    filter by user_update_date instead of create_date
     * @param nasIp     bras/ap ip addr pattern
     * @return response object with statistic data
     * @throws CyberixException on any issues
     */
    public NbiGraphItemResponse getRadstatUsersGroupBy(Date startTime, Date endTime, String apDomain, StatisticCons.ClientType type, String groupBy, boolean update, String nasIp) throws CyberixException {
        // Every comma-separated entry of groupBy must be a Radstat column, because groupBy is
        // spliced into the SQL twice below.
        checkRadstatColumns(groupBy);
        // The update flag decides whether the time window applies to user_update_date or to
        // create_date.
        StringBuilder where = new StringBuilder(update ? "user_update_date>=? and user_update_date<?" : "create_date>=? and create_date<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, !update));

        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain, null, Radstat.apdomain.name(), true));
        }

        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null, Radstat.userdomain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        // When nasIp is null no clause is added. Otherwise its escaped LIKE pattern becomes
        // parameter 3.
        if (nasIp != null) {
            where.append(" and ").append(Radstat.nasipaddress.name()).append(" LIKE ?");
        }

        // CONCAT joins the grouped columns into one key per group. For example, groupBy "ssid"
        // yields one row per SSID with its count.
        String sql = String.format(
                "select concat(%s), count(*) from radstat where %s group by %s",
                groupBy,
                where.toString(),
                groupBy);
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try (Connection conn = getRadiusReplicaConnection()) {
            setSqlInfo(conn, sql);

            List<NbiRadiusItemGraphSingle> list = new ArrayList<>();
            try (PreparedStatement statement = conn.prepareStatement(sql)) {
                // Fixed indexes 1 to 3 require that the ssid-type and domain clauses add no
                // placeholders of their own.
                statement.setTimestamp(1, new java.sql.Timestamp(startTime.getTime()));
                statement.setTimestamp(2, new java.sql.Timestamp(endTime.getTime()));
                if (nasIp != null)
                    statement.setString(3, CommonUtils.escapeLike(nasIp));

                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        final String key = resultSet.getString(1);
                        final long value = resultSet.getLong(2);

                        // In MySQL, CONCAT returns NULL when any argument is NULL, so groups with
                        // a NULL column are left out of the list. Their rows are still included in
                        // the total computed below.
                        if (key == null)
                            continue;

                        list.add(new NbiRadiusItemGraphSingle(key, value));
                    }
                }
            }

            // get radstat users/vouchers count
            sql = String.format("select count(*) from radstat where %s", where.toString());
            setSqlInfo(conn, sql);

            long total = 0;
            // The total reuses the same WHERE text and the same bindings. Because of the skipped
            // NULL keys, it can be larger than the sum of the listed counts.
            try (PreparedStatement statement = conn.prepareStatement(sql)) {
                statement.setTimestamp(1, new java.sql.Timestamp(startTime.getTime()));
                statement.setTimestamp(2, new java.sql.Timestamp(endTime.getTime()));
                if (nasIp != null)
                    statement.setString(3, CommonUtils.escapeLike(nasIp));

                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        total = resultSet.getLong(1);
                    }
                }
            }

            NbiGraphItemResponse response = new NbiGraphItemResponse(
                    new NbiRadiusItemGraphArray(list.toArray(new NbiRadiusItemGraphSingle[list.size()])));
            // The overall row count travels as a decimal string in the response detail.
            response.setDetail(Long.toString(total));

            return response;
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            stopWatch.stop();
            Log.db.debug("Finish in %s", stopWatch.toString());
        }
    }

    /**
     * Checks that every comma separated entry is a radstat column
     *
     * @param columns comma separated column names
     * @throws CyberixException if an entry is not a radstat column
     */
    private static void checkRadstatColumns(String columns) throws CyberixException {
        // Entries are trimmed, so "ssid, mac" passes. An empty string splits into a single empty
        // entry, which valueOf rejects. Any rejected entry reports INCORRECT_ORDER_BY_VALUE.
        for (String column : columns.split(",")) {
            try {
                Radstat.valueOf(column.trim());
            } catch (IllegalArgumentException exception) {
                throw new CyberixException(ErrorCode.INCORRECT_ORDER_BY_VALUE, exception);
            }
        }
    }

    /**
     * Get average sessions count by day of week
     *
     * @param startTime start datetime
     * @param endTime   end datetime
     * @param apDomain  Ap domain
     * @param type      ssid type
     * @param nasIp     bras/ap ip addr pattern
     * @return response object with statistic data
     * @throws CyberixException on any issues
     */
    public NbiGraphItemResponse getAverageSessionsByDayOfWeek(Date startTime, Date endTime,
                                                              String apDomain, StatisticCons.ClientType type, String nasIp) throws CyberixException {
        // The time window is applied to radacct session start times. Domains are taken from
        // radacct's own domain and AP-domain columns.
        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));

        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }

        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null, Radacct.domain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        if (nasIp != null) {
            where.append(" and ").append(Radacct.nasipaddress.name()).append(" LIKE ?");
        }

        // The inner query counts sessions per calendar date, and the outer query averages those
        // counts per DAYOFWEEK (1 is Sunday, 7 is Saturday). Dates with no sessions produce no
        // inner row, so they are not averaged in as zero. Two Mondays with 10 and 20 sessions give
        // key 2 and value 15.0.
        String sql = String.format("select DAYOFWEEK(a.day), AVG(a.sessions) FROM (select DATE(acctstarttime) as day, count(*) as sessions from radacct where %s group by day) as a group by DAYOFWEEK(a.day)",
                where.toString());
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try (Connection conn = getRadiusReplicaConnection()) {
            try (PreparedStatement statement = conn.prepareStatement(sql)) {
                setSqlInfo(conn, sql);
                // Parameter positions follow the same layout as in getRadstatUsersGroupBy: start
                // time, end time, then the optional NAS pattern.
                statement.setTimestamp(1, new java.sql.Timestamp(startTime.getTime()));
                statement.setTimestamp(2, new java.sql.Timestamp(endTime.getTime()));
                if (nasIp != null)
                    statement.setString(3, CommonUtils.escapeLike(nasIp));

                List<NbiRadiusItemGraphSingle> list = new ArrayList<>();
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        // The weekday number becomes the item key as text, and the average is kept
                        // as a double.
                        list.add(new NbiRadiusItemGraphSingle(Integer.toString(resultSet.getInt(1)), resultSet.getDouble(2)));
                    }
                }

                return new NbiGraphItemResponse(
                        new NbiRadiusItemGraphArray(list.toArray(new NbiRadiusItemGraphSingle[list.size()])));
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            stopWatch.stop();
            Log.db.debug("Finish in %s", stopWatch.toString());
        }
    }


    /**
     * Получить среднее число сессий на каждый час суток
     *
     * @param startTime время начала интервала
     * @param endTime   время конца интервала
     * @param apDomain  домен точки доступа
     * @param type      тип SSID
     * @param nasIp     маска поиска ip-адреса контроллера
     * @return список объектов: час и среднее число сессий
     * @throws CyberixException в случае ошибки базы данных или неожиданной ошибки
     */
    public NbiGraphItemResponse getAverageSessionsByHourOfDay(Date startTime, Date endTime,
                                                              String apDomain,
                                                              StatisticCons.ClientType type,
                                                              String nasIp) throws
        CyberixException {
        // The window is half-open, so a record starting exactly at endTime is left out.
        // Placeholders 1 and 2 are bound to startTime and endTime below.
        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));
        // The access point filter is added only for a non-empty value; null or an empty string
        // leaves acctapdomain unrestricted.
        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain,
                                                           null,
                                                           Radacct.acctapdomain.name(),
                                                           true));
        }
        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null,
                                                 Radacct.domain.name(),
                                                 RequestInfo.getCurrent()
                                                     .getUserDetails().getDomains(),
                                                 true));
        // The controller IP condition is appended last so that its placeholder is number 3. The
        // binding below relies on the clauses appended before it adding no placeholders of their
        // own. A non-null but empty nasIp still adds the condition.
        if (nasIp != null) {
            where.append(" and ").append(Radacct.nasipaddress.name()).append(" LIKE ?");
        }

        // The doubled percent signs come out of String.format as single ones for DATE_FORMAT. The
        // inner query counts sessions per calendar-hour bucket and the outer query averages those
        // counts per hour of day. Example: if hour 10 had 4, 6 and 8 sessions on three days, the
        // result for "10" is 6.0. An hour with no sessions on some day has no bucket, so that day
        // does not lower the average.
        String sql = String.format(
            "select HOUR(a.hour), AVG(a.sessions) FROM " +
                "(select DATE_FORMAT(acctstarttime, '%%Y-%%m-%%d %%H') as hour, count(*) as sessions from radacct where %s group by hour) as a " +
                "group by HOUR(a.hour)",
            where.toString());

        // The stopwatch covers obtaining the connection, running the query and mapping rows. It is
        // stopped in finally, so the duration is logged on failure as well.
        StopWatch watch = new StopWatch();
        watch.start();
        // Try-with-resources closes the statement before the connection, whether the method
        // returns or throws.
        try (
            Connection conn = getRadiusReplicaConnection();
            PreparedStatement statement = conn.prepareStatement(sql)
        ){
            setSqlInfo(conn, sql);
            // A null startTime or endTime fails here, inside the try, and reaches the caller as
            // SystemErrorException.
            statement.setTimestamp(1, new Timestamp(startTime.getTime()));
            statement.setTimestamp(2, new Timestamp(endTime.getTime()));
            if (nasIp != null) {
                // This is bound only when the LIKE condition was appended above, which keeps
                // parameter index and SQL text in step.
                statement.setString(3, CommonUtils.escapeLike(nasIp));
            }
            ArrayList<NbiRadiusItemGraphSingle> list = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()){
                while (resultSet.next()) {
                    // Labels are hour numbers from 0 to 23 as strings. JDBC getInt and getDouble
                    // turn SQL NULL into 0. Hours without data are missing from the list rather
                    // than filled with zero.
                    list.add(new NbiRadiusItemGraphSingle(Integer.toString(resultSet.getInt(1)),
                                                          resultSet.getDouble(2)));
                }
            }
            // An empty result set gives an empty array, not an error.
            return new NbiGraphItemResponse(new NbiRadiusItemGraphArray(
                list.toArray(new NbiRadiusItemGraphSingle[list.size()])));
        } catch (CyberixException ee) {
            // An CyberixException is rethrown as is so that the generic Exception branch does not
            // wrap an error that is already typed.
            throw ee;
        } catch (SQLException se) {
            // The logged SQL text shows placeholders, not the bound values.
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            // Any other failure, including null arguments, becomes SystemErrorException with the
            // original exception as its cause.
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    /**
     * Получить среднее значение поля сессии на каждый день недели
     *
     * @param startTime время начала интервала
     * @param endTime   время конца интервала
     * @param apDomain  домен точки доступа
     * @param type      тип SSID
     * @param field     поле для вывода
     * @return список объектов: день недели и среднее значение
     * @throws CyberixException в случае ошибки базы данных или неожиданной ошибки
     */
    public NbiGraphItemResponse getAverageValueByDayOfWeek(Date startTime, Date endTime,
                                                           String apDomain,
                                                           StatisticCons.ClientType type,
                                                           String field) throws CyberixException {
        // The filters match the hourly session method except that there is no controller IP
        // condition, so only placeholders 1 and 2 exist.
        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain,
                                                           null,
                                                           Radacct.acctapdomain.name(),
                                                           true));
        }
        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null,
                                                 Radacct.domain.name(),
                                                 RequestInfo.getCurrent()
                                                     .getUserDetails().getDomains(),
                                                 true));

        // This is a single-level query: it averages the chosen column over every matching record,
        // grouped by MySQL DAYOFWEEK (1 is Sunday, 7 is Saturday). radacctColumn runs before the
        // try, so an unknown or null field name escapes as the enum lookup's runtime exception,
        // neither wrapped nor timed.
        String sql = String.format(
            "select DAYOFWEEK(acctstarttime), AVG(%s) from radacct where %s group by DAYOFWEEK(acctstarttime)",
            radacctColumn(field),
            where.toString());
        Log.l.error(sql);

        // Timing starts only after the SQL is built, so failures in building the WHERE text or the
        // column lookup are not logged here.
        StopWatch watch = new StopWatch();
        watch.start();
        try (
            Connection conn = getRadiusReplicaConnection();
            PreparedStatement statement = conn.prepareStatement(sql)
        ){
            setSqlInfo(conn, sql);
            statement.setTimestamp(1, new Timestamp(startTime.getTime()));
            // Only two parameters are bound because this method has no controller IP condition.
            statement.setTimestamp(2, new Timestamp(endTime.getTime()));
            ArrayList<NbiRadiusItemGraphSingle> list = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()){
                while (resultSet.next()) {
                    // Labels are weekday numbers "1" to "7", and only weekdays that appear in the
                    // data are present.
                    list.add(new NbiRadiusItemGraphSingle(Integer.toString(resultSet.getInt(1)),
                                                          resultSet.getDouble(2)));
                }
            }
            return new NbiGraphItemResponse(new NbiRadiusItemGraphArray(
                list.toArray(new NbiRadiusItemGraphSingle[list.size()])));
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            // DBException keeps the SQLException as its cause and its message as the detail.
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            watch.stop();
            // This runs after the return value is built or the exception is thrown, so every call
            // logs exactly one duration.
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    /**
     * Получить среднее значение поля на клиента в день, группируя по дням недели
     *
     * @param startTime время начала интервала
     * @param endTime   время конца интервала
     * @param apDomain  домен точки доступа
     * @param type      тип SSID
     * @param field     тип информации для вывода
     * @param nasIp     маска по ip-адресу контроллера
     * @return список объектов: день недели и среднее значение
     * @throws CyberixException в случае ошибки базы данных или неожиданной ошибки
     */
    public NbiGraphItemResponse getAverageUserValuePerDayByDayOfWeek(Date startTime, Date endTime,
                                                                     String apDomain,
                                                                     StatisticCons.ClientType type,
                                                                     String field,
                                                                     String nasIp) throws
        CyberixException {
        // The WHERE text is built the same way as in the hourly session method, including the
        // optional LIKE condition as placeholder 3.
        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain,
                                                           null,
                                                           Radacct.acctapdomain.name(),
                                                           true));
        }
        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null,
                                                 Radacct.domain.name(),
                                                 RequestInfo.getCurrent()
                                                     .getUserDetails().getDomains(),
                                                 true));
        if (nasIp != null) {
            where.append(" and ").append(Radacct.nasipaddress.name()).append(" LIKE ?");
        }

        String sql;
        // Session time is the only field that is capped. Each client's total for one date is
        // limited to 86400 seconds, one day. Example: a client whose sessions add up to 90000
        // seconds on one date counts as 86400.
        if (Radacct.acctsessiontime.name().equals(field)) {
            // The inner query sums the column per date and per callingstationid, and the outer
            // query averages these per-client daily values by weekday. Example: if over two
            // Mondays the client-days had 100, 300 and 200, the result for "2" is 200.0.
            sql = String.format(
                "select DAYOFWEEK(a.day), AVG(a.value) from (select DATE(acctstarttime) as day, LEAST(SUM(%s), 86400) as value from radacct where %s group by day, callingstationid) a " +
                    "group by DAYOFWEEK(a.day)",
                radacctColumn(field),
                where.toString());
        } else {
            // Every other column uses the same two-level shape without the cap.
            sql = String.format(
                "select DAYOFWEEK(a.day), AVG(a.value) from (select DATE(acctstarttime) as day, SUM(%s) as value from radacct where %s group by day, callingstationid) a " +
                    "group by DAYOFWEEK(a.day)",
                radacctColumn(field),
                where.toString());
        }
        StopWatch watch = new StopWatch();
        watch.start();
        try (
            Connection conn = getRadiusReplicaConnection();
            PreparedStatement statement = conn.prepareStatement(sql)
        ){
            setSqlInfo(conn, sql);
            statement.setTimestamp(1, new Timestamp(startTime.getTime()));
            statement.setTimestamp(2, new Timestamp(endTime.getTime()));
            if (nasIp != null) {
                // Parameter 3 exists only when the controller IP condition was appended, matching
                // the check at the end of the WHERE building.
                statement.setString(3, CommonUtils.escapeLike(nasIp));
            }
            ArrayList<NbiRadiusItemGraphSingle> list = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()){
                while (resultSet.next()) {
                    // A client-day whose sum is NULL is skipped by AVG, and a weekday whose values
                    // are all NULL is read as 0.0.
                    list.add(new NbiRadiusItemGraphSingle(Integer.toString(resultSet.getInt(1)),
                                                          resultSet.getDouble(2)));
                }
            }
            return new NbiGraphItemResponse(new NbiRadiusItemGraphArray(
                list.toArray(new NbiRadiusItemGraphSingle[list.size()])));
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    /**
     * Получить среднюю дневную сумму поля, группируя по дням недели
     *
     * @param startTime время начала интервала
     * @param endTime   время конца интервала
     * @param apDomain  домен точки доступа
     * @param type      тип SSID
     * @param field     тип информации для вывода
     * @param nasIp     маска по ip-адресу контроллера
     * @return список объектов: день недели и среднее значение
     * @throws CyberixException в случае ошибки базы данных или неожиданной ошибки
     */
    public NbiGraphItemResponse getAverageDayValueByDayOfWeek(Date startTime, Date endTime,
                                                              String apDomain,
                                                              StatisticCons.ClientType type,
                                                              String field,
                                                              String nasIp) throws
        CyberixException {
        // The filters match the per-client daily method, so the same three-placeholder layout
        // applies.
        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain,
                                                           null,
                                                           Radacct.acctapdomain.name(),
                                                           true));
        }
        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null,
                                                 Radacct.domain.name(),
                                                 RequestInfo.getCurrent()
                                                     .getUserDetails().getDomains(),
                                                 true));
        if (nasIp != null) {
            where.append(" and ").append(Radacct.nasipaddress.name()).append(" LIKE ?");
        }

        // Unlike the per-client variant, the inner query sums all clients together per date, then
        // averages these daily totals by weekday. Example: two Mondays with totals 1000 and 3000
        // give 2000.0 for "2". A date with no records adds no row and so does not lower the
        // average.
        String sql = String.format(
            "select DAYOFWEEK(a.day), AVG(a.value) from (select DATE(acctstarttime) as day, SUM(%s) as value from radacct where %s group by day) a " +
                "group by DAYOFWEEK(a.day)",
            radacctColumn(field),
            where.toString());
        StopWatch watch = new StopWatch();
        watch.start();
        try (
            Connection conn = getRadiusReplicaConnection();
            PreparedStatement statement = conn.prepareStatement(sql)
        ){
            setSqlInfo(conn, sql);
            statement.setTimestamp(1, new Timestamp(startTime.getTime()));
            statement.setTimestamp(2, new Timestamp(endTime.getTime()));
            if (nasIp != null) {
                statement.setString(3, CommonUtils.escapeLike(nasIp));
            }
            ArrayList<NbiRadiusItemGraphSingle> list = new ArrayList<>();

            // Each row is one weekday present in the data, in whatever order the database returns
            // it.
            try (ResultSet resultSet = statement.executeQuery()){
                while (resultSet.next()) {
                    list.add(new NbiRadiusItemGraphSingle(Integer.toString(resultSet.getInt(1)),
                                                          resultSet.getDouble(2)));
                }
            }
            return new NbiGraphItemResponse(new NbiRadiusItemGraphArray(
                list.toArray(new NbiRadiusItemGraphSingle[list.size()])));
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    /**
     * Получить среднее значение поля на клиента за час по каждому часу суток
     *
     * @param startTime время начала интервала
     * @param endTime   время конца интервала
     * @param apDomain  домен точки доступа
     * @param type      тип SSID
     * @param field     тип информации для вывода
     * @param nasIp     маска для поиска по ip-адресу контроллера
     * @return список объектов: час и среднее значение
     * @throws CyberixException в случае ошибки базы данных или неожиданной ошибки
     */
    public NbiGraphItemResponse getAverageUserValuePerHourByHourOfDay(Date startTime, Date endTime,
                                                                      String apDomain,
                                                                      StatisticCons.ClientType type,
                                                                      String field,
                                                                      String nasIp) throws
        CyberixException {
        // The WHERE text is built the same way as in the other hourly method, with the optional
        // LIKE condition as placeholder 3.
        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain,
                                                           null,
                                                           Radacct.acctapdomain.name(),
                                                           true));
        }
        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null,
                                                 Radacct.domain.name(),
                                                 RequestInfo.getCurrent()
                                                     .getUserDetails().getDomains(),
                                                 true));
        if (nasIp != null) {
            where.append(" and ").append(Radacct.nasipaddress.name()).append(" LIKE ?");
        }

        String sql;
        // Session time per client per calendar hour is capped at 3600 seconds, one hour. Example:
        // a client whose sessions add up to 5000 seconds in one hour bucket counts as 3600.
        if (Radacct.acctsessiontime.name().equals(field)) {
            // The inner query buckets by calendar hour and client, and the outer query averages
            // those values per hour of day. Example: at hour 9, client-buckets of 600, 1200 and
            // 1800 average 1200.0.
            sql = String.format(
                "select HOUR(a.hour), AVG(a.value) from (select DATE_FORMAT(acctstarttime, '%%Y-%%m-%%d %%H') as hour, LEAST(SUM(%s), 3600) as value from radacct where %s group by hour, callingstationid) a " +
                    "group by HOUR(a.hour)",
                radacctColumn(field),
                where.toString());
        } else {
            // Other columns are summed per client and hour bucket without a cap.
            sql = String.format(
                "select HOUR(a.hour), AVG(a.value) from (select DATE_FORMAT(acctstarttime, '%%Y-%%m-%%d %%H') as hour, SUM(%s) as value from radacct where %s group by hour, callingstationid) a " +
                    "group by HOUR(a.hour)",
                radacctColumn(field),
                where.toString());
        }
        StopWatch watch = new StopWatch();
        watch.start();
        try (
            Connection conn = getRadiusReplicaConnection();
            PreparedStatement statement = conn.prepareStatement(sql)
        ){
            setSqlInfo(conn, sql);
            statement.setTimestamp(1, new Timestamp(startTime.getTime()));
            statement.setTimestamp(2, new Timestamp(endTime.getTime()));
            if (nasIp != null) {
                statement.setString(3, CommonUtils.escapeLike(nasIp));
            }
            ArrayList<NbiRadiusItemGraphSingle> list = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()){
                while (resultSet.next()) {
                    // Labels are hour numbers, and hours with no client buckets are missing from
                    // the result.
                    list.add(new NbiRadiusItemGraphSingle(Integer.toString(resultSet.getInt(1)),
                                                          resultSet.getDouble(2)));
                }
            }
            return new NbiGraphItemResponse(new NbiRadiusItemGraphArray(
                list.toArray(new NbiRadiusItemGraphSingle[list.size()])));
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    /**
     * The column name comes from a Radacct constant, so only a constant's name can be formatted
     * into the SQL text. The name must match exactly, including case. Otherwise valueOf throws
     * IllegalArgumentException, and a null name throws NullPointerException.
     */
    private static String radacctColumn(String field) {
        return Radacct.valueOf(field).name();
    }




	/**
	 * Averages the hourly totals of the given column for each hour of day. The inner query sums
	 * field per calendar hour ('YYYY-MM-DD HH'), and the outer query averages those sums across
	 * days. For example, sums of 40 at 14h on one day and 20 at 14h on another give the row ("14",
	 * 30.0). Hours with no records in the range are left out rather than returned as zero. The
	 * field value is put straight into the SQL text, so it must be a valid column expression.
	 */
	public NbiGraphItemResponse getAverageHourValueByByHourOfDay(Date startTime, Date endTime, String apDomain, StatisticCons.ClientType type, String field, String nasIp)
			throws CyberixException
	{
		StringBuilder whereSql = new StringBuilder("acctstarttime>=? " + 
		"and " + "acctstarttime<?");

		// The binding below uses fixed indexes (1, 2 and then 3 for nasIp). Any clause appended
		// between them must therefore add no ? placeholders.
		whereSql.append(" and ").append(getSsidTypeFilter(type, null, false));
		
        // An empty apDomain is treated like null, and no AP-domain restriction is added.
        if (apDomain != null && !apDomain.isEmpty())
        {
        	whereSql.append(" and ").append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }    
        
        // This clause is always appended, so results are limited to the domains of the user in the
        // current request. This needs a current RequestInfo with user details.
        whereSql.append(" and ").append(DomainUtils.getDomainClause(null, Radacct.domain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));

		
        // Only a non-null nasIp adds the third placeholder. An empty string still adds the LIKE
        // clause.
        if (nasIp != null) {
        	whereSql.append(" and ").append(RadiusDBConstants.Radacct.nasipaddress.name()).append(" LIKE ?");
        }
		
		// The doubled %% survives String.format as a single %, which gives DATE_FORMAT its
		// '%Y-%m-%d %H' pattern. whereSql is passed as an argument, so any % inside it is not
		// interpreted.
		String sql = String.format("select "+
				"HOUR(a.hour), AVG(a.value) from (select "+
				"DATE_FORMAT(acctstarttime, '%%Y-%%m-%%d %%H') as hour, "+
				"SUM(%s) as value from " +
				"radacct where %s group by hour) a group by HOUR(a.hour)",
						field, whereSql.toString()
		);
		
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();		
				
        // query
		NbiGraphItemResponse code;		
		
		try {			
			// The connection, statement and result set are all closed by try-with-resources, even
			// when an exception leaves the block.
			try(Connection connection = getRadiusReplicaConnection()) {
	            try (PreparedStatement statement = connection.prepareStatement(sql)) {	          
	            	setSqlInfo(connection, sql);
	            	// The start bound is inclusive and the end bound is exclusive, matching >= and
	            	// < in the SQL.
	            	statement.setTimestamp(1, new Timestamp(startTime.getTime()));
	            	statement.setTimestamp(2, new Timestamp(endTime.getTime()));	     
	            	
            	    if (nasIp != null) {
	            		// Bound only when the LIKE clause was appended above, so index 3 always
	            		// matches a placeholder.
	            		statement.setString(3, CommonUtils.escapeLike(nasIp));
	            	}	            	
	            		           	
	            	List<NbiRadiusItemGraphSingle> graphList = new ArrayList<>();
	            	
	                try (ResultSet r = statement.executeQuery()){
	                    while (r.next()) {
	                    	// The hour of day (0 to 23) becomes the string label. A NULL average
	                    	// is read by getDouble as 0.0.
	                    	graphList.add(new NbiRadiusItemGraphSingle(
	                    			Integer.toString(r.getInt(1)),
	                    			r.getDouble(2)
	                    	));
	                    }
	                }

	                // code is assigned only on this success path. Every failure path throws, so
	                // the return below never sees it unassigned.
	                code = new NbiGraphItemResponse(
	                    		new NbiRadiusItemGraphArray(
	                    			graphList.toArray(new NbiRadiusItemGraphSingle[graphList.size()])	
	                    		)
	                );
	            }		
	        }
    		
		} catch (CyberixException ee) {
			// Rethrown unchanged so the generic Exception branch below does not wrap it a second
			// time.
			throw ee;
		} catch (SQLException se) {
			// The full SQL text is logged with the cause before it is wrapped in a DBException.
			Log.db.error("DB error, sql: " + sql, se);
			throw new DBException("radius", se, se.getMessage());
		} catch (Exception e) {
			Log.db.error("System error", e);
			throw new SystemErrorException(e, new Object[]{e.getMessage()});
		} finally {
			// Runs on both success and failure, so the elapsed time is always logged.
			stopWatch.stop();
            Log.db.debug("Finish in %s", stopWatch.toString());				
		}		
		
		return code;
	}	
	

	/**
	 * Averages the field over individual records grouped by hour of day, not over hourly totals.
	 * For example, records of 10 and 30 at 14h on one day and 20 at 14h on another give 20.0 here,
	 * where getAverageHourValueByByHourOfDay gives 30.0. This method has no NAS filter, so only
	 * two parameters are bound.
	 */
	public NbiGraphItemResponse getAverageValueByHourOfDay(Date startTime, Date endTime, String apDomain, StatisticCons.ClientType type, String field)
			throws CyberixException
	{
		StringBuilder whereSql = new StringBuilder("acctstarttime>=? " + "and " + "acctstarttime<?");

		whereSql.append(" and ").append(getSsidTypeFilter(type, null, false));
		
        if (apDomain != null && !apDomain.isEmpty())
        {
        	whereSql.append(" and ").append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }    
        
        whereSql.append(" and ").append(DomainUtils.getDomainClause(null, Radacct.domain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));

		
		// The field is inserted into the SQL text unescaped, like whereSql.
		String sql = String.format("select "+
				"HOUR(acctstarttime), AVG(%s) from radacct where %s group by HOUR(acctstarttime)",
						field, whereSql.toString()
		);
		
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();		
				
        // query
		NbiGraphItemResponse code;		
		
		try {
			
			try(Connection connection = getRadiusReplicaConnection()) {

	            try (PreparedStatement statement = connection.prepareStatement(sql)) {	          
	            	setSqlInfo(connection, sql);
	            	statement.setTimestamp(1, new Timestamp(startTime.getTime()));
	            	statement.setTimestamp(2, new Timestamp(endTime.getTime()));	            		           
	            	
	            	List<NbiRadiusItemGraphSingle> graphList = new ArrayList<>();
	            	
	                try (ResultSet r = statement.executeQuery()){
	                    while (r.next()) {
	                    	graphList.add(new NbiRadiusItemGraphSingle(
	                    			Integer.toString(r.getInt(1)),
	                    			r.getDouble(2)
	                    	));
	                    }
	                }

	                code = new NbiGraphItemResponse(
	                    		new NbiRadiusItemGraphArray(
	                    			graphList.toArray(new NbiRadiusItemGraphSingle[graphList.size()])	
	                    		)
	                );
	            }		
	        }
    		
		} catch (CyberixException ee) {
			throw ee;
		} catch (SQLException se) {
			Log.db.error("DB error, sql: " + sql, se);
			throw new DBException("radius", se, se.getMessage());
		} catch (Exception e) {
			Log.db.error("System error", e);
			throw new SystemErrorException(e, new Object[]{e.getMessage()});
		} finally {
			stopWatch.stop();
            Log.db.debug("Finish in %s", stopWatch.toString());				
		}		
		
		return code;
	}	
	
	
	/**
	 * Counts sessions that start in each slice of [start, stop). It returns one item per slice,
	 * stamped with the slice start and labelled null. If start is not before stop, the response
	 * holds an empty array.
	 */
	public NbiCodeRadiusTimeStatisticResponce getTotalSessionTimeStat(Date start, Date stop, long step, String apDomain, StatisticCons.ClientType type, String nasIp) throws CyberixException {
        Log.db.debug("Start %s, stop %s, step %d, apDomain %s, type %s", start, stop, step, apDomain, type);        
        
        List<NbiRadiusStatisticItemArray> rrdValues = new ArrayList<>();
        
        
		// Prepared once and reused for every slice. Only the bound parameters change between
		// executions.
		StringBuilder sql = new StringBuilder("select count(*) from radacct where acctstarttime>=? and acctstarttime<?");
		
		sql.append(" and ");
        sql.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty())
        {
        	sql.append(" and ").append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }     
        
        sql.append(" and ").append(DomainUtils.getDomainClause(null, Radacct.domain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        
		
		if (nasIp != null) {
			sql.append(" and ").append(RadiusDBConstants.Radacct.nasipaddress.name()).append(" LIKE ?");
        }		
		
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		
		try {
			
			try(Connection connection = getRadiusReplicaConnection()) {
                try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
                	setSqlInfo(connection, sql.toString());
                                    
                    // start is a local variable that is reassigned each pass, so the caller's
                    // start Date object is not replaced. The loop ends only if each rcStop is
                    // later than its start.
                    while (start.getTime() < stop.getTime()) {
                        Date rcStop = new Date();
                        // rcStop starts as a new Date. Its value after normalizeInterval, given
                        // start, stop and step, is used as the exclusive end of this slice.
                        TimeTools.normalizeInterval(start, rcStop, stop, step);

                        statement.setTimestamp(1, new Timestamp(start.getTime()));
                        statement.setTimestamp(2, new Timestamp(rcStop.getTime()));
                        
                        if (nasIp != null) {
                			// Rebound on every pass, although the value never changes between
                			// slices.
                			statement.setString(3, CommonUtils.escapeLike(nasIp));        			
                        }                        
                                                
                        int sum;
                        try (ResultSet r = statement.executeQuery()){                        
                            
                            // count(*) always returns one row. The else branch is only a fallback
                            // that reports zero.
                            if(r.next()) {
                            	sum = r.getInt(1);
                            } else {
                            	sum = 0;
                            }  
                            
                            NbiRadiusItemGraphSingle[] itemArray = new NbiRadiusItemGraphSingle[1];
                            itemArray[0] = new NbiRadiusItemGraphSingle(null, sum);
                            
    						NbiRadiusStatisticItemArray array = 
    								new NbiRadiusStatisticItemArray(start.getTime(), new NbiRadiusItemGraphArray(itemArray));  
    						
    						rrdValues.add(array);
                        }
                        // The next slice begins exactly where this one ended. With the half-open
                        // bounds, each record is counted in at most one slice.
                        start = rcStop;
                    }
                }
    		}
		} catch (CyberixException ee) {
			throw ee;
		} catch (SQLException se) {
			Log.db.error("DB error, sql: " + sql.toString(), se);
			throw new DBException("radius", se, se.getMessage());
		} catch (Exception e) {
			Log.db.error("System error", e);
			throw new SystemErrorException(e, new Object[]{e.getMessage()});
		} finally {
			stopWatch.stop();
            Log.db.debug("Finish in %s", stopWatch.toString());			
		}	        
				
		// Reached only when no exception was thrown, so rrdValues holds every completed slice.
		NbiCodeRadiusTimeStatisticResponce responce = new NbiCodeRadiusTimeStatisticResponce();  
	  
		responce.setResponse(
				new NbiRadiusStatisticArray(
					rrdValues.toArray(new NbiRadiusStatisticItemArray[rrdValues.size()])
				) 
		);
		
		
		return responce;
    } 	
	
	
	/**
	 * Sums the column named by traffic.getAcctField() for each slice of [start, stop). Each value
	 * is labelled with the traffic enum name and stamped with the slice start. The slicing follows
	 * the same rules as getTotalSessionTimeStat.
	 */
	public NbiCodeRadiusTimeStatisticResponce getTotalTrafficTimeStat(Date start, Date stop, long step, String apDomain, StatisticCons.ClientType type, StatisticCons.TrafficType traffic, String nasIP) throws CyberixException {
        Log.db.debug("Start %s, stop %s, step %d, apDomain %s, type %s", start, stop, step, apDomain, type);        
        
        List<NbiRadiusStatisticItemArray> rrdValues = new ArrayList<>();
        
		// The column name comes from the TrafficType constant and is written into the SQL text,
		// not bound.
		StringBuilder sql = new StringBuilder(String.format("select SUM(%s) from radacct where acctstarttime>=? and acctstarttime<?", traffic.getAcctField()));
		
		sql.append(" and ");		
        sql.append(getSsidTypeFilter(type, null, false));
        
        if (apDomain != null && !apDomain.isEmpty())
        {
        	sql.append(" and ").append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        
        sql.append(" and ").append(DomainUtils.getDomainClause(null, Radacct.domain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));
            
        if (nasIP != null) {
			// The column name is written literally here, while other methods take it from
			// Radacct.nasipaddress.
			sql.append(" and nasipaddress like ?");
        }
		
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		
		try {
			
			try(Connection connection = getRadiusReplicaConnection()) {
                try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
                	setSqlInfo(connection, sql.toString());
                                    
                    while (start.getTime() < stop.getTime()) {
                        Date rcStop = new Date();
                        // As in the session method, rcStop after this call is used as the
                        // exclusive end of the slice.
                        TimeTools.normalizeInterval(start, rcStop, stop, step);
                        statement.setTimestamp(1, new Timestamp(start.getTime()));
                        statement.setTimestamp(2, new Timestamp(rcStop.getTime()));
                        
                        if (nasIP != null) {
                			statement.setString(3, CommonUtils.escapeLike(nasIP));        			
                        }                        
                                                
                        double sum;
                        try (ResultSet r = statement.executeQuery()){                         
                            // SUM over a slice with no matching rows returns SQL NULL, and that
                            // NULL becomes 0.
                            if( r.next()) {
                            	BigDecimal aggregateVal = r.getBigDecimal(1);
                            	// toBigInteger drops any fraction before the conversion to double,
                            	// so a sum of 12.7 is reported as 12.0.
                            	sum = (aggregateVal == null ? 0D : aggregateVal.toBigInteger().doubleValue());
                            } else {
                            	sum = 0D;
                            }  
                            
                            NbiRadiusItemGraphSingle[] itemArray = new NbiRadiusItemGraphSingle[1];
                            // The label is the enum constant name, so every slice carries the same
                            // label.
                            itemArray[0] = new NbiRadiusItemGraphSingle(traffic.name(), sum);
                            
    						NbiRadiusStatisticItemArray array = 
    								new NbiRadiusStatisticItemArray(start.getTime(), new NbiRadiusItemGraphArray(itemArray));  
    						
    						rrdValues.add(array);
                        }
                        // Slices stay contiguous and never overlap, exactly as in the
                        // session-count loop.
                        start = rcStop;
                    }
                }
    		}
		} catch (CyberixException ee) {
			throw ee;
		} catch (SQLException se) {
			Log.db.error("DB error, sql: " + sql.toString(), se);
			throw new DBException("radius", se, se.getMessage());
		} catch (Exception e) {
			Log.db.error("System error", e);
			throw new SystemErrorException(e, new Object[]{e.getMessage()});
		} finally {
			stopWatch.stop();
            Log.db.debug("Finish in %s", stopWatch.toString());			
		}	        
				
		NbiCodeRadiusTimeStatisticResponce responce = new NbiCodeRadiusTimeStatisticResponce();  
	  
		responce.setResponse(
				new NbiRadiusStatisticArray(
					rrdValues.toArray(new NbiRadiusStatisticItemArray[rrdValues.size()])
				) 
		);
		
		return responce;
    } 	
	
	/**
	 * Counts sessions per acctapdomain in [start, stop) and orders the groups from most to fewest
	 * sessions. All groups are returned, and none is cut off. Here the domain clause comes before
	 * the AP-domain clause, but the NAS parameter still binds at index 3.
	 */
	public NbiGraphItemResponse getTopTotalSessionsByApdomain(Date start, Date stop, String apDomain, StatisticCons.ClientType type, String nasIp) throws CyberixException {
		StringBuilder whereSql = new StringBuilder("acctstarttime>=? and acctstarttime<?");
		
		whereSql.append(" and ");
		whereSql.append(getSsidTypeFilter(type, null, false));
		
        
        whereSql.append(" and ").append(DomainUtils.getDomainClause(null, Radacct.domain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));		
		
        
        if (apDomain != null && !apDomain.isEmpty())
        {
        	whereSql.append(" and ").append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        
        
        if (nasIp != null) {
			whereSql.append(" and ").append(RadiusDBConstants.Radacct.nasipaddress.name()).append(" LIKE ?");
        }        
        
		// Groups by the stored acctapdomain but returns it through REVERSE, so the label has its
		// characters in reverse order; for example, "abc" becomes "cba". The count alias a drives
		// the descending order.
		String sql = String.format("select REVERSE(" + Radacct.acctapdomain.name() +"), count(*) as a from radacct where %s group by " + Radacct.acctapdomain.name() + " "
				+ "order by a desc", whereSql.toString());
		
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();		
				
        // query
		NbiGraphItemResponse code;		
		
		try {
			
			try(Connection connection = getRadiusReplicaConnection()) {

	            try (PreparedStatement statement = connection.prepareStatement(sql)) {	          
	            	setSqlInfo(connection, sql);
	            	statement.setTimestamp(1, new Timestamp(start.getTime()));
	            	// The stop bound is exclusive, as in the other queries.
	            	statement.setTimestamp(2, new Timestamp(stop.getTime()));
	            	
            	    if (nasIp != null) {
	            		statement.setString(3, CommonUtils.escapeLike(nasIp));
	            	}	         
	            		           	
	            	List<NbiRadiusItemGraphSingle> graphList = new ArrayList<>();
	            	
	                try (ResultSet r = statement.executeQuery()){
	                    while (r.next()) {
	                    	// The reversed domain string is the label, and the session count is
	                    	// read as a double.
	                    	graphList.add(new NbiRadiusItemGraphSingle(
	                    			r.getString(1),
	                    			r.getDouble(2)
	                    	));
	                    }
	                }

	                code = new NbiGraphItemResponse(
	                    		new NbiRadiusItemGraphArray(
	                    			graphList.toArray(new NbiRadiusItemGraphSingle[graphList.size()])	
	                    		)
	                );
	            }		
	        }
    		
		} catch (CyberixException ee) {
			// Domain exceptions pass through, SQL errors become DBException, and anything else
			// becomes SystemErrorException, the same as in the other methods.
			throw ee;
		} catch (SQLException se) {
			Log.db.error("DB error, sql: " + sql, se);
			throw new DBException("radius", se, se.getMessage());
		} catch (Exception e) {
			Log.db.error("System error", e);
			throw new SystemErrorException(e, new Object[]{e.getMessage()});
		} finally {
			stopWatch.stop();
            Log.db.debug("Finish in %s", stopWatch.toString());				
		}		
		
		return code;
	}

    /**
     * Sums one radacct counter column over sessions started in [start, stop), grouping by AP
     * domain, highest sum first, and returns each domain with its sum as one graph point.
     */
    public NbiGraphItemResponse getSumValuesTopByApdomain(Date start, Date stop, String apDomain, StatisticCons.ClientType type, String counter, String nasIp) throws CyberixException {
        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));
        where.append(" and ").append(DomainUtils.getDomainClause(null, Radacct.domain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        if (nasIp != null) {
            where.append(" and ").append(Radacct.nasipaddress.name()).append(" LIKE ?");
        }
        // Radacct.valueOf throws for any name that is not an enum constant, so only enum column
        // names reach the formatted SQL; that exception ends in the generic catch as
        // SystemErrorException.
        String counterColumn = Radacct.valueOf(counter).name();
        // The label of each point is REVERSE(acctapdomain), the domain string reversed, while
        // grouping uses the stored value.
        String sql = String.format("select REVERSE(acctapdomain), SUM(%s) as a from radacct where %s group by acctapdomain order by a desc", counterColumn, where.toString());
        StopWatch sw = new StopWatch();
        sw.start();
        try (final Connection db = getRadiusReplicaConnection();
             final PreparedStatement statement = db.prepareStatement(sql);) {
            setSqlInfo(db, sql);
            statement.setTimestamp(1, new Timestamp(start.getTime()));
            statement.setTimestamp(2, new Timestamp(stop.getTime()));
            // nasIp is bound at index 3, which holds only while the clauses appended between the
            // time range and the LIKE carry no placeholders of their own; no wildcard is added
            // around the escaped value.
            if (nasIp != null) {
                statement.setString(3, CommonUtils.escapeLike(nasIp));
            }

            List<NbiRadiusItemGraphSingle> array = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery();) {
                while (resultSet.next()) {
                    array.add(new NbiRadiusItemGraphSingle(resultSet.getString(1), resultSet.getDouble(2)));
                }
            }

            return new NbiGraphItemResponse(new NbiRadiusItemGraphArray(array.toArray(new NbiRadiusItemGraphSingle[array.size()])));
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            // Runs on success and failure alike, so the elapsed time is always logged.
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }
    }

    /**
     * Builds a series with one point per step-sized bucket, where the point counts visits by
     * returning users that started within that bucket.
     */
    public NbiCodeRadiusTimeStatisticResponce getTotalUserReturnTimeStat2(Date start, Date stop, long step,
                                                                          String apDomain, StatisticCons.ClientType type, long returnPeriodS) throws CyberixException {
        Log.db.debug("Start %s, stop %s, step %d, apDomain %s, type %s", start, stop, step, apDomain, type);
        List<NbiRadiusStatisticItemArray> rrdValues = new ArrayList<>();

        StringBuilder sql = new StringBuilder("acctstarttime>=? and acctstarttime<?");
        sql.append(" and ");
        sql.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            sql.append(" and ");
            sql.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        sql.append(" and ");
        sql.append(DomainUtils.getDomainClause(null, Radacct.domain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        // Counts, per user and domain, distinct slots of returnPeriodS seconds using ROUND, not
        // floor. With returnPeriodS 3600 and sessions at 10:05, 10:20 and 13:10, the rounded hours
        // are 10, 10 and 13, giving a count of 2. The placeholder inside count() comes first, so
        // the period binds index 1 and the time bounds bind 2 and 3.
        String sqlList = String.format("select username, domain, MIN(acctstarttime), count(distinct username, domain, ROUND(UNIX_TIMESTAMP(acctstarttime)/?,0)) from radacct where %s group by username, domain", sql.toString());

        StopWatch sw = new StopWatch();
        sw.start();

        try (
            final Connection db = getRadiusReplicaConnection();
            final PreparedStatement listSt = db.prepareStatement(sqlList);
            final PreparedStatement existSt = db.prepareStatement("select 1 from radstat where username=? and userdomain=? and TIME_TO_SEC(TIMEDIFF(?, create_date))>=? limit 1");

        ) {
            // start is the caller's reference reassigned locally; the loop ends only because each
            // pass moves start to periodStop.
            while (start.getTime() < stop.getTime()) {
                Date periodStop = new Date();
                // A fresh Date is handed to TimeTools.normalizeInterval and is then read as the
                // bucket end.
                TimeTools.normalizeInterval(start, periodStop, stop, step);

                listSt.setLong(1, returnPeriodS);
                listSt.setTimestamp(2, new Timestamp(start.getTime()));
                listSt.setTimestamp(3, new Timestamp(periodStop.getTime()));
                List<UserReturnEntry> items = new ArrayList<>();

                try (ResultSet resultSet = listSt.executeQuery()) {
                    while (resultSet.next()) {
                        items.add(new UserReturnEntry(resultSet.getString(1), resultSet.getString(2), resultSet.getTimestamp(3)).setCount(resultSet.getInt(4)));
                    }
                }

                double value = 0.0;
                for (UserReturnEntry item : items) {
                    existSt.setString(1, item.getUsername());
                    existSt.setString(2, item.getDomain());
                    existSt.setTimestamp(3, item.getTime());
                    existSt.setLong(4, returnPeriodS);
                    try (ResultSet resultSet = existSt.executeQuery()) {
                        // a user known in radstat long enough before counts every visit, otherwise the first one is not a return
                        value += resultSet.next() ? item.getCount() : item.getCount() - 1;
                    }
                }
                // Each bucket carries a single unnamed point, keyed in the series by the bucket
                // start time.
                NbiRadiusItemGraphSingle[] array = new NbiRadiusItemGraphSingle[] { new NbiRadiusItemGraphSingle(null, value) };
                rrdValues.add(new NbiRadiusStatisticItemArray(start.getTime(), new NbiRadiusItemGraphArray(array)));
                start = periodStop;
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }

        NbiCodeRadiusTimeStatisticResponce responce = new NbiCodeRadiusTimeStatisticResponce();
        responce.setResponse(new NbiRadiusStatisticArray(rrdValues.toArray(new NbiRadiusStatisticItemArray[rrdValues.size()])));
        return responce;
    }

    /**
     * Counts radstat rows per auth_type in each step-sized bucket. policyMode selects
     * user_update_date instead of create_date as the time column and is passed inverted to the
     * SSID type filter.
     */
    public NbiCodeRadiusTimeStatisticResponce getTotalAuthTypeTimeStat(
        Date start,
        Date stop,
        long step,
        String apDomain,
        StatisticCons.ClientType type,
        boolean policyMode
    ) throws CyberixException {
        Log.db.debug("startDate = [" + start + "], stopDate = [" + stop + "], step = [" + step + "], apDomain = [" + apDomain + "], type = [" + type + "], update = [" + policyMode + "]");
        List<NbiRadiusStatisticItemArray> rrdValues = new ArrayList<>();
        String query;
        if (policyMode) {
            query = "select count(*), auth_type from radstat where user_update_date >= ? and  user_update_date < ? %s group by auth_type";
        } else {
            query = "select count(*), auth_type from radstat where create_date >= ? and create_date < ? %s group by auth_type;";
        }

        // Every appended part begins with " and " because it is spliced in after the two date
        // conditions, where the query has its %s.
        StringBuilder whereSsidApDomainUserDomainPart = new StringBuilder();
        whereSsidApDomainUserDomainPart.append(" and ");
        whereSsidApDomainUserDomainPart.append(getSsidTypeFilter(type, null, !policyMode));
        if (apDomain != null && !apDomain.isEmpty()) {
            whereSsidApDomainUserDomainPart.append(" and ");
            whereSsidApDomainUserDomainPart.append(DomainUtils.getNestedDomainClause(apDomain, null, Radstat.apdomain.name(), true));
        }
        whereSsidApDomainUserDomainPart.append(" and ");
        whereSsidApDomainUserDomainPart.append(DomainUtils.getDomainClause(null, Radstat.userdomain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        StopWatch sw = new StopWatch();
        sw.start();
        String finalPreparedSql = String.format(query, whereSsidApDomainUserDomainPart.toString());
        try (final Connection db = getRadiusReplicaConnection();
             final PreparedStatement statement = db.prepareStatement(finalPreparedSql)) {
            setSqlInfo(db, finalPreparedSql);
            Log.db.debug(finalPreparedSql);
            // The date bounds are the only placeholders, so indexes 1 and 2 are rebound for each
            // bucket on the same statement.
            while (start.getTime() < stop.getTime()) {
                Date periodStop = new Date();
                TimeTools.normalizeInterval(start, periodStop, stop, step);
                statement.setTimestamp(1, new Timestamp(start.getTime()));
                statement.setTimestamp(2, new Timestamp(periodStop.getTime()));
                Map<String, Double> valuesWithZeros = new HashMap<>();
                List<NbiRadiusItemGraphSingle> array = new ArrayList<>();
                try (ResultSet resultSet = statement.executeQuery()) {
                    // Keys "0" to "4" are preset to zero so these auth types appear in every
                    // bucket even with no rows; any other auth_type value read from the table is
                    // added as an extra key.
                    valuesWithZeros.put("0", (double) 0);
                    valuesWithZeros.put("1", (double) 0);
                    valuesWithZeros.put("2", (double) 0);
                    valuesWithZeros.put("3", (double) 0);
                    valuesWithZeros.put("4", (double) 0);
                    while (resultSet.next()) {
                        BigDecimal bigDecimal = resultSet.getBigDecimal(1);
                        // count(*) is read as a BigDecimal and a null reads as 0.0.
                        double count_num = bigDecimal == null ? 0.0d : bigDecimal.toBigInteger().doubleValue();
                        String authType = resultSet.getString(Radstat.auth_type.name());
                        // Rows whose auth_type is null are dropped rather than stored under a null
                        // key.
                        if (authType == null) {
                            continue;
                        }
                        valuesWithZeros.put(authType, count_num);
                    }
                }
                // Points follow HashMap iteration order, so the order of auth types within a
                // bucket is not defined.
                valuesWithZeros.entrySet().forEach(v -> array.add(new NbiRadiusItemGraphSingle(v.getKey(), v.getValue())));

                rrdValues.add(new NbiRadiusStatisticItemArray(start.getTime(),
                                                               new NbiRadiusItemGraphArray(array.toArray(new NbiRadiusItemGraphSingle[0]))
                ));

                // Advances to the next bucket; without it the loop would never end.
                start = periodStop;
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + finalPreparedSql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }

        // Builds the response only after the loop, so a failure in any bucket throws and returns
        // no partial series.
        NbiCodeRadiusTimeStatisticResponce responce = new NbiCodeRadiusTimeStatisticResponce();
        responce.setResponse(new NbiRadiusStatisticArray(rrdValues.toArray(new NbiRadiusStatisticItemArray[rrdValues.size()])));
        return responce;
    }

    /**
     * Averages returns per day of week, where a return is a bucket whose first session has an
     * older radstat record. Points are keyed by MySQL DAYOFWEEK, which runs 1 (Sunday) to 7. Days
     * with no returns produce no point.
     */
    public NbiGraphItemResponse getAverageUserReturnByDayOfWeek(Date startTime, Date endTime, String apDomain,
                                                                StatisticCons.ClientType type, long returnPeriodS) throws CyberixException {
        Log.db.debug("Start %s, stop %s, apDomain %s, type %s", startTime, endTime, apDomain, type);
        // The two time placeholders come first in the WHERE text, so they are bound as parameters
        // 1 and 2.
        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");

        where.append(" and ").append(getSsidTypeFilter(type, null, false));

        // A null or empty apDomain skips only the AP filter. The user-domain restriction below is
        // always appended, taken from the current request's user details.
        if(apDomain!=null && !apDomain.isEmpty())
            where.append(" and ").append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));

        where.append(" and ")
                .append(DomainUtils.getDomainClause(null, Radacct.domain.name(),
                        RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        // ROUND, not FLOOR, sets the bucket. With returnPeriodS=86400, a session at 10.001 days
        // since the epoch goes to bucket 10 and one at 10.58 days goes to bucket 11. MIN picks
        // each bucket's first session, and DATE of it becomes the per-date key.
        String sqlList = String.format("select username, domain, MIN(acctstarttime), DAYOFWEEK(MIN(acctstarttime)), DATE(MIN(acctstarttime))" +
                " from radacct where %s group by username, domain, ROUND(UNIX_TIMESTAMP(acctstarttime)/?,0)", where.toString());

        StopWatch watch = new StopWatch();
        watch.start();

        // Both statements share one replica connection. existSt checks whether TIMEDIFF(entry
        // time, create_date) is at least returnPeriodS. With 3600, an entry at 12:00 and a record
        // from 10:30 give 5400 seconds, which counts as a return.
        try (Connection conn = getRadiusReplicaConnection();
             PreparedStatement listSt = conn.prepareStatement(sqlList);
             PreparedStatement existSt = conn.prepareStatement("select 1 from radstat where username=? and userdomain=? and TIME_TO_SEC(TIMEDIFF(?, create_date))>=? limit 1");
        ) {

            // The period placeholder sits in GROUP BY after the WHERE text, so it is bound third.
            listSt.setTimestamp(1, new Timestamp(startTime.getTime()));
            listSt.setTimestamp(2, new Timestamp(endTime.getTime()));
            listSt.setLong(3, returnPeriodS);

            // All rows are collected and the list result set is closed before any existSt lookup
            // runs on the same connection.
            ArrayList<UserReturnEntry> entries = new ArrayList<>();
            try (ResultSet rs = listSt.executeQuery()) {
                while (rs.next()) {
                    UserReturnEntry entry = new UserReturnEntry(rs.getString(1), rs.getString(2),
                            rs.getTimestamp(3));
                    entry.setIntid(rs.getInt(4));
                    entry.setStrid(rs.getString(5));
                    entries.add(entry);
                }
            }
            // TreeMap keeps keys ascending, so graph points come out ordered by day number.
            TreeMap<Integer, MapCounter> counters = new TreeMap<>();
            for(UserReturnEntry entry : entries) {
                existSt.setString(1, entry.getUsername());
                existSt.setString(2, entry.getDomain());
                existSt.setTimestamp(3, entry.getTime());
                existSt.setLong(4, returnPeriodS);
                try (ResultSet rs = existSt.executeQuery()) {
                    // Any matching radstat row is enough, because the query stops after one row.
                    // Each return adds 1 under the entry's date string inside its day-of-week
                    // counter.
                    if( rs.next()) {
                        // возврат
                        if(counters.containsKey(entry.getIntid()))
                            counters.get(entry.getIntid()).append(entry.getStrid(), 1);
                        else
                            counters.put(entry.getIntid(), new MapCounter().append(entry.getStrid(), 1));
                    }
                }
            }
            ArrayList<NbiRadiusItemGraphSingle> list = new ArrayList<>();

            // Each key's MapCounter is reduced with average(), and its double value becomes the
            // point value for that key's label.
            counters.keySet().forEach(key -> {
                MapCounter mapCounter = counters.get(key);
                list.add(new NbiRadiusItemGraphSingle(Integer.toString(key), mapCounter.average().doubleValue()));
            });

            return new NbiGraphItemResponse(new NbiRadiusItemGraphArray(list.toArray(new NbiRadiusItemGraphSingle[list.size()])));

        } catch (CyberixException ee) {
            // Already-domain exceptions are rethrown as-is so the generic catch below does not
            // wrap them again.
            throw ee;
        } catch (SQLException se) {
            // SQL failures are logged and reported as DBException tagged "radius". Every other
            // exception becomes SystemErrorException.
            Log.db.error("DB error: ", se);
            throw new DBException("radius" , se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            // Runs on success and on every failure path, so the elapsed time is always logged.
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    /**
     * Средняя доля возврата абанентов за период (час из которого возвращались)
     */
    public NbiGraphItemResponse getAverageUserReturnByHourOfDay(Date startTime, Date endTime, String apDomain,
                                                                StatisticCons.ClientType type, long returnPeriodS) throws CyberixException {
        Log.db.debug("Start %s, stop %s, apDomain %s, type %s", startTime, endTime, apDomain, type);
        // Same filtering as the day-of-week method, and the same parameter order: the start and
        // end bounds first, then the period.
        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");

        where.append(" and ").append(getSsidTypeFilter(type, null, false));

        if(apDomain!=null && !apDomain.isEmpty())
            where.append(" and ").append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));

        where.append(" and ")
                .append(DomainUtils.getDomainClause(null, Radacct.domain.name(),
                        RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        // у нас запрос по сессиям, но нам приходится находить первую в рамках каждого периода
        String sqlList = String.format("select username, domain, MIN(acctstarttime) AS a, HOUR(MIN(acctstarttime))," +
                " DATE_FORMAT(MIN(acctstarttime), '%%Y-%%m-%%d %%H') from radacct where %s group by username, domain, ROUND(UNIX_TIMESTAMP(acctstarttime)/?,0)", where.toString());

        // The SQL builds its per-date-hour key with DATE_FORMAT, and the %% escapes survive
        // String.format as single % signs. HOUR gives the graph key, 0 to 23.
        StopWatch watch = new StopWatch();
        watch.start();

        try (Connection conn = getRadiusReplicaConnection();
             PreparedStatement listSt = conn.prepareStatement(sqlList);
             PreparedStatement existSt = conn.prepareStatement("select 1 from radstat where username=? and userdomain=? and TIME_TO_SEC(TIMEDIFF(?, create_date))>=? limit 1");
         ) {

            // Bound exactly as in the day-of-week method, because the period placeholder again
            // follows the WHERE clause.
            listSt.setTimestamp(1, new Timestamp(startTime.getTime()));
            listSt.setTimestamp(2, new Timestamp(endTime.getTime()));
            listSt.setLong(3, returnPeriodS);

            ArrayList<UserReturnEntry> entries = new ArrayList<>();
            try (ResultSet rs = listSt.executeQuery()) {
                while (rs.next()) {
                    UserReturnEntry entry = new UserReturnEntry(rs.getString(1), rs.getString(2),
                            rs.getTimestamp(3));
                    entry.setIntid(rs.getInt(4));
                    entry.setStrid(rs.getString(5));
                    entries.add(entry);
                }
            }
            // Keyed by hour. Within an hour the MapCounter tallies returns per distinct date-hour
            // string, so the same hour on different days is counted separately before averaging.
            TreeMap<Integer, MapCounter> counters = new TreeMap<>();
            for(UserReturnEntry entry : entries) {
                existSt.setString(1, entry.getUsername());
                existSt.setString(2, entry.getDomain());
                existSt.setTimestamp(3, entry.getTime());
                existSt.setLong(4, returnPeriodS);
                try (ResultSet rs = existSt.executeQuery()) {
                    if( rs.next()) {
                        // возврат
                        if(counters.containsKey(entry.getIntid()))
                            counters.get(entry.getIntid()).append(entry.getStrid(), 1);
                        else
                            counters.put(entry.getIntid(), new MapCounter().append(entry.getStrid(), 1));
                    }
                }
            }
            ArrayList<NbiRadiusItemGraphSingle> list = new ArrayList<>();

            // Hours with no matched return are absent from the result rather than reported as
            // zero.
            counters.keySet().forEach(key -> {
                MapCounter mapCounter = counters.get(key);
                list.add(new NbiRadiusItemGraphSingle(Integer.toString(key), mapCounter.average().doubleValue()));
            });

            return new NbiGraphItemResponse(new NbiRadiusItemGraphArray(list.toArray(new NbiRadiusItemGraphSingle[list.size()])));

        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error: ", se);
            throw new DBException("radius" , se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    /**
     * возврат или повторное возвращение абанентов за период
     */
    public NbiGraphItemResponse getUserReturnCountStat(Date startTime, Date endTime, String apDomain,
                                                                 StatisticCons.ClientType type, long returnPeriodS) throws CyberixException {
        // Each user and domain gets one row that counts their distinct period buckets in the
        // window. The resulting repeat counts are distributed with RepeatCounter instead of being
        // averaged.
        Log.db.debug("Start %s, stop %s, apDomain %s, type %s", startTime, endTime, apDomain, type);

        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");

        where.append(" and ").append(getSsidTypeFilter(type, null, false));

        if(apDomain!=null && !apDomain.isEmpty())
            where.append(" and ").append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));

        where.append(" and ")
                .append(DomainUtils.getDomainClause(null, Radacct.domain.name(),
                        RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        // у нас запрос по сессиям, но нам приходится находить первую в рамках каждого периода
        String sqlList = String.format("select username, domain, MIN(acctstarttime)," +
                " count(distinct username, domain, ROUND(UNIX_TIMESTAMP(acctstarttime)/?,0)) from radacct where %s group by username, domain", where.toString());

        // Here the period placeholder appears inside the selected count(distinct ...), before the
        // WHERE clause, which changes the binding order below.
        StopWatch watch = new StopWatch();
        watch.start();

        try (Connection conn = getRadiusReplicaConnection();
             PreparedStatement listSt = conn.prepareStatement(sqlList);
             PreparedStatement existSt = conn.prepareStatement("select 1 from radstat where username=? and userdomain=? and TIME_TO_SEC(TIMEDIFF(?, create_date))>=? limit 1");
        ) {

            // The period is parameter 1 and the time bounds are 2 and 3, the reverse of the other
            // two methods.
            listSt.setLong(1, returnPeriodS);
            listSt.setTimestamp(2, new Timestamp(startTime.getTime()));
            listSt.setTimestamp(3, new Timestamp(endTime.getTime()));

            ArrayList<UserReturnEntry> entries = new ArrayList<>();
            try (ResultSet rs = listSt.executeQuery()) {
                while (rs.next()) {
                    // MIN(acctstarttime) is the user's first session in the whole window. The
                    // count is the number of distinct buckets they were active in.
                    UserReturnEntry entry = new UserReturnEntry(rs.getString(1), rs.getString(2),
                            rs.getTimestamp(3)).setCount(rs.getInt(4));

                    entries.add(entry);
                }
            }
            // ret_steps is passed unchanged to the counter that buckets the per-user return
            // counts.
            RepeatCounter counter = new RepeatCounter(ret_steps);
            for(UserReturnEntry entry : entries) {
                existSt.setString(1, entry.getUsername());
                existSt.setString(2, entry.getDomain());
                existSt.setTimestamp(3, entry.getTime());
                existSt.setLong(4, returnPeriodS);
                try (ResultSet rs = existSt.executeQuery()) {
                    // With an older radstat record, every bucket counts as a return. Without one,
                    // the first bucket is treated as the initial visit and is not counted. Three
                    // buckets give 3 or 2 returns.
                    int size = rs.next() ? entry.getCount() : entry.getCount() - 1;
                    rs.close();
                    // A user seen in a single bucket with no older record yields 0 and is skipped
                    // entirely.
                    if(size>0)
                        counter.append(size);
                }
            }
            ArrayList<NbiRadiusItemGraphSingle> list = new ArrayList<>();

            // Each RepeatCounter key becomes a point label and its tally the point value, in the
            // map's own iteration order.
            counter.getCounters().entrySet()
                    .forEach(entry -> list.add(new NbiRadiusItemGraphSingle(Integer.toString(entry.getKey()),
                            entry.getValue().doubleValue())));

            return new NbiGraphItemResponse(new NbiRadiusItemGraphArray(list.toArray(new NbiRadiusItemGraphSingle[list.size()])));

        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error: ", se);
            throw new DBException("radius" , se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }
    
    /**
     * Counts return visits per access-point domain and returns them as graph items, highest count
     * first. A visit is one group of (username, domain, period bucket) keyed by
     * REVERSE(acctapdomain), and it counts only when radstat shows the user was created at least
     * returnPeriodS seconds before the visit's first session.
     */
    public NbiGraphItemResponse getTopTotalUserReturnByApdomain(Date startTime,
                                                                Date endTime,
                                                                String apDomain, StatisticCons.ClientType type,
                                                                long returnPeriodS) throws CyberixException {

        Log.db.debug("Start %s, stop %s, apDomain %s, type %s",
                startTime, endTime, apDomain, type);

        // Placeholders 1 and 2 are the window bounds, and the window is half-open, so a session
        // that starts exactly at endTime is left out.
        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");

        where.append(" and ").append(getSsidTypeFilter(type, null, false));

        // A null or empty apDomain skips the access-point filter and includes every access point,
        // but the domain clause below is always added, so rows stay limited to the caller's
        // domains.
        if (apDomain != null && !apDomain.isEmpty())
            where.append(" and ").append(DomainUtils
                    .getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));

        where.append(" and ").append(DomainUtils
                .getDomainClause(null, Radacct.domain.name(), 
                        RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        // ROUND instead of a floor puts bucket edges at half periods. With returnPeriodS 3600,
        // bucket k covers Unix times from (k-0.5)*3600 to (k+0.5)*3600, so sessions at 10:20 and
        // 10:40 UTC become two visits because the edge falls at 10:30.
        String sqlList = String.format("select username, domain," +
                " MIN(acctstarttime), REVERSE(acctapdomain)" +
                " from radacct" +
                " where %s" +
                " group by username, domain, ROUND(UNIX_TIMESTAMP(acctstarttime)/?,0)",
                where.toString());

        StopWatch watch = new StopWatch();
        watch.start();

        try (Connection connection = getRadiusReplicaConnection();
             PreparedStatement listPs = connection.prepareStatement(sqlList);
             PreparedStatement existPs = connection.prepareStatement("select 1 from radstat" +
                     " where username=? and userdomain=?" + 
                     " and TIME_TO_SEC(TIMEDIFF(?, create_date))>=?" +
                     " limit 1")
        ) {

            listPs.setTimestamp(1, new Timestamp(startTime.getTime()));
            listPs.setTimestamp(2, new Timestamp(endTime.getTime()));
            // Index 3 binds the group-by divisor, which holds only while the appended filter
            // clauses add no placeholders of their own; otherwise every index after 2 shifts.
            listPs.setLong(3, returnPeriodS);

            ArrayList<UserReturnEntry> listUser = new ArrayList<>();

            // The list query is read fully into memory and its result set is closed before any
            // radstat probe runs on the same connection.
            try (ResultSet resultSet = listPs.executeQuery();) {
                while (resultSet.next()) {
                    UserReturnEntry entry = new UserReturnEntry(resultSet.getString(1), resultSet.getString(2),
                            resultSet.getTimestamp(3));
                    entry.setStrid(resultSet.getString(4));
                    listUser.add(entry);
                }
            }
                
            // A key appears only when a visit is confirmed as a return, so domains with no returns
            // are absent from the graph.
            MapCounter<String> ssidReturn = new MapCounter<>();

            for (UserReturnEntry entry : listUser) {
                // The probe statement is prepared once and re-bound for each entry, so one query
                // runs per visit and the cost grows linearly with the number of visits.
                existPs.setString(1, entry.getUsername());
                existPs.setString(2, entry.getDomain());
                // Example with returnPeriodS 86400: a visit at noon with a radstat create_date two
                // days earlier gives 172800 seconds, which passes, while a user created that
                // morning gives 10800 and the visit is not counted.
                existPs.setTimestamp(3, entry.getTime());
                existPs.setLong(4, returnPeriodS);

                try (ResultSet resultSet = existPs.executeQuery();) {
                    if (resultSet.next()) {
                        ssidReturn.append(entry.getStrid(), 1L);
                    }
                }
            }

            // Comparing p2 to p1 sorts the counts in descending order, and an empty counter
            // produces an empty array rather than an error.
            List<NbiRadiusItemGraphSingle> list = ssidReturn.getMap().entrySet().stream()
                    .sorted((p1,p2) -> Long.compare(p2.getValue().get(), p1.getValue().get()))
                    .map(p -> new NbiRadiusItemGraphSingle(p.getKey(), p.getValue().doubleValue()))
                    .collect(Collectors.toList());

            return new NbiGraphItemResponse(new NbiRadiusItemGraphArray(
                    list.toArray(new NbiRadiusItemGraphSingle[list.size()])));
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error: ", se);
            throw new DBException("radius",se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            // Runs on both success and failure, so every call logs its elapsed time.
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    /**
     * Averages return visits over calendar days. It uses the same visit and probe logic as
     * getTopTotalUserReturnByApdomain, but each visit is keyed by the date of its first session
     * and the result comes from MapCounter.average over those day keys.
     */
    public NbiDoubleValueResponse getAverageUserReturnPerDay(Date startTime,
                                                             Date endTime,
                                                             String apDomain, StatisticCons.ClientType type,
                                                             long returnPeriodS) throws CyberixException {

        Log.db.debug("Start %s, stop %s, apDomain %s, type %s",
                startTime, endTime, apDomain, type);

        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");

        where.append(" and ").append(getSsidTypeFilter(type, null, false));

        if (apDomain != null && !apDomain.isEmpty())
            where.append(" and ").append(DomainUtils
                    .getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));

        where.append(" and ").append(DomainUtils
                .getDomainClause(null, Radacct.domain.name(), 
                        RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        // DATE(MIN(acctstarttime)) files each visit under the day its earliest session starts, so
        // a bucket that spans midnight counts toward the earlier day.
        String sqlList = String.format("select username, domain," +
                        " MIN(acctstarttime), DATE(MIN(acctstarttime))" +
                        " from radacct" +
                        " where %s" +
                        " group by username, domain, ROUND(UNIX_TIMESTAMP(acctstarttime)/?,0)",
                where.toString());

        StopWatch watch = new StopWatch();
        watch.start();

        try (Connection connection = getRadiusReplicaConnection();
             PreparedStatement listPs = connection.prepareStatement(sqlList);
             PreparedStatement existPs = connection.prepareStatement("select 1 from radstat" +
                     " where username=? and userdomain=?" + 
                     " and TIME_TO_SEC(TIMEDIFF(?, create_date))>=?" +
                     " limit 1")
        ) {

            listPs.setTimestamp(1, new Timestamp(startTime.getTime()));
            listPs.setTimestamp(2, new Timestamp(endTime.getTime()));
            // Binding follows the same order as in getTopTotalUserReturnByApdomain, with the
            // window first and the bucket divisor third.
            listPs.setLong(3, returnPeriodS);

            ArrayList<UserReturnEntry> listUser = new ArrayList<>();

            try (ResultSet resultSet = listPs.executeQuery();) {
                while (resultSet.next()) {
                    UserReturnEntry entry = new UserReturnEntry(resultSet.getString(1), resultSet.getString(2),
                            resultSet.getTimestamp(3));
                    entry.setStrid(resultSet.getString(4));
                    listUser.add(entry);
                }
            }
                
            // A day with no confirmed return never gets a key, so it never enters the average.
            MapCounter<String> dayReturn = new MapCounter<>();

            for (UserReturnEntry entry : listUser) {
                existPs.setString(1, entry.getUsername());
                existPs.setString(2, entry.getDomain());
                existPs.setTimestamp(3, entry.getTime());
                existPs.setLong(4, returnPeriodS);

                try (ResultSet resultSet = existPs.executeQuery();) {
                    if (resultSet.next()) {
                        dayReturn.append(entry.getStrid(), 1L);
                    }
                }
            }

            return new NbiDoubleValueResponse(dayReturn.average());

        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error: ", se);
            throw new DBException("radius",se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    /**
     * Counts every visit in the window without probing radstat, so the total includes first-time
     * visits as well as returns.
     */
    public NbiDoubleValueResponse getTotalUserMaybeReturn(Date startTime,
                                                          Date endTime,
                                                          String apDomain, StatisticCons.ClientType type,
                                                          long returnPeriodS) throws CyberixException {

        Log.db.debug("Start %s, stop %s, apDomain %s, type %s",
                startTime, endTime, apDomain, type);

        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");

        where.append(" and ").append(getSsidTypeFilter(type, null, false));

        if (apDomain != null && !apDomain.isEmpty())
            where.append(" and ").append(DomainUtils
                    .getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));

        where.append(" and ").append(DomainUtils
                .getDomainClause(null, Radacct.domain.name(), 
                        RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        // The period placeholder sits in the select list ahead of the where clause, so it binds
        // first at index 1 and the window bounds move to 2 and 3. COUNT(DISTINCT ...) over the
        // three values counts distinct (username, domain, bucket) visits.
        String sqlList = String.format("select count(distinct username, domain," +
                " ROUND(UNIX_TIMESTAMP(acctstarttime)/?,0)) from radacct where %s",
                where.toString());

        StopWatch watch = new StopWatch();
        watch.start();

        try (Connection connection = getRadiusReplicaConnection();
             PreparedStatement listPs = connection.prepareStatement(sqlList)
        ) {

            listPs.setLong(1, returnPeriodS);
            listPs.setTimestamp(2, new Timestamp(startTime.getTime()));
            listPs.setTimestamp(3, new Timestamp(endTime.getTime()));

            try (ResultSet resultSet = listPs.executeQuery();) {
                // An aggregate query with no GROUP BY returns one row, so the 0 default only
                // guards against an empty result; the count is read as a double to fit the
                // response type.
                double total = 0;
                if (resultSet.next()) {
                    total = resultSet.getDouble(1);
                }
                return new NbiDoubleValueResponse(total);
            }

        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error: ", se);
            throw new DBException("radius",se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    /**
     * Sums return visits per user. Each user's sessions in the window shrink to a first start time
     * and a count of distinct period buckets, and one radstat probe per user decides whether the
     * first bucket also counts.
     */
    public NbiDoubleValueResponse getTotalUserReturn(Date startTime,
                                                     Date endTime,
                                                     String apDomain, StatisticCons.ClientType type,
                                                     long returnPeriodS) throws CyberixException {

        Log.db.debug("Start %s, stop %s, apDomain %s, type %s",
                startTime, endTime, apDomain, type);

        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");

        where.append(" and ").append(getSsidTypeFilter(type, null, false));

        if (apDomain != null && !apDomain.isEmpty())
            where.append(" and ").append(DomainUtils
                    .getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));

        where.append(" and ").append(DomainUtils
                .getDomainClause(null, Radacct.domain.name(), 
                        RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        // Grouping by user alone makes MIN(acctstarttime) the user's first session in the window,
        // and the distinct bucket count is that user's number of visits.
        String sqlList = String.format("select username, domain," +
                        " MIN(acctstarttime), count(distinct username, domain," +
                        " ROUND(UNIX_TIMESTAMP(acctstarttime)/?,0))" +
                        " from radacct" +
                        " where %s" +
                        " group by username, domain",
                where.toString());

        StopWatch watch = new StopWatch();
        watch.start();

        try (Connection connection = getRadiusReplicaConnection();
             PreparedStatement listPs = connection.prepareStatement(sqlList);
             PreparedStatement existPs = connection.prepareStatement("select 1 from radstat" +
                     " where username=? and userdomain=?" + 
                     " and TIME_TO_SEC(TIMEDIFF(?, create_date))>=?" +
                     " limit 1")
        ) {

            // As in getTotalUserMaybeReturn, the period placeholder in the select list is bound
            // first.
            listPs.setLong(1, returnPeriodS);
            listPs.setTimestamp(2, new Timestamp(startTime.getTime()));
            listPs.setTimestamp(3, new Timestamp(endTime.getTime()));

            ArrayList<UserReturnEntry> listUser = new ArrayList<>();

            try (ResultSet resultSet = listPs.executeQuery();) {
                while (resultSet.next()) {
                    UserReturnEntry entry = new UserReturnEntry(resultSet.getString(1), resultSet.getString(2),
                            resultSet.getTimestamp(3));
                    entry.setCount(resultSet.getInt(4));
                    listUser.add(entry);
                }
            }
                
            // A running total across users that stays 0 when the window has no sessions.
            double ssidReturn = 0;

            for (UserReturnEntry entry : listUser) {
                existPs.setString(1, entry.getUsername());
                existPs.setString(2, entry.getDomain());
                existPs.setTimestamp(3, entry.getTime());
                existPs.setLong(4, returnPeriodS);

                // Example: a user with 3 visits whose radstat record is older than one period adds
                // 3, while a user without such a record adds 2, since the first visit is taken as
                // the first ever.
                try (ResultSet resultSet = existPs.executeQuery();) {
                    // the first session counts as a return only if the user was seen earlier
                    ssidReturn += resultSet.next() ? entry.getCount() : entry.getCount()-1;
                }
            }

            return new NbiDoubleValueResponse(ssidReturn);

        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error: ", se);
            throw new DBException("radius",se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    
    /**
     * Counts distinct users whose first session in the window started at least retPeriod seconds
     * after their radstat row was created. It runs one grouped query over radacct, then one
     * existence check per user found.
     */
    public NbiDoubleValueResponse getTotalUniqueUsersReturned(Date start, Date stop, String apDomain, 
            StatisticCons.ClientType type, long retPeriod, String ip) throws CyberixException {
        Log.db.debug("Start %s, stop %s, apDomain %s, type %s, nasIp %s", start, stop, apDomain, type, ip);

        // The window is half-open: acctstarttime >= start and < stop, so a session starting
        // exactly at stop belongs to the next window. These two placeholders are always parameters
        // 1 and 2.
        StringBuilder where = new StringBuilder(Radacct.acctstarttime.name()).append(">=? and ")
                .append(Radacct.acctstarttime.name()).append("<?");
        
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null, Radacct.domain.name(), 
                RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        // The NAS condition comes last so that its placeholder is parameter 3. Binding at index 3
        // relies on the type and domain fragments adding no placeholders of their own.
        if (ip != null) {
            where.append(" and ").append(RadiusDBConstants.Radacct.nasipaddress.name()).append(" LIKE ?");
        }
        
        // Grouping by username and domain makes the same username in two domains count as two
        // users. MIN gives each pair's earliest start inside the window, which is the moment used
        // for the radstat age check.
        String selectCountSql = String.format("select username, domain, MIN(%s) from radacct where %s group by username, domain", 
                RadiusDBConstants.Radacct.acctstarttime.name(), where.toString());
        
        StopWatch time = new StopWatch();
        time.start();
        NbiDoubleValueResponse ret;
        // Both statements share one replica connection. The registration check is prepared once
        // and rebound for each user instead of being re-prepared.
        try(Connection con = getRadiusReplicaConnection();
            PreparedStatement getUsersSt = con.prepareStatement(selectCountSql);
            PreparedStatement getUsersRegisteredSt = con.prepareStatement("select 1 from radstat where username=? and userdomain=? "
                            + "and TIME_TO_SEC(TIMEDIFF(?, create_date))>=? limit 1");) {
            
            getUsersSt.setTimestamp(1, new Timestamp(start.getTime()));
            getUsersSt.setTimestamp(2, new Timestamp(stop.getTime()));
            if (ip != null) {
                getUsersSt.setString(3, CommonUtils.escapeLike(ip));
            }
            // The user list is read fully and its result set is closed before any registration
            // query runs, so only one result set is open on the connection at a time.
            ArrayList<UserReturnEntry> userList = new ArrayList<>();
            try (ResultSet usersRes = getUsersSt.executeQuery()) {
                while (usersRes.next()) {
                    UserReturnEntry entry = new UserReturnEntry(usersRes.getString(1),
                            usersRes.getString(2), usersRes.getTimestamp(3));
                    userList.add(entry);
                }
            }
            //count users registered in radstat at least retPeriod seconds before their first session in the interval
            double count = 0;
            // There is one round trip per user, so running time grows with the number of distinct
            // users in the window. The limit 1 stops each check at the first matching radstat row.
            for (UserReturnEntry entry : userList) {
                getUsersRegisteredSt.setString(1, entry.getUsername());
                getUsersRegisteredSt.setString(2, entry.getDomain());
                // The check computes TIMEDIFF(first start, create_date) in seconds and needs it to
                // reach retPeriod. Example: first session at 10:00 on day two, row created 09:00
                // on day one, gives 90000 s, which is at least 86400, so the user is counted. A
                // row created 11:00 on day one gives 82800 s and is not counted.
                getUsersRegisteredSt.setTimestamp(3, entry.getTime());
                getUsersRegisteredSt.setLong(4, retPeriod);
                try (ResultSet regRes = getUsersRegisteredSt.executeQuery()) {
                    if (regRes.next()) {
                        count++;
                    }                    
                }
            }
            
            // The count is a whole number held in a double to fit the response type. No users, or
            // no matches, yields 0.
            ret = new NbiDoubleValueResponse(count);
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error: ", se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            time.stop();
            Log.db.debug("Finish in %s", time.toString());
        }
        return ret;
    }
    
    /**
     * Averages one radacct column over sessions that started in the window. field is written into
     * the statement text rather than bound, so callers pass a column name. Only parameters 1 and 2
     * are bound here, since this method has no NAS filter.
     */
    public NbiDoubleValueResponse getAverageValue(Date start, Date stop, String apDomain,
            StatisticCons.ClientType type, String field) throws CyberixException {

        StringBuilder where = new StringBuilder(Radacct.acctstarttime.name()).append(">=? and ").append(
            Radacct.acctstarttime.name()).append("<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null, Radacct.domain.name(), 
                RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        String sql = String.format("select AVG(%s) from radacct where %s", field, where.toString());

        StopWatch time = new StopWatch();
        time.start();
        NbiDoubleValueResponse ret;
        try (Connection con = getRadiusReplicaConnection();
            PreparedStatement ps = con.prepareStatement(sql);) {
            setSqlInfo(con, sql);
            ps.setTimestamp(1, new Timestamp(start.getTime()));
            ps.setTimestamp(2, new Timestamp(stop.getTime()));

            try (ResultSet rs = ps.executeQuery()) {
                double value = 0;
                // AVG over no rows gives SQL NULL, which getDouble reads as 0, so an empty window
                // reports 0 instead of failing.
                if (rs.next()) {
                    value = rs.getDouble(1);
                }
                ret = new NbiDoubleValueResponse(value);
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            time.stop();
            Log.db.debug("Finish in %s", time.toString());
        }
        return ret;
    }

    //Session time per hour and client is capped at one hour in the nested query
    public NbiDoubleValueResponse getAverageUserValuePerHour(Date start, Date stop, String apDomain,
            StatisticCons.ClientType type, String field) throws CyberixException {

        StringBuilder where = new StringBuilder(Radacct.acctstarttime.name()).append(">=? and ").append(
            Radacct.acctstarttime.name()).append("<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null, Radacct.domain.name(), 
                RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        // The outer AVG runs over buckets of start hour and calling station, not over single
        // sessions. A client active in three different hours contributes three values, and each
        // session falls wholly into the hour it started in. The doubled percent signs become
        // single ones after String.format, leaving the DATE_FORMAT pattern intact, while the two
        // %s slots take field and the WHERE clause.
        String sql;
        // Only acctsessiontime is capped; any other field is summed without a limit. Example: one
        // client's sessions start at 14:05 lasting 2000 s and at 14:40 lasting 2500 s, giving a
        // sum of 4500, which LEAST reduces to 3600. A single five-hour session starting at 14:05
        // is likewise capped at 3600 in the 14 bucket.
        if(RadiusDBConstants.Radacct.acctsessiontime.name().equals(field))
            sql = String.format("select AVG(a.value) from "
                + "(select DATE_FORMAT(acctstarttime, '%%Y-%%m-%%d %%H') as hour,"
                + " LEAST(SUM(%s), 3600) as value"
                + " from radacct where %s group by hour, callingstationid) a", field, where.toString());
        else
            sql = String.format("select AVG(a.value) from "
                + "(select DATE_FORMAT(acctstarttime, '%%Y-%%m-%%d %%H') as hour,"
                + " SUM(%s) as value"
                + " from radacct where %s group by hour, callingstationid) a", field, where.toString());

        StopWatch time = new StopWatch();
        time.start();
        NbiDoubleValueResponse ret;
        try (Connection con = getRadiusReplicaConnection();
            PreparedStatement ps = con.prepareStatement(sql);) {
            setSqlInfo(con, sql);
            ps.setTimestamp(1, new Timestamp(start.getTime()));
            ps.setTimestamp(2, new Timestamp(stop.getTime()));

            try (ResultSet rs = ps.executeQuery()) {
                double value = 0;
                if (rs.next()) {
                    value = rs.getDouble(1);
                }
                ret = new NbiDoubleValueResponse(value);
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            time.stop();
            Log.db.debug("Finish in %s", time.toString());
        }
        return ret;
    }

    //Session time per day and client is capped at one day in the nested query
    public NbiDoubleValueResponse getAverageUserValuePerDay(Date start, Date stop, String apDomain,
            StatisticCons.ClientType type, String field, String nasIP) throws CyberixException {

        StringBuilder where = new StringBuilder(Radacct.acctstarttime.name()).append(">=? and ").append(
            Radacct.acctstarttime.name()).append("<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null, Radacct.domain.name(), 
                RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        // The optional NAS condition is again appended last, making it parameter 3, which matches
        // the binding below.
        if (nasIP != null) {
            where.append(" and ").append(RadiusDBConstants.Radacct.nasipaddress.name()).append(" LIKE ?");
        }        

        String sql;
        // Buckets are calendar days of acctstarttime per calling station, and only session time is
        // capped, at 86400 s. Example: one client with sessions of 50000 s and 40000 s starting on
        // the same day sums to 90000 and is capped to 86400. That bucket then enters the average
        // with equal weight to every other day and client.
        if(RadiusDBConstants.Radacct.acctsessiontime.name().equals(field))
            sql = String.format("select AVG(a.value) from "
                + "(select DATE(acctstarttime) as day,"
                + " LEAST(SUM(%s), 86400) as value"
                + " from radacct where %s group by day, callingstationid) a", field, where.toString());
        else
            sql = String.format("select AVG(a.value) from "
                + "(select DATE(acctstarttime) as day,"
                + " SUM(%s) as value"
                + " from radacct where %s group by day, callingstationid) a", field, where.toString());

        StopWatch time = new StopWatch();
        time.start();
        NbiDoubleValueResponse ret;
        try (Connection con = getRadiusReplicaConnection();
            PreparedStatement ps = con.prepareStatement(sql);) {
            setSqlInfo(con, sql);
            ps.setTimestamp(1, new Timestamp(start.getTime()));
            ps.setTimestamp(2, new Timestamp(stop.getTime()));
            if (nasIP != null) {
                ps.setString(3, CommonUtils.escapeLike(nasIP));
            }            

            try (ResultSet rs = ps.executeQuery()) {
                double value = 0;
                if (rs.next()) {
                    value = rs.getDouble(1);
                }
                ret = new NbiDoubleValueResponse(value);
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            time.stop();
            Log.db.debug("Finish in %s", time.toString());
        }
        return ret;
    }

    /**
     * Totals one radacct column over sessions in the window, with the same filters as the averages
     * and an optional NAS pattern bound as parameter 3. As with the averages, field is formatted
     * into the statement by name.
     */
    public NbiDoubleValueResponse getSummValue(Date start, Date stop, String apDomain,
            StatisticCons.ClientType type, String field, String nasIp) throws CyberixException {
        StringBuilder where = new StringBuilder(Radacct.acctstarttime.name()).append(">=? and ").append(
            Radacct.acctstarttime.name()).append("<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null, Radacct.domain.name(), 
                RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        if (nasIp != null) {
            where.append(" and ").append(RadiusDBConstants.Radacct.nasipaddress.name()).append(" LIKE ?");
        }        

        String sql = String.format("select SUM(%s) from radacct where %s", field, where.toString());

        StopWatch time = new StopWatch();
        time.start();
        NbiDoubleValueResponse ret;
        try (Connection con = getRadiusReplicaConnection();
            PreparedStatement ps = con.prepareStatement(sql);) {
            setSqlInfo(con, sql);
            ps.setTimestamp(1, new Timestamp(start.getTime()));
            ps.setTimestamp(2, new Timestamp(stop.getTime()));
            if (nasIp != null) {
                ps.setString(3, CommonUtils.escapeLike(nasIp));
            }            

            try (ResultSet rs = ps.executeQuery()) {
                double value = 0;
                // SUM over no rows is NULL and reads as 0, so an empty window reports 0.
                if (rs.next()) {
                    value = rs.getDouble(1);
                }
                ret = new NbiDoubleValueResponse(value);
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            time.stop();
            Log.db.debug("Finish in %s", time.toString());
        }
        return ret;
    }

    /**
     * Reads the SERVICE row of CHANGE_COUNTERS from the primary pool rather than the replica. It
     * returns null when the row is missing, while a NULL counter comes back as 0 because getInt
     * maps NULL to 0. Only SQLException is translated here; an CyberixException from getConnection
     * passes through as declared.
     */
    public Integer getServicesHash() throws CyberixException {
        Integer result = null;

        try (Connection connection = radiusPool.getConnection();
            Statement statement = connection.createStatement();
            ResultSet set = statement.executeQuery("SELECT counter FROM CHANGE_COUNTERS WHERE table_name='SERVICE'")) {
            if (set.next()) {
                result = set.getInt(1);
            }
        } catch (SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("radius", ex, "SQL error: ", ex.getMessage());
        }
        return result;
    }

    /**
     * Looks up DomainStorage on each call and prefixes its root name with a dot, so a root named
     * corp gives .corp. If the lookup throws CyberixException, the error is logged and null is
     * returned, so callers must handle null.
     */
    public String getRootDomainWithPoint() {
        String root = null;        
        try {
            root = "." + Northbound.getInstance().getBean(DomainStorage.class).getRootDomainName();
        } catch (CyberixException e) {
            Log.l.error("Error: ", e);
        }

        return root;
    }

    /**
     * The caller owns the returned connection. Every statistic method closes it through
     * try-with-resources, which hands it back to the pool.
     */
    private Connection getRadiusReplicaConnection() throws CyberixException {
        return radiusReplicaPool.getConnection();
    }

    /**
     * Returns one page of sessions and, if needCount is set, the total row count for the same
     * filter. When needCount is false the count stays 0. When limit is 0 or negative, only the
     * count query runs and the item list is empty.
     */
    public NbiUserSessionsResponse getSessions(String username, String mac, String apDomain, SsidType ssidType,
                                               Instant fromDate, Instant toDate, String order, int limit, int offset,
                                               boolean needCount) {
        // Placeholders 1 and 2 are always the from and to instants. Every value in conditionParams
        // is bound after them, starting at position 3.
        StringBuilder conditions = new StringBuilder();
        conditions.append("acctstarttime");
        conditions.append(">=? and ");
        conditions.append("acctstarttime");
        conditions.append("<?");

        // values bound after the two time bounds, in order of appearance
        List<String> conditionParams = new ArrayList<>();
        // A null argument drops the filter entirely, but an empty string still filters on an empty
        // value.
        if (username != null) {
            conditions.append(" AND ");
            conditions.append(Radacct.username);
            conditions.append(" = ?");
            conditionParams.add(username);
        }
        if (mac != null) {
            conditions.append(" AND ");
            conditions.append(Radacct.callingstationid);
            conditions.append(" = ?");
            conditionParams.add(mac);
        }

        // Limits rows to the current request user's domains. The clause text is appended without
        // adding to conditionParams, so it must not contain placeholders, or the binding positions
        // would shift.
        conditions.append(" AND ");
        conditions.append(DomainUtils.getDomainClause(null, Radacct.domain.name(),
                RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        if (apDomain != null) {
            // Leading dots are removed, so ".site.root" becomes "site.root" before the
            // nested-domain clause is built.
            apDomain = StringUtils.stripStart(apDomain, ".");
            conditions.append(" AND ");
            conditions.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        // ssidType must not be null; its number is written into the SQL as a literal rather than
        // bound.
        conditions.append(" AND ");
        conditions.append(Radacct.ssidtype);
        conditions.append("=");
        conditions.append(ssidType.getNumber());

        // Both queries share this connection, which try-with-resources closes on every path,
        // including the error returns.
        try (Connection connection = getRadiusReplicaConnection()) {
            long count = 0;
            if (needCount) {
                try (PreparedStatement countPrepareStatement = connection.prepareStatement(String.format(
                        "SELECT count(*) FROM radacct WHERE %s", conditions.toString()))) {
                    countPrepareStatement.setTimestamp(1, Timestamp.from(fromDate));
                    countPrepareStatement.setTimestamp(2, Timestamp.from(toDate));
                    // Positions follow the order the filters were appended. With both username and
                    // mac given, username binds to 3 and mac binds to 4.
                    for (int i = 0; i < conditionParams.size(); i++) {
                        countPrepareStatement.setString(i + 3, conditionParams.get(i));
                    }
                    try (ResultSet countResultSet = countPrepareStatement.executeQuery()) {
                        if (countResultSet.next()) {
                            count = countResultSet.getLong(1);
                        }
                    }
                }
            }

            List<NbiUserSessionItem> items = new ArrayList<>();
            if (limit > 0) {
                // The sort direction, offset and limit are formatted into the SQL text, and
                // sortDirection admits only ASC, DESC or nothing. LIMIT takes the offset first, so
                // offset 40 and limit 20 yield "LIMIT 40, 20".
                try (PreparedStatement prepareStatement = connection.prepareStatement(String.format(
                        "SELECT username, callingstationid AS userMac, framedipaddress AS userIp, reverse(acctapdomain), "
                                + "acctssid, substring(calledstationid, 1, 17) AS apMac, nasipaddress AS nasIp, acctstarttime, acctstoptime, "
                                + "acctsessiontime, acctoutputoctets, acctinputoctets "
                                + "FROM radacct WHERE %s ORDER BY acctstarttime %s LIMIT %d, %d", conditions.toString(),
                        sortDirection(order), offset, limit))) {
                    prepareStatement.setTimestamp(1, Timestamp.from(fromDate));
                    prepareStatement.setTimestamp(2, Timestamp.from(toDate));
                    for (int i = 0; i < conditionParams.size(); i++) {
                        prepareStatement.setString(i + 3, conditionParams.get(i));
                    }
                    try (ResultSet resultSet = prepareStatement.executeQuery()) {
                        while (resultSet.next()) {
                            NbiUserSessionItem userSessionItem = new NbiUserSessionItem();
                            userSessionItem.setUsername(resultSet.getString(1));
                            userSessionItem.setUserMac(resultSet.getString(2));
                            userSessionItem.setUserIp(resultSet.getString(3));
                            userSessionItem.setApDomain(resultSet.getString(4));
                            userSessionItem.setSsid(resultSet.getString(5));
                            // Takes the first 17 characters of calledstationid, which is the
                            // length of a colon-separated MAC such as "AA:BB:CC:DD:EE:FF".
                            userSessionItem.setNasMac(resultSet.getString(6));
                            userSessionItem.setNasIp(resultSet.getString(7));
                            userSessionItem.setStartTime(resultSet.getTimestamp(8).toInstant().toString());
                            Timestamp endTime = resultSet.getTimestamp(9);
                            userSessionItem.setEndTime(endTime == null ? null : endTime.toInstant().toString());
                            userSessionItem.setSessionTime(resultSet.getInt(10));
                            userSessionItem.setInputOctets(resultSet.getBigDecimal(11).toBigInteger());
                            userSessionItem.setOutputOctets(resultSet.getBigDecimal(12).toBigInteger());
                            items.add(userSessionItem);
                        }
                    }
                }
            }
            return new NbiUserSessionsResponse(items, count);
        } catch (SQLException e) {
            Log.db.error("Failed to read from DB", e);
            return new NbiUserSessionsResponse(NbiResponse.localized(ErrorCode.WRONG_DB));
        } catch (Exception ex) {
            Log.db.error("System error while read from DB", ex);
            return new NbiUserSessionsResponse(NbiResponse.localized(ErrorCode.SYSTEM_ERROR, ex.getMessage()));
        }
    }

    /**
     * Maps the requested order to SQL text. A null or blank value gives "", so ORDER BY uses the
     * database default. " desc " becomes "DESC". Locale.ROOT keeps the uppercasing independent of
     * the server locale. Anything else throws.
     */
    private static String sortDirection(String order) {
        if (StringUtils.isBlank(order)) {
            return "";
        }
        String direction = order.trim().toUpperCase(Locale.ROOT);
        if ("ASC".equals(direction) || "DESC".equals(direction)) {
            return direction;
        }
        throw new IllegalArgumentException("Unsupported sort order: " + order);
    }

    /**
     * Sums traffic and counts distinct MACs and logins per SSID type within [startDate, endDate).
     * A null domainName applies no domain clause. Unlike getSessions, no clause from the current
     * user's domains is added here.
     */
    public NbiDomainSsidTypeStatisticResponse getDomainStatBySSIDType(String domainName, Instant startDate,
                                                                      Instant endDate) {
        StringBuilder condition = new StringBuilder();

        condition.append("acctstarttime");
        condition.append(">=? and ");
        condition.append("acctstarttime");
        condition.append("<?");

        if (domainName != null) {
            condition.append(" AND ");
            condition.append(DomainUtils.getNestedDomainClause(domainName, null,
                    Radacct.acctapdomain.name(), true));
        }
        List<NbiDomainSsidTypeStatisticItem> items = new ArrayList<>();
        // GROUP BY yields one row per ssidtype value. ORDER BY NULL asks MySQL not to sort the
        // grouped rows, so their order is unspecified.
        try (Connection connection = getRadiusReplicaConnection();
             PreparedStatement prepareStatement = connection.prepareStatement(String.format(
                     "SELECT ssidtype, sum(acctinputoctets), sum(acctoutputoctets), "
                             + "count(distinct(callingstationid)), count(distinct(username)) FROM radacct "
                             + "WHERE %s GROUP BY ssidtype ORDER BY NULL", condition.toString()))) {
            // Only the two time bounds are bound, because the nested-domain clause adds no
            // parameters in this method.
            prepareStatement.setTimestamp(1, Timestamp.from(startDate));
            prepareStatement.setTimestamp(2, Timestamp.from(endDate));
            try (ResultSet resultSet = prepareStatement.executeQuery()) {
                while (resultSet.next()) {
                    NbiDomainSsidTypeStatisticItem item = new NbiDomainSsidTypeStatisticItem();
                    item.setSsidType(resultSet.getInt(1));
                    item.setInputOctets(resultSet.getBigDecimal(2).toBigInteger());
                    item.setOutputOctets(resultSet.getBigDecimal(3).toBigInteger());
                    item.setCountUnicMac(resultSet.getLong(4));
                    item.setCountUnicLogin(resultSet.getLong(5));
                    items.add(item);
                }
            }
            return new NbiDomainSsidTypeStatisticResponse(items);
        } catch (SQLException e) {
            Log.db.error("Failed to read from DB", e);
            return new NbiDomainSsidTypeStatisticResponse(NbiResponse.localized(ErrorCode.WRONG_DB));
        } catch (Exception ex) {
            Log.db.error("System error while read from DB", ex);
            return new NbiDomainSsidTypeStatisticResponse(NbiResponse.localized(ErrorCode.SYSTEM_ERROR, ex.getMessage()));
        }
    }

    /**
     * Returns null when no radstat row matches, and reads only the first row if several match. An
     * SQLException is logged and rethrown as DBException.
     */
    public CertificateSubjectInfo getCertSubjInfo(String username, String domain) throws CyberixException {
        CertificateSubjectInfo subjectInfo = null;
        // Column 2, named devision, is the value later stored as the organization unit.
        String queryGetCrtData = String.format("select %s, %s, %s, %s, %s, %s from radstat"
                        + " where username = ? and userdomain = REVERSE(?)", "organization",
                "devision", "email", "country", "state", "location");
        try (Connection conn = radiusPool.getConnection();
             PreparedStatement statement = conn.prepareStatement(queryGetCrtData)) {
            statement.setString(1, username);
            // The domain is reversed in SQL before comparison, so "a.b" is matched against a
            // stored userdomain of "b.a".
            statement.setString(2, domain);
            try (ResultSet set = statement.executeQuery()) {
                if (set.next()) {
                    subjectInfo = new CertificateSubjectInfo();
                    subjectInfo.setOrganization(set.getString(1));
                    subjectInfo.setOrganizationUnit(set.getString(2));
                    subjectInfo.setEmail(set.getString(3));
                    subjectInfo.setCountry(set.getString(4));
                    subjectInfo.setState(set.getString(5));
                    subjectInfo.setLocation(set.getString(6));
                }
            }
        } catch (SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("radius", ex, "SQL error: ", ex.getMessage());
        }
        return subjectInfo;
    }

    /**
     * The users (name, domain) whose radstat row names the SSID, in the SSID's domain, as
     * changeUsersSSID matches them.
     */
    public List<NbiNameDomain> getUsersBySsid(String ssidName, String ssidDomain) throws CyberixException {
        String sql = "SELECT username, REVERSE(userdomain) FROM radstat WHERE userdomain = REVERSE(?) AND ssid = ?";
        List<NbiNameDomain> result = new ArrayList<>();
        try (Connection conn = radiusPool.getConnection();
             PreparedStatement statement = conn.prepareStatement(sql)) {
            statement.setString(1, ssidDomain);
            statement.setString(2, ssidName);
            try (ResultSet set = statement.executeQuery()) {
                while (set.next()) {
                    result.add(new NbiNameDomain(set.getString(1), set.getString(2)));
                }
            }
        } catch (SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("radius", ex, "SQL error: ", ex.getMessage());
        }
        return result;
    }
}
