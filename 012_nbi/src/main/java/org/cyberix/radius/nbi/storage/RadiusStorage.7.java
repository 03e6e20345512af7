/*
 * Reads and writes network access server records and their per-server parameters in a RADIUS
 * database, borrowing a fresh connection from the pool for each public call. A caller typically
 * builds a filter with buildRadiusNasListWhereClause and passes its clause and bind values to
 * getNasCount and getNasList. Lookup by IP fills in each server's id and then loads its parameters
 * on the same connection, using that id. setNasParams splits the incoming parameters into inserts
 * and updates against the server's current parameters and writes each group in its own
 * transaction.
 */
package org.cyberix.radius.nbi.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang3.time.StopWatch;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.profile.InitLinkParam;
import org.cyberix.radius.nbi.object.response.NbiNas;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants {
	/**
	 * Pool behind every query here; each method closes its connection through try-with-resources,
	 * so a connection is never held between calls.
	 */
	private ConnectionPool radiusPool;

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
}
