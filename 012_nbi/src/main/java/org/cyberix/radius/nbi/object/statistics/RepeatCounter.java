package org.cyberix.radius.nbi.object.statistics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tallies values into buckets given by descending thresholds: a value goes to the first
 * threshold it reaches (with {21, 11, 6, 4, 3, 2, 1}, 8 counts under 6).
 */
public class RepeatCounter {
    private final int[] steps;
    private final Map<Integer, AtomicLong> counters = new LinkedHashMap<>();

    public RepeatCounter(int[] steps) {
        this.steps = steps;
        for (int step : steps) {
            counters.put(step, new AtomicLong());
        }
    }

    public void append(int value) {
        for (int step : steps) {
            if (value >= step) {
                counters.get(step).incrementAndGet();
                return;
            }
        }
    }

    public Map<Integer, AtomicLong> getCounters() {
        return counters;
    }
}
