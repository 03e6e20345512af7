package org.cyberix.softwlc.apb.bean;

import java.io.Serializable;
import java.util.Arrays;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

/**
 * Инкапсулированность счетчиков STA
 * <p>
 * Любое чтение/запись счетчиков STA
 * должны осуществляться путем обращения
 * к полям {@link StaDataBean}
 * Синхронизация на уровне методов доступа к счетчикам
 */

@Data
public class StaDataBean implements Serializable, Cloneable {

    /**
     * Текущее состояние счетчиков
     */
    private StaCountersBean staCounters;

    /**
     * Время последней записи счетчиков
     */
    @Setter(AccessLevel.NONE)
    private long lastUpdateTimeStamp = System.currentTimeMillis();

    /**
     * Сценариии, настроенные для STA.
     * Может быть пустым для STA, не проходящих
     * авторизацию средствами DB плагина
     */
    private ScenarioBean[] scenarios;

    /**
     * Одновременные доступы.
     * Актуально лишь для STA, для которых задана соответствующая опция
     */
    private int simultaneousUse;

    /**
     * Сохранить текущее состояние счетчиков
     *
     * @param staCounters Текущее состояние
     */
    public synchronized void setStaCounters(StaCountersBean staCounters) {
        // Both writes happen under the same lock as the getters, so a reader never sees new
        // counters paired with the previous timestamp.
        this.staCounters = staCounters;
        // The timestamp changes only here or at construction; @Setter(AccessLevel.NONE) removes
        // the generated setter so it cannot drift from the counters.
        this.lastUpdateTimeStamp = System.currentTimeMillis();
    }


    /**
     * Получить текущее состояние
     *
     * @return Текущее состояние счетчиков
     */
    public synchronized StaCountersBean getStaCounters() {
        return staCounters;
    }


    /**
     * Получить время последней записи
     *
     * @return Время последней записи
     */
    public synchronized long getLastUpdateTimeStamp() {
        return lastUpdateTimeStamp;
    }

    /**
     * Клонирование
     *
     * @return Клон
     */
    @Override
    public synchronized StaDataBean clone() {

        // The constructor stamps the current time, but the next statements overwrite that, so the
        // copy keeps the source's last update time.
        final StaDataBean copy = new StaDataBean();

        // A null counters reference stays null in the copy; otherwise the copy holds its own
        // clone, not a shared reference.
        copy.staCounters = this.staCounters == null ? null : this.staCounters.clone();
        copy.lastUpdateTimeStamp = this.lastUpdateTimeStamp;
        // Each scenario is cloned into a new array, so changing the copy's array or its elements
        // leaves the source untouched. A null array stays null, and an empty array gives an empty
        // array.
        copy.scenarios = this.scenarios == null ?
                null :
                Arrays.stream(this.scenarios)
                        .map(ScenarioBean::clone)
                        .toArray(ScenarioBean[]::new);
        copy.simultaneousUse = this.simultaneousUse;

        return copy;
    }

    /**
     * Строковое представление бина.
     *
     * @return Содержимое в строковом виде
     */
    @Override
    public String toString() {
        // The last update timestamp is left out of the text form.
        return "[sta-counters: " + staCounters +
                ", simultaneous-use: " + simultaneousUse +
                ", scenario: " + Arrays.toString(scenarios) + "]";

    }
}
