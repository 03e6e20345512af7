/*
 * Gathers what must be announced: stations added, updated or deleted, and users for subscribe
 * replies. It keeps separate source lists for update and delete entries filled by the Local
 * methods, plus an optional update action. The getters hand out the live maps and sets. Update
 * entries never keep scenarios, because data with scenarios is cloned and cleared first.
 */
package org.cyberix.softwlc.apb.processor.info;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;

public final class NotificationsInfo {

    /**
     * Returned by getUpdateAction while no action is set, or after it is set back to null.
     */
    public static final String DEFAULT_UPDATE_ACTION = "update";

    private final Map<StaKeyBean, StaDataBean> toSendAddNotify = new HashMap<>();

    private final Map<StaKeyBean, StaDataBean> toSendUpdateNotify = new HashMap<>();

    private final Map<StaKeyBean, StaDataBean> toSendUpdateSourceNotify = new HashMap<>();

    private final Map<StaKeyBean, StaDataBean> toSendSubscribe = new HashMap<>();

    private final Set<StaKeyBean> toSendDeleteNotify = new HashSet<>();

    private final Set<StaKeyBean> toSendDeleteSourceNotify = new HashSet<>();

    private String updateAction;

    public NotificationsInfo() { }

    public Map<StaKeyBean, StaDataBean> getToSendAddNotify() {
        return toSendAddNotify;
    }

    public Map<StaKeyBean, StaDataBean> getToSendUpdateNotify() {
        return toSendUpdateNotify;
    }

    public Map<StaKeyBean, StaDataBean> getToSendUpdateSourceNotify() {
        return toSendUpdateSourceNotify;
    }

    public Set<StaKeyBean> getToSendDeleteNotify() {
        return toSendDeleteNotify;
    }

    public Set<StaKeyBean> getToSendDeleteSourceNotify() {
        return toSendDeleteSourceNotify;
    }

    public Map<StaKeyBean, StaDataBean> getToSendSubscribe() {
        return toSendSubscribe;
    }

    public void putToSendAdd(StaKeyBean staKey, StaDataBean staData) {
        toSendAddNotify.put(staKey, staData);
    }

    public void putToSendUpdate(StaKeyBean staKey, StaDataBean staData) {
        // Scenarios are stripped from notify data. Cloning first leaves the caller's object with
        // its scenarios intact. When scenarios are already null, the same object is stored as is.
        if (staData.getScenarios() != null) {
            StaDataBean clonedData = staData.clone();
            clonedData.setScenarios(null);
            toSendUpdateNotify.put(staKey, clonedData);
        } else {
            toSendUpdateNotify.put(staKey, staData);
        }
    }

    /**
     * Strips scenarios the same way as putToSendUpdate, but the entry goes into the source-update
     * map, which isNothingToSendToCluster does not check.
     */
    public void putToSendLocalUpdate(StaKeyBean staKey, StaDataBean staData) {
        if (staData.getScenarios() != null) {
            StaDataBean clonedData = staData.clone();
            clonedData.setScenarios(null);
            toSendUpdateSourceNotify.put(staKey, clonedData);
        } else {
            toSendUpdateSourceNotify.put(staKey, staData);
        }
    }

    public void putToSendDelete(StaKeyBean staKey) {
        toSendDeleteNotify.add(staKey);
    }

    public void putAllToSendDelete(Collection<StaKeyBean> staKeyBeanList) {
        toSendDeleteNotify.addAll(staKeyBeanList);
    }

    public void putAllToSendLocalDelete(Collection<StaKeyBean> staKeyBeanList) {
        toSendDeleteSourceNotify.addAll(staKeyBeanList);
    }

    /**
     * Existing keys take the new data, so the last map passed wins for a repeated station.
     */
    public void putAllToSendSubscribe(Map<StaKeyBean, StaDataBean> users) {
        toSendSubscribe.putAll(users);
    }

    public String getUpdateAction() {
        return ObjectUtils.defaultIfNull(updateAction, DEFAULT_UPDATE_ACTION);
    }

    public void setUpdateAction(String updateAction) {
        this.updateAction = updateAction;
    }

    /**
     * Only the add, update, delete and subscribe collections count. Entries in the two source
     * collections alone still report nothing to send to the cluster.
     */
    public boolean isNothingToSendToCluster() {
        return toSendAddNotify.isEmpty() &&
                toSendUpdateNotify.isEmpty() &&
                toSendDeleteNotify.isEmpty() &&
                toSendSubscribe.isEmpty();
    }
}
