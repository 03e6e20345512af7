/*
 * Stores and reads PCRF scripts in the radius database table PCRF_SCRIPTS, where one script is
 * kept as one row per step: title, domain, service name and that step's exec_order. addScript
 * writes all steps of a script in one batch, deleteScript removes every row of a title in a
 * domain, and getList folds the rows back into scripts with their ordered steps. The check methods
 * validate a title, a duplicate title, the listed services and radgroupreply references before
 * changes are made. As a domain-aware storage it also reports and deletes the scripts bound to a
 * domain. Each method borrows a connection from radiusPool and hands it back in its finally block.
 */
package org.cyberix.radius.nbi.storage.pcrf;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.commander.pcrf.scripts.DeleteScriptCmd;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.response.NbiPCRFScript;
import org.cyberix.radius.nbi.object.response.NbiPCRFScriptArray;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.service.Northbound;
import org.cyberix.radius.nbi.storage.CyberixStorage;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Class implements backend storage for manipulation pcrf script entities.
 */
@Component
@Lazy
public class PcrfScriptsStorage extends CyberixStorage implements DomainAwareStorage {

	/**
	 * Constant names match the PCRF_SCRIPTS column names, and the code reads result columns
	 * through name(), so renaming a constant changes which column is read.
	 */
	public enum PcrfScripts {
		/** identificator */
		id,

		/** human-readable name of script */
		title,

		/** domain name */
		domain,

		/** service name */
		service,

		/** service execution order in script */
		exec_order 
	}

	/**
	 * Used by getTitle: NO_RES requires that the title is absent from the domain, and SOME_RES
	 * requires that it is present.
	 */
	public enum CHECK_MODE {
		NO_RES,
		SOME_RES
	}

	/** Pcrf scripts table */
	private static final String SCRIPTS_TBL_NAME = "PCRF_SCRIPTS";

	/** Returns number of titles stored in the DB */
	private static final String getTitle_sql =
			"SELECT COUNT(*) FROM PCRF_SCRIPTS WHERE title = ? AND domain = ?";

	/** Adds new script into DB */
	private static final String addScript_sql =
			"INSERT INTO PCRF_SCRIPTS (title, domain, service, exec_order) VALUES (?, ?, ?, ?)";

	/** Removes script from DB */
	private static final String deleteScript_sql =
			"DELETE FROM PCRF_SCRIPTS WHERE title = ? AND domain = ?";

	/** Prepares list of scripts. */
	private static final String getList_sql =
			"SELECT title, domain, service, exec_order "
			+ "FROM PCRF_SCRIPTS WHERE %s "
			+ "ORDER BY title, domain, exec_order";

	/** Checks for at least one occurance of given title in same domain. */
	private static final String checkDuplicateTitle_sql =
			"SELECT COUNT(*) FROM PCRF_SCRIPTS WHERE title = ? AND domain = ?";

	/** Checks whether script is referenced by a radgroupreply value in domain. */
	private static final String containsScript_sql =
			"SELECT * FROM radgroupreply WHERE value = ? AND domain=? limit 1";

	/** Counts services with given name in domain. */
	private static final String getServices_sql =
			"SELECT COUNT(*) FROM service WHERE username = ? AND domain = REVERSE(?)";

	/** Connections pool for radius DB. */
	@Autowired
	@Qualifier("radiusPool")
	private ConnectionPool radiusPool;

	/**
	 * Returns scripts list in selected domain
	 * @param domain domain, to search for pcrf records
	 * @return list of pcrf scripts, found in given domain
	 */
	private Collection<NbiPCRFScript> checkDomainNameUsed(String domain) throws CyberixException {

		ConnectionPool connPool = this.radiusPool;
		// A TreeSet relies on NbiPCRFScript's own ordering, so rows that compare as equal collapse
		// into one entry and iteration follows that order.
		Set<NbiPCRFScript> pcrfScrList = new TreeSet<NbiPCRFScript>();

		Connection conn = null;
		try {
			conn = connPool.getConnection();

			try (Statement ps = conn.createStatement()) {
			
				// Only title and domain are selected, and DomainUtils builds the WHERE clause for
				// the single given domain with no table prefix.
				String sql = String.format(
					"SELECT " + PcrfScripts.title.name() + ", " + PcrfScripts.domain.name() +
					" FROM %s WHERE %s", SCRIPTS_TBL_NAME,
					DomainUtils.getDomainClause(null, PcrfScripts.domain.name(), Collections.singleton(domain)));
				try (ResultSet rs = ps.executeQuery(sql)) {
					while (rs.next()) {
						NbiPCRFScript pcrfScript = new NbiPCRFScript();
						pcrfScript.setTitle(rs.getString(PcrfScripts.title.name()));
						pcrfScript.setDomain(rs.getString(PcrfScripts.domain.name()));
						pcrfScrList.add(pcrfScript);
					}
				}
			}
		} catch (SQLException sqle) {
			throw new DBException(connPool.getName(), sqle);
		} finally {
			// Runs even when getConnection threw, so conn can still be null at this point.
			connPool.returnConnection(conn);
		}
		return pcrfScrList;
	}

