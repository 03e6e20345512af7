/*
 * Reads RADIUS accounting data from the radacct table and turns it into per-access-point
 * statistics, lists of session records and summed totals. Small builder methods produce SqlFilter
 * conditions for date ranges, SSIDs, users and domains. The query methods turn those filters, or a
 * caller's raw WHERE text, into prepared statements and map each row onto AcctStats or NbiAcct
 * objects. Domains are stored reversed in the domain column, so every comparison and read goes
 * through REVERSE or StringUtils.reverse. SQL failures are logged and rethrown as DBException, and
 * other unexpected errors become SystemErrorException.
 */
package org.cyberix.radius.nbi.storage;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.db.SqlFilter;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.response.NbiAcct;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.object.statistics.AcctApKey;
import org.cyberix.radius.nbi.object.statistics.AcctStats;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants {

	/**
	 * getAccountingSummary takes its connection from this pool, while every other query here uses
	 * getRadiusReplicaConnection.
	 */
	private ConnectionPool radiusPool;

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

}
