/*
 * Identifies a cell within an AP domain, used as a serializable, comparable key. Equality, hashing
 * and ordering all depend on both the cell and apDomain fields. toMap and fromMap convert it to
 * and from a map keyed by JsonMsgLabel names, and toJson writes the same two entries.
 */
package org.cyberix.softwlc.pcrf.hazelcast.cell;

import io.vertx.core.json.JsonObject;

import java.io.Serializable;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.jetbrains.annotations.NotNull;

public class CellKey implements Serializable, Comparable<CellKey> {
  private final String cell, apDomain;

  public CellKey(String cell, String domain) {
    this.cell = cell;
    this.apDomain = domain;
  }

  public String getCell() {
    return cell;
  }

  public String getApDomain() {
    return apDomain;
  }

  @Override
  public String toString() {
    return "CellKey{" +
      "cell='" + cell + '\'' +
      ", domain='" + apDomain + '\'' +
      '}';
  }

  /**
   * LinkedHashMap keeps cell ahead of ap_domain in iteration order.
   */
  public Map<String, Object> toMap() {
    LinkedHashMap<String, Object> result = new LinkedHashMap<>();
    result.put(JsonMsgLabel.cell.name(), cell);
    result.put(JsonMsgLabel.ap_domain.name(), apDomain);
    return result;
  }

  /**
   * Returns null if either entry is missing. Values that are not strings are converted with
   * toString, so an Integer 5 becomes the cell "5".
   */
  public static CellKey fromMap(Map<String, Object> map) {
    Object domain, cell;
    domain = map.get(JsonMsgLabel.ap_domain.name());
    cell = map.get(JsonMsgLabel.cell.name());
    if (domain == null || cell == null) {
      return null;
    } else {
      return new CellKey(cell.toString(), domain.toString());
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CellKey cellKey = (CellKey) o;
    return Objects.equals(cell, cellKey.cell) &&
      Objects.equals(apDomain, cellKey.apDomain);
  }

  @Override
  public int hashCode() {
    return Objects.hash(cell, apDomain);
  }

  /**
   * Orders by cell, then by apDomain. Comparator.comparing throws NullPointerException when a
   * compared field is null.
   */
  @Override
  public int compareTo(@NotNull CellKey o) {
    return Comparator.comparing(CellKey::getCell)
      .thenComparing(CellKey::getApDomain)
      .compare(this, o);
  }

  /**
   * Both fields must be non-null and non-empty; CellLoader.load refuses keys that fail this check.
   */
  public boolean isValid() {
    return (StringUtils.isNotEmpty(apDomain) &&
      StringUtils.isNotEmpty(cell));
  }

  public JsonObject toJson() {
    return new JsonObject()
      .put(JsonMsgLabel.ap_domain.name(), apDomain)
      .put(JsonMsgLabel.cell.name(), cell)
      ;
  }
}
