package org.cyberix.softwlc.executor.fullreport.enums;

import java.util.Locale;

import org.cyberix.softwlc.executor.fullreport.ReportUtils;

/**
 * Enum list of traffic units and its numerical representation in bytes.
 */
public enum TrafficUnit {
    /**
     * Units must stay in ascending order. The lookups below pick the last unit whose size does not
     * exceed the value.
     */
    B(1D, "trafficUnit.b"),
    KB(1024D, "trafficUnit.kb"),
    MB(1024D * 1024, "trafficUnit.mb"),
    GB(1024D * 1024 * 1024, "trafficUnit.gb"),
    TB(1024D * 1024 * 1024 * 1024, "trafficUnit.tb"),
    PB(1024D * 1024 * 1024 * 1024 * 1024, "trafficUnit.pb");

    /**
     * Numeric representation of unit in bytes
     */
    final Double value;
    final String key;

    TrafficUnit(Double bytesValue, String key) {
        this.value = bytesValue;
        this.key = key;
    }

    /**
     * Gets minimal suitable traffic unit for max real value (what value would be depicted as Y axis max value)
     */
    public static String getTrafficUnitKey(Double maxTraffic) {
        TrafficUnit previous = B;
        for (TrafficUnit i : values()) {
            if (maxTraffic < i.value) {
                return previous.key;
            }
            previous = i;
        }
        return PB.key;
    }

    /**
     * Gets traffic based on predefined traffic units (1 TB == 1099511627776 bytes)
     */
    public static Double convertTrafficBasedOnUnit(Double traffic, String trafficUnitKey) {
        for (TrafficUnit trafficUnit : values()) {
            if (trafficUnitKey.equals(trafficUnit.key)) return traffic / trafficUnit.value;
        }
        return traffic;
    }

    /**
     * Cast bytes count to most suitable traffic unit (KB, MB, GB etc)
     *
     * @param doubleValue bytes count
     * @return bytes count string representation with unit suffix
     */
    public static String convertTrafficBytesToStringWithUnitKey(Double doubleValue) {
        TrafficUnit previous = B;
        for (TrafficUnit i : values()) {
            if (doubleValue < i.value) {
                return String.format("%.1f %s", doubleValue / previous.value, previous.key);
            }
            previous = i;
        }
        return String.format("%.1f %s", doubleValue / PB.value, PB.key);
    }

    public String getKey() {
        return key;
    }

    /**
     * Cast bytes count to most suitable traffic unit with localized unit suffix
     *
     * @param doubleValue bytes count
     * @param locale      locale of the unit suffix
     * @return bytes count string representation with localized unit suffix
     */
    public static String convertTrafficBytesToStringWithUnitKey(Double doubleValue, Locale locale) {
        TrafficUnit previous = B;
        for (TrafficUnit i : values()) {
            if (doubleValue < i.value) {
                return String.format("%.1f %s", doubleValue / previous.value,
                        ReportUtils.getLocalizedMessage(previous.key, locale));
            }
            previous = i;
        }
        return String.format("%.1f %s", doubleValue / PB.value, ReportUtils.getLocalizedMessage(PB.key, locale));
    }
}
