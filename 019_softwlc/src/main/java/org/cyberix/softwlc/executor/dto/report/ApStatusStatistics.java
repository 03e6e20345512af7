package org.cyberix.softwlc.executor.dto.report;

/**
 * Класс, содержащий данные для статистики по точкам доступа.
 */
public class ApStatusStatistics {

    /**
     * Общее количество точек доступа.
     */
    private final long apTotal;

    /**
     * Количество недоступных точек доступа.
     */
    private final long apUnavailable;

    /**
     * Количество точек доступа карой возникли проблемы.
     */
    private final long apWithProblems;

    /**
     * Количество рабочих точек доступа.
     */
    private final long apWorking;

    /**
     * Counts are stored as given; no check ties the total to the sum of the other counts.
     */
    public ApStatusStatistics(long apTotal, long apUnavailable, long apWithProblems,
                              long apWorking) {
        this.apTotal = apTotal;
        this.apUnavailable = apUnavailable;
        this.apWithProblems = apWithProblems;
        this.apWorking = apWorking;
    }

    public long getApUnavailable() {
        return apUnavailable;
    }

    public long getApWithProblems() {
        return apWithProblems;
    }

    public long getApWorking() {
        return apWorking;
    }

    public long getApTotal() {
        return apTotal;
    }
}
