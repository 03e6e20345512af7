/*
 * Links a task name to the wrapped array of its data points.
 */
package org.cyberix.radius.nbi.object.ems.xml.retrievemesandesrstatisticresponse;

/**
 * One measured value of a device (task name) with its series.
 */
public class RrdTask {
    private String taskName;
    /**
     * Holds the series as an RrdUnitArray wrapper that stays null until it is set, so callers must
     * check it before calling getRrdUnits.
     */
    private RrdUnitArray taskRrdDataArray;

    public RrdTask() {
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public RrdUnitArray getTaskRrdDataArray() {
        return taskRrdDataArray;
    }

    public void setTaskRrdDataArray(RrdUnitArray taskRrdDataArray) {
        this.taskRrdDataArray = taskRrdDataArray;
    }
}
