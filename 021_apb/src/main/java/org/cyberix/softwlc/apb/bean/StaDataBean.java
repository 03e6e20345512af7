/*
 * Holds one station's state: counters, scenario list, simultaneous-use value, away flag, and two
 * millisecond timestamps for creation and last update. The class is shipped between Hazelcast
 * members through writeData and readData, which must keep the same field order. The counters
 * accessors and clone lock on the instance, while the scenario, simultaneous-use and away
 * accessors do not. Only setStaCounters moves the last-update time forward.
 */
package org.cyberix.softwlc.apb.bean;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Бин для хранения информации о данных станции
 */
public class StaDataBean implements Serializable, Cloneable, DataSerializable {

    /** Счетчики */
    private StaCountersBean staCounters;
    /** Время последнего обновления */
    private long lastUpdateTimeStamp;
    /** Учетная категория
     * <br> {@code optional}
     * */
    private List<ScenarioBean> scenarios;
    /** Simultaneous use */
    private int simultaneousUse;
    /** Признак, что станция покинула АA
     * <br> {@code optional}
     * */
    private boolean away;

    /**
     * Creation time in milliseconds. It is set only by the constructors, clone and readData, and
     * it counts in equals and hashCode.
     */
    private long createTimeStamp;

    /**
     * Both times come from two separate clock reads, so they can differ by a millisecond; clone
     * and readData overwrite both afterwards.
     */
    public StaDataBean() {
        this.lastUpdateTimeStamp = System.currentTimeMillis();
        this.createTimeStamp = System.currentTimeMillis();
    }

    /**
     * Takes both timestamps from the caller, so a bean can be rebuilt with exact times; the
     * scenario list reference is stored as given.
     */
    public StaDataBean(StaCountersBean staCounters, List<ScenarioBean> scenarios, int simultaneousUse, boolean away,
                       long createTimeStamp, long lastUpdateTimeStamp) {
        this.staCounters = staCounters;
        this.scenarios = scenarios;
        this.simultaneousUse = simultaneousUse;
        this.away = away;
        this.createTimeStamp = createTimeStamp;
        this.lastUpdateTimeStamp = lastUpdateTimeStamp;
    }

    /**
     * Установить счетчики
     *
     * @param staCounters счетчики
     */
    public synchronized void setStaCounters(StaCountersBean staCounters) {
        // This is the only setter that refreshes lastUpdateTimeStamp; setScenarios,
        // setSimultaneousUse and setAway leave it unchanged.
        this.staCounters = staCounters;
        this.lastUpdateTimeStamp = System.currentTimeMillis();
    }

    /**
     * Получить счетчики
     *
     * @return счетчики
     */
    public synchronized StaCountersBean getStaCounters() {
        return staCounters;
    }

    /**
     * Получить время последнего обновления
     *
     * @return время последнего обновления
     */
    public synchronized long getLastUpdateTimeStamp() {
        return lastUpdateTimeStamp;
    }

    @Override
    public synchronized StaDataBean clone() {
        // The no-arg constructor stamps the current time, but both stamps are overwritten below,
        // so the copy keeps the source's times.
        StaDataBean staDataBean = new StaDataBean();
        staDataBean.staCounters = (staCounters == null) ? null : staCounters.clone();
        staDataBean.lastUpdateTimeStamp = lastUpdateTimeStamp;
        // Each scenario is cloned into a new list, so changing the copy's list does not touch the
        // source. A null list stays null.
        staDataBean.scenarios = (scenarios == null) ? null :
                scenarios.stream().map(ScenarioBean::clone).collect(Collectors.toList());
        staDataBean.simultaneousUse = simultaneousUse;
        staDataBean.away = away;
        staDataBean.createTimeStamp = createTimeStamp;
        return staDataBean;
    }

    @Override
    public String toString() {
        // Timestamps are left out. A null list and an empty list both print as "scenario: []".
        return new StringBuilder("[")
                .append("sta-counters: ").append(staCounters)
                .append(", simultaneous-use: ").append(simultaneousUse)
                .append(", scenario: [")
        .append(scenarios == null ? "" : scenarios.stream().map(ScenarioBean::toString).collect(Collectors.joining(", ")))
                .append("]")
                .append(", away: ").append(away)
                .append("]")
                .toString();
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        // Wire order is counters, update time, simultaneous use, away, create time, then the
        // scenario count and each scenario; readData must read in exactly this order.
        out.writeObject(staCounters);
        out.writeLong(lastUpdateTimeStamp);
        out.writeInt(simultaneousUse);
        out.writeBoolean(away);
        out.writeLong(createTimeStamp);
        if (scenarios != null) {
            out.writeInt(scenarios.size());
            for (ScenarioBean scenarioBean : scenarios) {
                out.writeObject(scenarioBean);
            }
        } else {
            // A null list is written as count 0, the same as an empty one.
            out.writeInt(0);
        }
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        staCounters = in.readObject(StaCountersBean.class);
        lastUpdateTimeStamp = in.readLong();
        simultaneousUse = in.readInt();
        away = in.readBoolean();
        createTimeStamp = in.readLong();
        int size = in.readInt();
        // A count of 0 leaves scenarios unset, so a sent empty list arrives as null. The received
        // bean is then unequal to the sender, because Objects.equals(emptyList, null) is false.
        if (size > 0) {
            scenarios = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                scenarios.add(in.readObject(ScenarioBean.class));
            }
        }
    }

    public long getCreateTimeStamp() {
        return createTimeStamp;
    }

    public List<ScenarioBean> getScenarios() {
        return scenarios;
    }

    public int getSimultaneousUse() {
        return simultaneousUse;
    }

    public boolean isAway() {
        return away;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof StaDataBean)) {
            return false;
        }
        StaDataBean other = (StaDataBean) o;
        // canEqual lets a subclass that overrides it refuse equality with plain instances, keeping
        // equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        // The last-update time is compared too, so two beans with identical data but stamped at
        // different moments are unequal.
        return getLastUpdateTimeStamp() == other.getLastUpdateTimeStamp()
                && getCreateTimeStamp() == other.getCreateTimeStamp()
                && getSimultaneousUse() == other.getSimultaneousUse()
                && isAway() == other.isAway()
                && Objects.equals(getStaCounters(), other.getStaCounters())
                && Objects.equals(getScenarios(), other.getScenarios());
    }

    protected boolean canEqual(Object other) {
        return other instanceof StaDataBean;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals: multiplier 59, 79 or 97 for the away flag, and 43 for a
        // null counters object or list.
        int result = 1;
        result = result * 59 + Long.hashCode(getLastUpdateTimeStamp());
        result = result * 59 + Long.hashCode(getCreateTimeStamp());
        result = result * 59 + getSimultaneousUse();
        result = result * 59 + (isAway() ? 79 : 97);
        StaCountersBean counters = getStaCounters();
        result = result * 59 + (counters == null ? 43 : counters.hashCode());
        List<ScenarioBean> scenarioList = getScenarios();
        result = result * 59 + (scenarioList == null ? 43 : scenarioList.hashCode());
        return result;
    }

    public void setScenarios(List<ScenarioBean> scenarios) {
        this.scenarios = scenarios;
    }

    public void setSimultaneousUse(int simultaneousUse) {
        this.simultaneousUse = simultaneousUse;
    }

    public void setAway(boolean away) {
        this.away = away;
    }
}
