package org.cyberix.softwlc.apb.bean;

import java.io.Serializable;
import java.util.Arrays;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

/**
 * Описывает данные STA необходимые АПБ. Данные только {@code STA} который сейчас подключен
 *
 */
@Data
public class StaDataBean implements Serializable, Cloneable{

    /**
     * The counters and the timestamp are read and written under the instance lock so a reader
     * never sees new counters with an old timestamp.
     */
    private StaCountersBean staCounters;
    /**
     * No setter: the timestamp changes only when counters are replaced, and starts at construction
     * time.
     */
    @Setter(AccessLevel.NONE)
    private long lastUpdateTimeStamp = System.currentTimeMillis();
    private ScenarioBean[] scenarios;
    private int simultaneousUse;
    private boolean away;

    public synchronized void setStaCounters(StaCountersBean staCounters) {
        this.staCounters = staCounters;
        this.lastUpdateTimeStamp = System.currentTimeMillis();
    }

    public synchronized StaCountersBean getStaCounters() {
        return staCounters;
    }

    public synchronized long getLastUpdateTimeStamp() {
        return lastUpdateTimeStamp;
    }

    /**
     * Deep copy: counters and each scenario are cloned, so changing the copy never touches this
     * instance. The fields are read under the instance lock, so counters and timestamp in the copy
     * stay in step.
     */
    @Override
    public synchronized StaDataBean clone() {
        StaDataBean copy = new StaDataBean();
        copy.staCounters = staCounters == null ? null : staCounters.clone();
        copy.lastUpdateTimeStamp = lastUpdateTimeStamp;
        // A null array stays null rather than becoming empty; a null element would throw
        // NullPointerException.
        copy.scenarios = scenarios == null ? null
            : Arrays.stream(scenarios).map(ScenarioBean::clone).toArray(ScenarioBean[]::new);
        copy.simultaneousUse = simultaneousUse;
        copy.away = away;
        return copy;
    }

    @Override
    public String toString() {
        return "[sta-counters: " + staCounters + ", simultaneous-use: " + simultaneousUse + ", scenario: "
            + Arrays.toString(scenarios) + ", away: " + away + "]";
    }
}
