/*
 * Joins one cache entry into a single JSON user record. The record holds station info built from
 * the key, timers from the entry view, and counters and the away flag from the stored value.
 * ApUsersBean builds one record per live entry and filters on the info and counters.
 */
package org.cyberix.softwlc.apb.json.api.beans.staData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.hazelcast.core.EntryView;

import java.util.Objects;

import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.jetbrains.annotations.NotNull;

public class UserData {
    private final StaInfo staInfo;
    private final StaTimersBean staTimersBean;
    private final StaCounters countersInfo;
    private final Boolean away;

    public UserData(@NotNull EntryView<StaKeyBean, StaDataBean> cacheElement, StaKeyBean staKey) {
        // The message string is built before the check, so a null staKey throws a
        // NullPointerException here even when cacheElement is non-null.
        Objects.requireNonNull(cacheElement, "Cache element by key: " + staKey.toString() + " is null");
        this.staInfo = new StaInfo(staKey);
        staTimersBean = new StaTimersBean(cacheElement);
        StaDataBean staDataBean = cacheElement.getValue();
        countersInfo = new StaCounters(staDataBean);
        // Stored as a Boolean and unboxed by getAway when the record is serialized.
        away = staDataBean.isAway();
    }

    @JsonProperty("sta-info")
    public StaInfo getStaInfo() {
        return staInfo;
    }

    @JsonProperty("sta-timers")
    public StaTimersBean getStaTimersBean() {
        return staTimersBean;
    }

    @JsonProperty("sta-counters")
    public StaCounters getCountersInfo() {
        return countersInfo;
    }

    @JsonProperty("away")
    public boolean getAway() {
        return away;
    }
}