	@Override
	public void deleteDomainDependencies(String domainName) throws CyberixException {
		// Each script is removed through the Northbound DeleteScriptCmd handler rather than by
		// calling deleteScript directly, so the command's own handling runs for every script. An
		// exception from handle or checkResponse stops the loop, and the remaining scripts stay in
		// place.
		for (NbiPCRFScript pcrfScript : checkDomainNameUsed(domainName)) {
			INbiRequest delReq = new NbiRequestImpl();
			delReq.setParam(INbiRequest.NbiRequestKey.NAME, pcrfScript.getTitle());
			delReq.setParam(INbiRequest.NbiRequestKey.DOMAIN, pcrfScript.getDomain());
			checkResponse(Northbound.getInstance().handle(DeleteScriptCmd.class, delReq, true));
		}
	}

	@Override
	public List<String> isDomainNameUsed(String domainName) throws CyberixException {
		List<String> result = new ArrayList<String>();
		for (NbiPCRFScript pcrfScript : checkDomainNameUsed(domainName)) {
			// Produces one entry per script, for example "PCRF script name='gold'". An empty list
			// means no script uses the domain.
			result.add("PCRF script name='" + pcrfScript.getTitle() + "'");
		}
		return result;
	}

	/**
	 * Checks if the passed script title exists in DB.
	 * 
	 * @param params
	 *            - request holding script title
	 * @param target_domain
	 *            - domain, in which script title is checked
	 * @param mode
	 *            - whether title must be absent or present
	 * @return input script title
	 * @throws CyberixException
	 */
	public String getTitle(INbiRequest params, String target_domain, final CHECK_MODE mode) throws CyberixException {

		if (params == null) {
			throw new SystemErrorException("No request params!");
		}

		// The title comes from the NAME request parameter. A null or empty title is rejected
		// before any database access.
		String title = params.getStringParam(INbiRequest.NbiRequestKey.NAME);

		if ((title == null) || (title.isEmpty())) {
			throw new CyberixException(
				ErrorCode.PCRF_VOID_TITLE,
				new Object[] {
					ErrorCode.PCRF_VOID_TITLE.getMsg(RequestInfo.getCurrent().getLocale(), new Object[] { "" })
				}
			);
		}

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			conn = this.radiusPool.getConnection();
			this.setSqlInfo(conn, getTitle_sql);

			ps = conn.prepareStatement(getTitle_sql);

			ps.setString(1, title);
			ps.setString(2, target_domain);

			// COUNT(*) always yields one row, and its value decides the outcome together with
			// mode.
			rs = ps.executeQuery();
			if (rs.next()) {
				long res = rs.getLong(1);

				// Example: with NO_RES a count of 0 returns the title, and a count of 3 throws
				// PCRF_TITLE_EXISTS.
				if (mode == CHECK_MODE.NO_RES) {
					if (res == 0) {
						return title;
					} else if (res > 0) {
						throw new CyberixException(
							ErrorCode.PCRF_TITLE_EXISTS,
							new Object[] {
								ErrorCode.PCRF_TITLE_EXISTS.getMsg(RequestInfo.getCurrent().getLocale(), new Object[] { title })
							}
						);
					}
				}

				// Example: with SOME_RES a count of 0 throws PCRF_TITLE_NOT_FOUND, and a count of
				// 2 returns the title.
				if (mode == CHECK_MODE.SOME_RES) {
					if (res == 0L) {
						throw new CyberixException(
							ErrorCode.PCRF_TITLE_NOT_FOUND,
							new Object[] {
								ErrorCode.PCRF_TITLE_NOT_FOUND.getMsg(RequestInfo.getCurrent().getLocale(), new Object[] { title })
							}
						);
					} else if (res > 0) {
						return title;
					}
				}
			}

			// Reached only when neither mode branch returned, for instance when mode is null or no
			// row was read.
			throw new CyberixException(
				ErrorCode.PCRF_TITLE_ERROR,
				new Object[] {
					ErrorCode.PCRF_TITLE_ERROR.getMsg(RequestInfo.getCurrent().getLocale(), new Object[] { title })
				}
			);

		} catch (SQLException sqle) {
			Log.db.error(Convert.concatObj("sql error '", getTitle_sql, "'"), sqle);
			throw new DBException("pcrf", sqle, "SQL Error while check script (", title, ") existence. Used: ", sqle.getMessage());
		} catch (CyberixException se) {
			throw se;
		} catch(Exception e) {
			Log.db.error(Convert.concatObj("System error '", getTitle_sql, "'"), e);
			throw new CyberixException(e, new Object[] { "System Error while check script (", title, ") existence. Used: ", e.getMessage() });
		} finally {
			closeSql(ps, rs);
			this.radiusPool.returnConnection(conn);
		}
	}

	/**
	 * Adds script with given title into DB.
	 * 
	 * @param title - script title
	 * @param domain
	 * @param services
	 * @throws CyberixException
	 */
	public void addScript(String title, String domain, final List<String> services) throws CyberixException {

		Connection conn = null;
		PreparedStatement stat = null;

		try {
			conn = this.radiusPool.getConnection();
			this.setSqlInfo(conn, addScript_sql);

			stat = conn.prepareStatement(addScript_sql);

			// exec_order starts at 0 and follows the list order. For example, [gold, again,
			// silver] becomes rows with orders 0, 1 and 2. An empty list adds nothing to the
			// batch.
			int orderId = 0;

			for(String service : services) {
				stat.setString(1, title);
				stat.setString(2, domain);
				stat.setString(3, service);
				stat.setInt(4, orderId++);
				stat.addBatch();
			}

			// All steps share one prepared statement and go to the database in a single batch
			// call.
			stat.executeBatch();

		} catch (SQLException sqle) {
			Log.db.error(Convert.concatObj("sql error '", addScript_sql, "'"), sqle);
			throw new DBException("pcrf", sqle, "SQL Error while adding new script w/ title (", title, ") used: ", sqle.getMessage());
		} catch(Exception e) {
			Log.db.error(Convert.concatObj("System error '", addScript_sql, "'"), e);
			throw new CyberixException(e, new Object[] { "System Error while adding new script w/ title (", title, ") used: ", e.getMessage() });
		} finally {
			closeSql(stat);
			this.radiusPool.returnConnection(conn);
		}
	}

	public void deleteScript(String title, String domain) throws CyberixException {

		Connection conn = null;
		PreparedStatement stat = null;
		try {
				conn = this.radiusPool.getConnection();
				this.setSqlInfo(conn, deleteScript_sql);

				stat = conn.prepareStatement(deleteScript_sql);
				stat.setString(1, title);
				stat.setString(2, domain);
					
				// Zero affected rows means no script had this title in this domain. The
				// SystemErrorException thrown here is not a SQLException, so the generic catch
				// below logs it and rewraps it as a CyberixException.
				if (stat.executeUpdate() == 0)
					throw new SystemErrorException("Failed to remove script w/ title '" + title + "' and domain '" + domain + "'");
	
		} catch (SQLException sqle) {
			Log.db.error(Convert.concatObj("sql error '", deleteScript_sql, "'"), sqle);
			throw new DBException("pcrf", sqle, "SQL Error while deleting of existing script w/ title (", title, ") used: ", sqle.getMessage());
		} catch(Exception e) {
			Log.db.error(Convert.concatObj("System error '", deleteScript_sql, "'"), e);
			throw new CyberixException(e, new Object[] { "System Error while deleting of existing script w/ title (", title, ") used: ", e.getMessage() });
		} finally {
			closeSql(stat);
			this.radiusPool.returnConnection(conn);
		}
	}

	/**
	 * Returns scripts list mapped in domain.
	 * 
	 * @param title
	 *            - optional script title search condition
	 * @param domain
	 *            - optional domain search condition
	 * @param role
	 *            - user, whose domains limit the search
	 * 
	 * @return found scripts with their steps
	 * @throws CyberixException
	 */
	public NbiPCRFScriptArray getList(String title, String domain, UserDetails role) throws CyberixException {

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		StringBuilder whereClause = new StringBuilder();

		// The base condition limits rows to the domains allowed for role. The optional domain and
		// title filters are ANDed onto it.
		whereClause.append(DomainUtils.getDomainClause(null, PcrfScripts.domain.name(), role));

		if ((domain != null) && (!domain.isEmpty())) {
			// The requested domain is checked against role first. A nested-domain clause is then
			// added, which is built by DomainUtils and not bound as a parameter.
			DomainUtils.checkDomainWithDot(domain, role, false);
			whereClause.append(" AND ");
			whereClause.append(DomainUtils.getNestedDomainClause(domain, null, PcrfScripts.domain.name(), false));
		}

		// Title is the only bound parameter, so when present it is always placeholder 1.
		boolean hasTitle = (title != null) && (!title.isEmpty());
		if (hasTitle) {
			whereClause.append(" AND title = ?");
		}

		// The assembled condition replaces the single %s in getList_sql. The ORDER BY there keeps
		// rows of one script together and sorted by exec_order.
		String sql = String.format(getList_sql, whereClause.toString());

		try {
			conn = this.radiusPool.getConnection();
			this.setSqlInfo(conn, sql);
			ps = conn.prepareStatement(sql);
			if (hasTitle) {
				ps.setString(1, title);
			}

			rs = ps.executeQuery();
			Log.l.debug(sql);

			// Rows are grouped into one item per (title, domain) pair. Each row is matched by a
			// linear search over the items collected so far.
			List<ScriptListingItem> scripts = new ArrayList<PcrfScriptsStorage.ScriptListingItem>();

			while (rs.next()) {
				String titleValue = rs.getString(PcrfScripts.title.name());
				String domainValue = rs.getString(PcrfScripts.domain.name());

				ScriptListingItem currScript = null;
				// Example: rows (gold, a, svc1, 0) and (gold, a, svc2, 1) both land in one item
				// with two steps, while (gold, b, ...) starts a new item.
				for(ScriptListingItem script : scripts) {
					if (script.title.equals(titleValue) && script.domain.equals(domainValue)) {
						currScript = script;
						break;
					}
				}

				if (currScript == null) {
					currScript = new ScriptListingItem();
					currScript.title = titleValue;
					currScript.domain = domainValue;
					scripts.add(currScript);
				}

				String serviceValue = rs.getString(PcrfScripts.service.name());
				// getInt returns 0 for a SQL NULL, so a missing exec_order shows up as step order
				// 0.
				Integer execOrderValue = rs.getInt(PcrfScripts.exec_order.name());

				NbiParameter par = new NbiParameter();
				par.setName(serviceValue);
				// Each step is returned as a parameter whose name is the service and whose value
				// is its exec_order as text, for example name "svc2" with value "1".
				par.setValue(execOrderValue.toString());

				currScript.steps.add(par);
			}

			// Scripts keep the order in which they first appeared in the result set, which is the
			// query's title-then-domain order.
			NbiPCRFScript[] arr = new NbiPCRFScript[scripts.size()];
			Integer i = 0;

			for(ScriptListingItem script : scripts) {
				arr[i] = new NbiPCRFScript();

				arr[i].setTitle(script.title);
				arr[i].setDomain(script.domain);

				NbiParameterArray params = new NbiParameterArray();
				params.setParameter(script.steps.toArray(new NbiParameter[script.steps.size()]));

				arr[i].setSteps(params);

				i++;
			}

			NbiPCRFScriptArray res = new NbiPCRFScriptArray();
			res.setParameter(arr);
			return res;

		} catch (SQLException sqle) {
			Log.db.error(Convert.concatObj("sql error '", sql, "'"), sqle);
			throw new DBException("pcrf", sqle, "SQL Error while getting the scripts list. Used: ", sqle.getMessage());
		} catch(Exception e) {
			Log.db.error(Convert.concatObj("System error '", sql, "'"), e);
			throw new CyberixException(e, new Object[] { "System Error while getting the scripts list. Used: ", e.getMessage() });
		} finally {
			closeSql(ps, rs);
			this.radiusPool.returnConnection(conn);
		}
	}

	/**
	 * Checks for at least one occurance of given title in same domain
	 * @param title - pcrf script name
	 * @param domain - domain, in which script name will be checked
	 * @throws CyberixException if script with same name exists in domain
	 */
	public void checkDuplicateTitle(String title, String domain) throws CyberixException {

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		// The locale is taken from the current request once and is used only for the duplicate
		// message.
		Locale locale = RequestInfo.getCurrent().getLocale();

		try {
			conn = this.radiusPool.getConnection();
			this.setSqlInfo(conn, checkDuplicateTitle_sql);
			ps = conn.prepareStatement(checkDuplicateTitle_sql);

			ps.setString(1, title);
			ps.setString(2, domain);

			rs = ps.executeQuery();
			if (rs.next()) {
				long res = rs.getLong(1);
				// Any count above zero means the title already exists in this exact domain. The
				// query matches getTitle_sql, but this method signals the conflict with a
				// different error code.
				if (res > 0) {
					ErrorCode code = ErrorCode.PCRF_SERVICE_CANT_HAS_DUPLICATE_SCRIPT_NAME;
					throw new CyberixException(code, new Object[] { code.getMsg(locale, new Object[] { title }) });
				}
			}
		} catch (SQLException sqle) {
			Log.db.error(Convert.concatObj("sql error '", checkDuplicateTitle_sql, "'"), sqle);
			throw new DBException("pcrf", sqle,
					"SQL Error while check script (", title, ") existence. Used: ",
					sqle.getMessage());
		} catch (CyberixException se) {
			throw se;
		} catch (Exception e) {
			Log.db.error(Convert.concatObj("System error '", checkDuplicateTitle_sql, "'"), e);
			throw new CyberixException(e, new Object[] { "System Error while check script (",
					title, ") existence. Used: ", e.getMessage() });
		} finally {
			closeSql(ps, rs);
			this.radiusPool.returnConnection(conn);
		}
	}

	/**
	 * Checks whether script is referenced by a radgroupreply value
	 * @param title - script name to be found
	 * @param domain - domain, in which references are searched
	 * @return true if script name is referenced in domain
	 * @throws CyberixException
	 */
	public boolean containsScript(String title, String domain) throws CyberixException {

		Connection conn = null;
		StringBuilder sb = new StringBuilder();

		// radgroupreply keeps domains reversed
		sb.append(domain);
		// Reverses the characters of the domain, so "example.com" becomes "moc.elpmaxe" before it
		// is compared with radgroupreply.domain.
		sb.reverse();
		domain = sb.toString();

		ResultSet rs = null;
		PreparedStatement stat = null;

		try {
			conn = this.radiusPool.getConnection();
			this.setSqlInfo(conn, containsScript_sql);
			stat = conn.prepareStatement(containsScript_sql);

			stat.setString(1, title);
			stat.setString(2, domain);

			rs = stat.executeQuery();

			// The query has limit 1, so a single matching row is enough. In that case control
			// falls through past finally and returns true.
			if (!rs.next()) {
				return false;
			}

		} catch (SQLException sqle) {
			Log.db.error(Convert.concatObj("sql error '", containsScript_sql, "'"), sqle);
			throw new DBException("pcrf", sqle, "SQL Error while executing of" +
					"  contains  (", title, ")  ", sqle.getMessage());
		} catch (Exception e) {
			Log.db.error(Convert.concatObj("System error '", containsScript_sql, "'"), e);
			throw new CyberixException(e, new Object[] { "System Error while executing of" +
					" contains (", title, ") used: ", e.getMessage() });
		} finally {
			closeSql(stat, rs);
			this.radiusPool.returnConnection(conn);
		}

		return true;
	}

	/**
	 * Checks that every given service exists in domain.
	 * @param params - services names from input
	 * @param domain - domain, in which services names will be checked
	 * @return list of services names from input, after checking
	 * @throws CyberixException
	 */
	public List<String> getServices(INbiRequest params, String domain) throws CyberixException {

		if (params == null) {
			throw new SystemErrorException("No request params!");
		}

		Connection conn = null;
		PreparedStatement stat = null;

		// The PCRF_SERVICES parameter is cast to a String array. A null array, null entries and
		// empty entries are dropped while the working list is built.
		String[] svcArr = (String[]) params.getParam(INbiRequest.NbiRequestKey.PCRF_SERVICES);

		List<String> servicesArray = new ArrayList<String>();

		for(String s : (svcArr != null) ? svcArr : new String[0]) {
			if ((s != null) && !s.isEmpty()) {
				servicesArray.add(s);
			}
		}

		if (servicesArray.isEmpty()) {
			throw new CyberixException(
					ErrorCode.PCRF_EMPTY_SERVICES_LIST,
					new Object[] {
						ErrorCode.PCRF_EMPTY_SERVICES_LIST.getMsg(
						RequestInfo.getCurrent().getLocale(), new Object[]{""})
					});
		}

		// The "again" marker may appear later in the list but never as the first step. The list is
		// known to be non-empty at this point.
		if ((servicesArray.size() >= 1) && "again".equals(servicesArray.get(0))) {
			throw new CyberixException(
					ErrorCode.PCRF_ITERATION_MARKER_AT_1ST_POSITION,
					new Object[] {
						ErrorCode.PCRF_ITERATION_MARKER_AT_1ST_POSITION.getMsg(
						RequestInfo.getCurrent().getLocale(), new Object[]{""})
					});
		}

		String sql = null;
		// currService tracks the entry being checked so that error messages name it. It starts at
		// the first entry in case obtaining the connection fails.
		String currService = servicesArray.get(0);
		try {
			conn = this.radiusPool.getConnection();
			this.setSqlInfo(conn, getServices_sql);
			stat = conn.prepareStatement(getServices_sql);

			// Entries are checked in order, and the first missing service stops the method.
			// Example: for [gold, again, silver], gold is checked, again is skipped, then silver
			// is checked.
			for(String svc : servicesArray) {
				currService = svc;

				// iteration marker is not a service
				if ("again".equals(svc)) {
					continue;
				}

				stat.setString(1, svc);
				// The domain is passed unchanged here; the SQL applies REVERSE to it before
				// comparing with service.domain.
				stat.setString(2, domain);

				try (ResultSet rs = stat.executeQuery()) {
					if (rs.next()) {
						long res = rs.getLong(1);

						if (res > 0) {
							continue;
						}
					}
				}

				throw new CyberixException(
					ErrorCode.PCRF_SERVICE_NOT_FOUND,
					new Object[] {
						ErrorCode.PCRF_SERVICE_NOT_FOUND.getMsg(RequestInfo.getCurrent().getLocale(), new Object[] { svc })
					}
				);
			}

		} catch (SQLException sqle) {
			Log.db.error(Convert.concatObj("sql error '", sql, "'"), sqle);
			throw new DBException("pcrf", sqle,
				"SQL Error while check service existence (", currService, ") used: ",
				sqle.getMessage()
			);
		} catch (CyberixException se) {
			throw se;
		} catch (Exception e) {
			Log.db.error(Convert.concatObj("System error '", sql, "'"), e);
			throw new CyberixException(
				e,
				new Object[] {
					"System Error while check service existence (", currService, ") used: ",
					e.getMessage()
				}
			);
		} finally {
			closeSql(stat);
			this.radiusPool.returnConnection(conn);
		}

		// Returns the filtered list, with markers kept in their positions, so the caller gets
		// exactly the steps that passed the checks.
		return servicesArray;
	}

	public Integer getScriptsHash() throws CyberixException {

		Statement statement = null;
		Connection connection = null;
		ResultSet set = null;
		Integer result = null;

		try {
			connection = this.radiusPool.getConnection();
			statement = connection.createStatement();

			// Change counter of PCRF_SCRIPTS table serves as hash-value
			set = statement.executeQuery("SELECT counter FROM CHANGE_COUNTERS WHERE table_name='PCRF_SCRIPTS'");

			if (set.next()) {
				result = set.getInt(1);
			}
		} catch (SQLException ex) {
			Log.l.error("SQL error", ex);
			throw new DBException("radius", ex, "SQL error: ", ex.getMessage());
		} finally {
			closeSql(statement, set);
			this.radiusPool.returnConnection(connection);
		}

		return result;
	}

	// Internals

	private static class ScriptListingItem {
		/**
		 * Accumulates the steps of one (title, domain) pair while getList walks the result set.
		 * Steps are added in exec_order order.
		 */
		public String title = "";
		public String domain = "";
		public List<NbiParameter> steps = new ArrayList<NbiParameter>();

		ScriptListingItem() {
		}
	}
}
