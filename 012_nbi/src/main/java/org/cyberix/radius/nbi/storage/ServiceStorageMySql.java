package org.cyberix.radius.nbi.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.OrderLimitCause;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.WhereStringJoiner;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Работа с таблицей 'service'
 */
@Component
@Lazy
public class ServiceStorageMySql extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants {

	@Autowired
	@Qualifier("radiusPool")
	private ConnectionPool radiusPool;

	/**
	 * Removes every service row matched by the domain filter. Role is null, so no access check is
	 * made, and existence of the domain is not required.
	 */
	@Override
	public void deleteDomainDependencies(String domain) throws CyberixException {
		Connection connection = null;
		try {
			connection = radiusPool.getConnection();
			deleteService(connection, new RadiusUser(null, domain), null, null, false);
		} finally {
			// The connection goes back to the pool even when the delete throws.
			radiusPool.returnConnection(connection);
		}
	}

	@Override
	public List<String> isDomainNameUsed(String domain) throws CyberixException {
		List<String> result = new ArrayList<>();
		Connection connection = null;
		try {
			connection = radiusPool.getConnection();
			try (Statement statement = connection.createStatement()) {
				String sql = String.format("SELECT distinct %s, %s FROM %s WHERE %s", "username", "domain", "service",
					DomainUtils.getNestedDomainClause(domain, null));
				try (ResultSet rs = statement.executeQuery(sql)) {
					while (rs.next()) {
						// Only the username is reported, so one name in two matched subdomains
						// gives two identical lines.
						result.add("PCRF Service name='" + rs.getString(1) + "'");
                    }
				}
            }
        } catch (SQLException e) {
			throw new DBException(radiusPool.getName(), e);
        } finally {
			radiusPool.returnConnection(connection);
        }
        return result;
	}


	/**
	 * Формирует SQL запрос для получения где по условию из полей RadiusUser
	 *   имя - ищет по паттерну
	 * (null - не учитывается),
	 *   домен - проверяет домен на входение в дочерние на основе состояния переданной роли
	 *
	 * @param user - user для фильтра
	 * @param role - полномочия пользователя, для проверки присутствия домена
	 * @param checkDomainExist - если true - проверяет,
	 * что domain существует
	 * @return WhereStringJoiner
	 * @throws CyberixException CyberixException
	 */
	private WhereStringJoiner getServiceWhere(RadiusUser user, UserDetails role, boolean checkDomainExist) throws CyberixException {
		// The name filter is a LIKE pattern after escaping, and a null name adds no condition. The
		// domain filter uses the nested-domain clause. The role check runs only when a role is
		// given, and a failed check is rethrown with the same error code and detail.
		final WhereStringJoiner where = new WhereStringJoiner();
		if (user != null && user.getName() != null) {
			where.add(String.format("%s LIKE '%s'", "username", CommonUtils.escapeLikeAndSql(user.getName())));
		}
		if (user != null && user.getDomain() != null) {
			if (role != null) {
				NbiResponse nbiResponse = DomainUtils.checkDomainWithDotR(user.getDomain(), role, false, checkDomainExist).getResponse();
				if (nbiResponse.getCode() != ErrorCode.SUCCESS.getCode()) {
					throw new CyberixException(ErrorCode.getByCode(nbiResponse.getCode()), nbiResponse.getDetail());
				}
			}
			where.add(DomainUtils.getNestedDomainClause(user.getDomain(), null));
		}
		return where;
	}

	/**
	 * Возвращает количество уникальных пар полей domain/username
	 *
	 * @param conn - активное соединение с БД
	 * @param role - роль пользователя
	 * @param user - информация о необходимых пользователе
	 * @param checkDomainExist - если true - проверяет, что domain существует
	 * @return количество пар или -1, если запрос не вернул строк
	 * @throws CyberixException CyberixException
	 */
	public long getServiceUsersCount(Connection conn, UserDetails role, RadiusUser user, boolean checkDomainExist) throws CyberixException {
		Log.db.debug("Start. user = %s", user);

		// MySQL COUNT over two columns counts distinct username/domain pairs, not rows, since a
		// service has one row per attribute.
		StringBuilder sql = new StringBuilder(String.format("SELECT count(distinct username, domain) FROM %s", "service"));
		sql.append(getServiceWhere(user, role, checkDomainExist));

		Log.db.debug(sql);
		ResultSet rs = null;
		PreparedStatement ps = null;

		try {
			ps = conn.prepareStatement(sql.toString());
			rs = ps.executeQuery();
			// An aggregate query without GROUP BY yields one row, so -1 is returned only if the
			// driver gives none.
			if (!rs.next()) {
				return -1;
			} else {
				return rs.getLong(1);
			}
		} catch (SQLException sqle) {
			Log.db.error("sql error '" + sql + "'", sqle);
			throw new DBException("radius", sqle, "SQL error: ", sqle.getMessage());
		} catch (Exception e) {
			Log.db.error("err %s", e);
			throw new SystemErrorException(e, "Error while read service count: ", e.getMessage());
		} finally {
			closeSql(ps, rs);
		}
	}

