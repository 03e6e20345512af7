/*
 * Lists the time-unit suffixes, each with its localization key; ReportUtils prints the constant
 * names s, m and h directly.
 */
package org.cyberix.softwlc.executor.fullreport;

public enum TimeUnit {
    s("second.timeUnit"),
    m("minute.timeUnit"),
    h("hour.timeUnit");


    final String key;

    TimeUnit(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * "m" gives "minute.timeUnit"; an unknown or null name gives "".
     */
    public static String getTimeUnitKeyByName(String timeUnit) {
        for (TimeUnit unit : TimeUnit.values()) {
            if (unit.name().equals(timeUnit)) {
                return unit.key;
            }
        }
        return "";
    }
}
