/*
 * Maps data-source names to localization keys for statistics tasks, with UNKNOWN as the fallback
 * for names that match nothing.
 */
package org.cyberix.softwlc.executor.fullreport;

public enum RrdTaskEnum {
    BRIDGE("mes_esr_stat.bridge","cyberixIfNumberTableBridge"),
    ARP_TABLE("mes_esr_stat.arpTable","cyberixESRARPTableSize"),
    CPU_TEMPERATURE("mes_esr_stat.cpuTemperature","Temperature0"),
    TOTAL_RAM("mes_esr_stat.totalRam","TotalRam"),
    FREE_RAM("mes_esr_stat.freeRam","FreeRam"),
    SOFT_GRE("mes_esr_stat.softGre","cyberixIfNumberTableGre"),
    SUB_SOFT_GRE("mes_esr_stat.subSoftGre","cyberixIfNumberTableGresub"),
    CPU_LOAD("mes_esr_stat.cpuLoad","LoadAverage5Minutes"),
    UNKNOWN("","");

    private final String key;
    private final String name;

    RrdTaskEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey(){
        return this.key;
    }

    /**
     * Matches the second constructor argument, not the constant's name(). So "TotalRam" gives
     * TOTAL_RAM, while "TOTAL_RAM" falls through to UNKNOWN; a null name throws
     * NullPointerException.
     */
    public static RrdTaskEnum getByName(String name) {
        for (RrdTaskEnum task : RrdTaskEnum.values()) {
            if (name.equals(task.name)) {
                return task;
            }
        }
        return RrdTaskEnum.UNKNOWN;
    }
}
