/*
 * Builds labels from the prefix, a per-instance counter starting at 0, and the given id; for
 * prefix "p", successive next("t") calls give "p.0-t", then "p.1-t".
 */
package org.cyberix.softwlc.pcrf.vertx.metrics;

public class IdEnumerator {

    private int i = 0;
    private final String prefix;

    public IdEnumerator(String prefix) {
        this.prefix = prefix;
    }

    public String next(String timerId) {
        return prefix + "." + (i++) + "-" + timerId;
    }
}
