/*
 * Reads RADIUS accounting sessions and NAS records from the radacct and nas tables, and removes
 * the NAS entries tied to a domain. The filter-based searchAccountingList builds a parameterised
 * WHERE clause from optional filters. It counts the matches with getAccountingListSize, then
 * passes the same clause and parameters to the sqlWhere overload, which LEFT JOINs radacct with
 * nas and maps each row to an NbiAcct. Domain columns are compared against REVERSE(?) and read
 * back through REVERSE(...), so the stored form is the reverse of the name callers pass.
 * SQLException is wrapped in DBException, other unexpected exceptions in SystemErrorException, and
 * CyberixException passes through unchanged.
 */
package org.cyberix.radius.nbi.storage;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang3.time.StopWatch;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.commander.nas.RemoveNasCommander;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.response.NbiAcct;
import org.cyberix.radius.nbi.object.response.NbiNas;
import org.cyberix.radius.nbi.service.Northbound;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants {

	/**
	 * Supplies connections to isDomainNameUsed and to the sqlWhere overload of
	 * searchAccountingList; getAccountingCommonStatistic uses getRadiusReplicaConnection instead.
	 */
	private ConnectionPool radiusPool;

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
		CyberixPair<List<NbiAcct>,Integer> ep = new CyberixPair<List<NbiAcct>, Integer>(list,
				list.size() == limit ? count : null);
		return ep;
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
	
}
