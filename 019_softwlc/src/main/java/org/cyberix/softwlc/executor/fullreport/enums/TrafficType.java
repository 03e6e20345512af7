/*
 * Pairs a traffic direction string with the bundle key for its chart label. IN carries "out" and
 * OUT carries "in".
 */
package org.cyberix.softwlc.executor.fullreport.enums;

public enum TrafficType {
    IN("out", "hs.chart.traffic_stat.incoming"),
    OUT("in", "hs.chart.traffic_stat.outgoing");

    final String name;
    final String key;

    TrafficType(String name, String key) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    /**
     * Matches the stored direction string, not the constant name. An unknown or null name returns
     * an empty string.
     */
    public static String getTrafficTypeKeyByName(String name) {
        for (TrafficType t : TrafficType.values()) {
            if (t.name.equals(name)) return t.key;
        }
        return "";
    }

}
