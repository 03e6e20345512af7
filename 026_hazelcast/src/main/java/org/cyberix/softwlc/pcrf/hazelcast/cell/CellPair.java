/*
 * Pairs a CellKey with its CellValue, orders pairs by key only, and renders each pair as a single
 * JSON object combining value and key fields.
 */
package org.cyberix.softwlc.pcrf.hazelcast.cell;

import io.vertx.core.json.JsonObject;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class CellPair implements Serializable, Comparable<CellPair> {
  private final CellKey key;
  private final CellValue value;

  public CellPair(CellKey key, CellValue value) {
    this.key = key;
    this.value = value;
  }

  public JsonObject toJson() {
    // mergeIn writes the key fields over the value fields, so the key wins if a name appears in
    // both.
    return value.toJson().mergeIn(key.toJson());
  }

  @Override
  public int compareTo(@NotNull CellPair o) {
    return key.compareTo(o.key);
  }
}
