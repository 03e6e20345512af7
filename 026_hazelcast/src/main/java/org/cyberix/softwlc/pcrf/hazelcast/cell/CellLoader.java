/*
 * Loads a CellValue for each CellKey from the CYBERIX_OBJ_CELL table of the EMS database. load
 * queries rows by domain and cell, keeps the well-formed NAS MACs and a non-zero pid, and returns
 * null for an invalid key, an SQL error or a result that fails CellValue.isValid. loadAll calls
 * load once per key.
 */
package org.cyberix.softwlc.pcrf.hazelcast.cell;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.mysql.MysqlLoader;
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils;

public class CellLoader extends MysqlLoader<CellKey, CellValue> {

  private final static String LOAD_CELL = "select nas_mac, pid from CYBERIX_OBJ_CELL where domain=? and cell=?";

  public CellLoader() {
    super("sql.ems", DbConst.EMS_DB_DEFAULT);
  }

  @Override
  public CellValue load(CellKey key) {
    if (key == null || !key.isValid()) {
      logger.error("Null key requested on try to load NAS MACs");
      return null;
    }
    try (Connection connection = getConnection();
         PreparedStatement statement = connection.prepareStatement(LOAD_CELL)
    ) {
      statement.setString(1, key.getApDomain());
      statement.setString(2, key.getCell());
      try (ResultSet resultSet = statement.executeQuery()) {
        List<String> nasMacs = new ArrayList<>();
        // pid ends as the last non-zero pid seen across rows; for example, rows with pids 0, 7, 9
        // yield 9.
        int pid = 0;
        while (resultSet.next()) {
          // MACs that MacUtils rejects are skipped instead of failing the whole load.
          Optional<String> nasMac = MacUtils.getValidMac(resultSet.getString(1));
          nasMac.ifPresent(nasMacs::add);
          if (resultSet.getInt(2) != 0) {
            pid = resultSet.getInt(2);
          }
        }
        CellValue value = new CellValue(nasMacs, pid);
        // A cell with no usable MAC or with pid 0 returns null, not an empty value.
        return (value.isValid()) ? value : null;
      }
    } catch (SQLException e) {
      logger.error("Error while load NAS MACs for '{}'. DB: {}", e, key, connConfig);
      return null;
    }
  }

  @Override
  public Map<CellKey, CellValue> loadAll(Collection<CellKey> keys) {
    Map<CellKey, CellValue> map = new HashMap<>();
    for (CellKey key : keys) {
      // Null results are stored too, so the map has an entry for every requested key.
      map.put(key, load(key));
    }
    return map;
  }

  @Override
  public Iterable<CellKey> loadAllKeys() {
    return null;
  }
}
