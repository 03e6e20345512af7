package org.cyberix.softwlc.pcrf.common;

/**
 * Константа, указывающая единицу иzмерения времени в конфигурационном файле
 *
 */
public enum ConfigTimeUnit {
    /**
     * Each constant carries its length in minutes; a value in the configuration is multiplied by
     * getMin() to get minutes, so 2 with D gives 2880 and 3 with H gives 180.
     */
    D(1440),
    H(60),
    /**
     * The lowercase m stands apart from the uppercase D and H; enum names are case sensitive, so
     * valueOf("M") finds no constant and throws IllegalArgumentException.
     */
    m(1);

    private final int min;

    private ConfigTimeUnit(int min) {
        this.min = min;
    }

    public int getMin() {
        return min;
    }


}
