package org.cyberix.softwlc.apb.bean;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Содержит счетчики STA
 *
 */
@AllArgsConstructor
@Builder(toBuilder = true)
@Data
@NoArgsConstructor
public class StaCountersBean implements Serializable, Cloneable {

    /** id сценария */
    private int scenarioId;
    /** Текущий лимит трафика сессии абонента. */
    private long trafficLimit;
    /** Текущий таймаут сессии абонента. */
    private int timeLimit;
    /** Текущая продолжительность сессии абонента. */
    private int sessionTime;

    @Override
    public String toString() {
        return "[cur-scenario-id: " + scenarioId + ", cur-traffic-limit: " + trafficLimit + ", cur-session-time: " + sessionTime +
            ", cur-time-limit: " + timeLimit + "]";
    }

    /**
     * Copies through the builder; all fields are primitives, so the copy is fully independent.
     */
    @Override
    public StaCountersBean clone() {
        return toBuilder().build();
    }
}
