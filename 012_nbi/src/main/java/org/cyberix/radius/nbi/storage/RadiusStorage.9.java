/*
 * Reads and writes per-element RADIUS attribute rows in the check, reply and common tables of the
 * RADIUS database. Each row is keyed by the element's name column, its domain and the attribute
 * name. Every statement keeps a %s slot that String.format fills with the chosen table, while the
 * values are bound as parameters. The domain is always passed through SQL REVERSE, so the database
 * holds it reversed. The private helpers roll back the caller's connection on failure,
 * updateAttribute takes and closes its own pooled connection, and errors surface as DBException
 * for SQL failures or SystemErrorException otherwise.
 */
package org.cyberix.radius.nbi.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusNameElement;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.tools.Convert;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Задает формат обращения к RADIUS БД
 *
 */
@Component
@Lazy
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants {
	/**
	 * Пул соединений с RADIUS БД
	 */
	private ConnectionPool radiusPool;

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
}