	/**
	 * Возвращает список уникальных пар полей domain/username
	 *
	 * @param conn - активное соединение с БД
	 * @param role - роль пользователя
	 * @param user - информация о необходимых пользователе
	 * @param cause - условие сортировки и ограничения выборки
	 * @param withAttributes - если true - вернет с уже заполнеными атрибутами
	 * @return список пользователей
	 * @throws CyberixException CyberixException
	 */
	public List<RadiusUser> getServiceUsers(Connection conn, UserDetails role, OrderLimitCause cause, RadiusUser user, boolean withAttributes)
			throws CyberixException {

		Log.db.debug(() -> "Start. cause = " + cause);

		StringBuilder sql = new StringBuilder();
		// The domain column is stored reversed, so it is reversed back for output. For example,
		// "sub.root" is stored as "toor.bus" and read back as "sub.root".
		sql.append("SELECT ").append("username").append(", ").append("REVERSE(").append("domain").append(") FROM ")
				.append("service");
		sql.append(getServiceWhere(user, role, false));
		// Grouping gives one row per username/domain pair, whatever the number of attribute rows.
		sql.append(" GROUP BY ").append("username").append(", ").append("domain");
		if (cause != null) {
			sql.append(" ");
			sql.append(cause.getSqlOrder());
			// для уникальности проверки добавим в order id
			if (!cause.getOrderBy().equals("id")) {
				sql.append(", max(id) ").append(cause.isAscendingSort() ? "ASC" : "DESC");
			}

			sql.append(" ");
			sql.append(cause.getSqlLimit());
		}

		Log.db.debug(sql);
		List<RadiusUser> users = new ArrayList<>();
		try {
			try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						users.add(new RadiusUser(rs.getString(1), rs.getString(2)));
					}
				}
			}
		} catch (SQLException sqle) {
			Log.db.error("sql error '" + sql + "'", sqle);
			throw new DBException("radius", sqle, "SQL error: ", sqle.getMessage());
		} catch (Exception e) {
			Log.db.error("err %s", e);
			throw new SystemErrorException(e, "Error while read services: ", e.getMessage());
		}
		// Attributes are read in a second pass: one query per user, reusing one prepared
		// statement.
		if (!withAttributes) {
			return users;
		}

		// u.getDomain() holds the readable form, so REVERSE(?) turns it back into the stored form
		// for the match.
		sql = new StringBuilder(String.format("SELECT %s,%s,%s FROM %s WHERE %s = ? AND %s = REVERSE(?)", RadiusField.attribute, RadiusField.op, RadiusField.value,
				"service", "username", "domain"));

		Log.db.debug(sql);

		try {
			try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
				for (RadiusUser u : users) {
					setParamsToStatement(ps, u.getName(), u.getDomain());
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							RadiusAttr attribute = RadiusAttr.parseRadiusAttr(rs.getString(1), false);
							u.addAttr(new RadiusAttrObj(attribute, rs.getString(2), rs.getString(3)));
						}
					}
				}
			}

		} catch (SQLException sqle) {
			Log.db.error("sql error '" + sql + "'", sqle);
			throw new DBException("radius", sqle, "SQL error: ", sqle.getMessage());
		} catch (Exception e) {
			Log.db.error("err %s", e);
			throw new SystemErrorException(e, "Error while read services: ", e.getMessage());
		}
		return users;
	}

	/**
	 * Добавляет сервис
	 * 
	 * @param conn соединение с БД
	 * @param user информация о добавляемом пользователе
	 * @param attributes необходимые атрибуты
	 * @throws CyberixException CyberixException
	 */
	public void addService(Connection conn, RadiusUser user, List<RadiusAttrObj> attributes) throws CyberixException {
		// Inserts one row per attribute as a single batch. An empty list executes an empty batch
		// and writes nothing.
		PreparedStatement statement = null;
		String sql = null;
		Log.db.debug("Start. user = %s attributes = %s", user, attributes);
		try {
			// The domain is reversed on insert to match the stored form read by getServiceUsers.
			sql = String.format("INSERT INTO %s (username,domain,attribute,op,value) VALUES (?, REVERSE(?),?,?,?)", "service");
			statement = conn.prepareStatement(sql);

			Log.db.debug(sql);
			for (RadiusAttrObj attrObj : attributes) {

				setParamsToStatement(statement, user.getName(), user.getDomain(), attrObj.getName(), attrObj.getOp(), attrObj.getValue());
				statement.addBatch();

			}
			statement.executeBatch();
		} catch (SQLException ex) {
			Log.db.error("Failed to write table 'service'", ex);
			throw new DBException("radius", ex, "Failed to write table 'service': ", sql);
		} catch (Exception ex) {
			Log.db.error("System error", ex);
			throw new SystemErrorException(ex, "System error while 'service' table writing");
		} finally {
			closeSql(statement);
		}
	}

	/**
	 * Изменяет domain сервисов
	 * @param conn соединение с БД
	 * @param user фильтр сервисов, которые переносятся в новый домен
	 * @param newdomain новый домен
	 * @throws CyberixException CyberixException
	 */
	public void updateServiceDomain(Connection conn, RadiusUser user, String newdomain) throws CyberixException {
		Log.db.debug("Start. user = %s, newdomain = %s", user, newdomain);

		// The only placeholder is the new domain, because the WHERE part carries literal values.
		// Role is null, so there is no access check, but the filtered domain must exist. All
		// matched rows, nested subdomains included, get the same new domain.
		StringBuilder sql = new StringBuilder(String.format("UPDATE %s SET %s = REVERSE(?)", "service", "domain"));
		sql.append(getServiceWhere(user, null, true));

		PreparedStatement ps = null;

		try {
			ps = conn.prepareStatement(sql.toString());

			Log.db.debug(sql);
			setParamsToStatement(ps, newdomain);
			ps.executeUpdate();
		} catch (SQLException sqle) {
			Log.db.error("sql error '" + sql + "'", sqle);
			throw new DBException("radius", sqle, "SQL error: ", sqle.getMessage());
		} catch (Exception e) {
			Log.db.error("err %s", e);
			throw new SystemErrorException(e, "Error while update service domain: ", e.getMessage());
		} finally {
			closeSql(ps);
		}
	}

	/**
	 * Удаляет сервисы
	 *
	 * @param conn соединение
	 * @param user радиус пользователь
	 * @param role роль пользователя 
	 * @param attributes атрибуты для удаления, если будут
	 * указаны в Collection, то удаление будет только для них
	 * @param checkDomainExist если true - проверяет, что domain существует
	 * @throws CyberixException CyberixException
	 */
	public void deleteService(Connection conn, RadiusUser user, UserDetails role, Collection<RadiusAttrObj> attributes, 
			boolean checkDomainExist) throws CyberixException {
		Log.db.debug("Start. user = %s", user);

		// With attributes, the batch has one delete per attribute name, and op and value are
		// ignored. Without them, one delete removes all matched rows.
		StringBuilder sql = new StringBuilder(String.format("DELETE FROM %s", "service"));
		WhereStringJoiner where = getServiceWhere(user, role, checkDomainExist);
		// This check must agree with the one below: the "= ?" placeholder exists only when
		// attributes are given, and otherwise no parameter is bound.
		if (attributes != null && !attributes.isEmpty()) {
			where.add(String.format("%s = ?", RadiusField.attribute));
		}
		sql.append(where);

		PreparedStatement ps = null;

		try {
			ps = conn.prepareStatement(sql.toString());

			Log.db.debug(sql);
			if (attributes != null && !attributes.isEmpty()) {
				for (RadiusAttrObj attrObj : attributes) {
					setParamsToStatement(ps, attrObj.getName());
					ps.addBatch();
				}
			} else {
				ps.addBatch();
			}

			ps.executeBatch();
		} catch (SQLException sqle) {
			Log.db.error("sql error '" + sql + "'", sqle);
			throw new DBException("radius", sqle, "SQL error: ", sqle.getMessage());
		} catch (Exception e) {
			Log.db.error("err %s", e);
			throw new SystemErrorException(e, "Error while remove Service: ", e.getMessage());
		} finally {
			closeSql(ps);
		}
	}
}
