/*
 * Collects pending cache changes in three buckets: stations to add with their data, stations to
 * update with their data, and station keys to remove. The getters return the live collections, so
 * callers read and change the same objects these methods fill. Putting a key again replaces its
 * data in the add or update map, and the remove set ignores duplicates.
 */
package org.cyberix.softwlc.apb.processor.info;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;

public final class CacheInfo {

    private final Map<StaKeyBean, StaDataBean> toAdd = new HashMap<>();

    private final Map<StaKeyBean, StaDataBean> toUpdate = new HashMap<>();

    private final Set<StaKeyBean> toRemove = new HashSet<>();

    public CacheInfo() { }

    public Map<StaKeyBean, StaDataBean> getToAdd() {
        return toAdd;
    }

    public Map<StaKeyBean, StaDataBean> getToUpdate() {
        return toUpdate;
    }

    public Set<StaKeyBean> getToRemove() {
        return toRemove;
    }

    public void putToAdd(StaKeyBean staKey, StaDataBean staData) {
        toAdd.put(staKey, staData);
    }

    public void putAllToAdd(Map<StaKeyBean, StaDataBean> users) {
        toAdd.putAll(users);
    }

    public void putToRemove(StaKeyBean staKey) {
        toRemove.add(staKey);
    }

    public void putAllToRemove(Collection<StaKeyBean> staKeyBeans) {
        toRemove.addAll(staKeyBeans);
    }

    public void putToUpdate(StaKeyBean staKey, StaDataBean staData) {
        toUpdate.put(staKey, staData);
    }

    public void putAllToUpdate(Map<StaKeyBean, StaDataBean> users) {
        toUpdate.putAll(users);
    }
}
