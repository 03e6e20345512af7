/*
 * Copies a station's current scenario id, traffic limit and session time, plus its scenario list,
 * into a JSON view. All values are read once in the constructor and never change afterward.
 */
package org.cyberix.softwlc.apb.json.api.beans.staData;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.softwlc.apb.bean.ScenarioBean;
import org.cyberix.softwlc.apb.bean.StaDataBean;

public class StaCounters {
    private final int curScenarioId;
    private final long curTrafficLimit;
    private final int curSessionTime;
    private final List<ScenarioBean> scenarioList;

    public StaCounters(StaDataBean dataBean) {
        this.curScenarioId = dataBean.getStaCounters().getScenarioId();
        this.curTrafficLimit = dataBean.getStaCounters().getTrafficLimit();
        this.curSessionTime = dataBean.getStaCounters().getSessionTime();
        List<ScenarioBean> scenarios = dataBean.getScenarios();
        // A null or empty scenario list becomes a new empty list, so "scenario" is written as []
        // rather than null. A non-empty list is held as is, not copied.
        if (scenarios != null && !scenarios.isEmpty()) {
            this.scenarioList = scenarios;
        } else {
            this.scenarioList = new ArrayList<>();
        }
    }

    @JsonProperty("cur-scenario-id")
    public int getCurScenarioId() {
        return curScenarioId;
    }

    @JsonProperty("cur-traffic-limit")
    public long getCurTrafficLimit() {
        return curTrafficLimit;
    }

    @JsonProperty("cur-session-time")
    public int getCurSessionTime() {
        return curSessionTime;
    }

    @JsonProperty("scenario")
    public List<ScenarioBean> getScenarioList() {
        return scenarioList;
    }
}
