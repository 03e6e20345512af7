/*
 * Holds a cell's set of NAS MACs and a pid. It counts as valid only when pid is non-zero and at
 * least one MAC is present. It renders to JSON as a nasMacs array plus pid.
 */
package org.cyberix.softwlc.pcrf.hazelcast.cell;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

public class CellValue implements Serializable {

  private final Set<String> nasMacSet;

  private final int pid;

  /**
   * Copies the input sorted in natural order with duplicates removed, so [b, a, b] becomes [a, b].
   * A null collection gives an empty set.
   */
  public CellValue(Collection<String> nasMacSet, int pid) {
    this.nasMacSet = new LinkedHashSet<>();
    if (nasMacSet != null) {
      nasMacSet.stream()
        .sorted(Comparator.naturalOrder())
        .forEach(this.nasMacSet::add);
    }
    this.pid = pid;
  }

  /**
   * Keeps the caller's set as given, without sorting or copying. A LinkedHashSet argument selects
   * this overload over the Collection one.
   */
  public CellValue(LinkedHashSet<String> nasMacSet, int pid) {
    this.nasMacSet = nasMacSet;
    this.pid = pid;
  }

  @Override
  public String toString() {
    return "CellValue{" +
      "nasMacSet=" + nasMacSet +
      ", pid=" + pid +
      '}';
  }

  public JsonObject toJson() {
    return new JsonObject()
    .put(JsonMsgLabel.nasMacs.name(), new JsonArray(new ArrayList<>(nasMacSet)))
      .put(JsonMsgLabel.pid.name(), pid)
      ;
  }

  public Set<String> getNasMacSet() {
    return nasMacSet;
  }

  public int getPid() {
    return pid;
  }

  public boolean isValid() {
    return pid != 0 && !nasMacSet.isEmpty();
  }
}
