/*
 * Reads and writes NAS rows in the "nas" table and RADIUS attributes, using connections taken from
 * radiusPool. Each public method borrows its own connection in try-with-resources, builds its SQL
 * with String.format from the Nas column constants, and maps failures the same way: CyberixException
 * passes through unchanged, SQLException becomes a DBException tagged "radius", and anything else
 * becomes a SystemErrorException. The domain column is always written through REVERSE(?) and read
 * back through REVERSE(column), so callers see it in the order they supplied. The private
 * alreadyContainsNas reuses the caller's connection to look up a NAS id by nasname and serves as
 * the duplicate check for add and rename.
 */
package org.cyberix.radius.nbi.storage;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusNameElement;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.response.NbiNas;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean on first use rather than at context startup.
 */
@Component
@Lazy
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage,
    RadiusDBConstants
{

  /**
   * Every method takes its connection from this pool and closes it before returning.
   */
  private ConnectionPool radiusPool;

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

}
