/*
 * Keeps two secondary indexes in step with a station map. When a station key is added or removed,
 * that key is added to or removed from the set stored under its account key and the set stored
 * under its mobility domain. Each change runs as an entry processor submitted to the index map, so
 * the read-modify-write of a set happens on the member that owns that index entry. The whole set
 * is never fetched and put back by this listener.
 */
package org.cyberix.softwlc.apb.cache.hazelcast.listeners;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.map.EntryProcessor;
import com.hazelcast.map.IMap;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.cyberix.softwlc.apb.bean.AccountKey;
import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;

public class IndexPopulatingListener
        implements EntryAddedListener<StaKeyBean, StaDataBean>, EntryRemovedListener<StaKeyBean, StaDataBean> {
    private final IMap<AccountKey, Set<StaKeyBean>> accountsIndexMap;
    private final IMap<MobilityDomainBean, Set<StaKeyBean>> mobilityDomainIndexMap;

    public IndexPopulatingListener(IMap<AccountKey, Set<StaKeyBean>> accountsIndexMap,
                                   IMap<MobilityDomainBean,
                                           Set<StaKeyBean>> mobilityDomainIndexMap) {
        this.accountsIndexMap = accountsIndexMap;
        this.mobilityDomainIndexMap = mobilityDomainIndexMap;
    }

    @Override
    public void entryAdded(EntryEvent<StaKeyBean, StaDataBean> event) {
        StaKeyBean eventKey = event.getKey();
        AccountKey accountKey = eventKey.getAccountKey();
        // The lambda is cast to an intersection with Serializable so that it, together with the
        // captured eventKey, can be shipped to the member owning accountKey.
        accountsIndexMap.submitToKey(accountKey, (EntryProcessor<AccountKey, Set<StaKeyBean>, Object> & Serializable)
                entry -> {
                    // A missing entry gives a null value, so a new set is started for the first
                    // station of an account.
                    Set<StaKeyBean> set = entry.getValue();
                    if (set == null) {
                        set = new HashSet<>();
                    }
                    // setValue runs only when the key was not yet in the set, so a repeated add
                    // event leaves the stored set untouched.
                    if (set.add(eventKey)) {
                        entry.setValue(set);
                    }
                    return null;
                });
        // Same add rule as for the account index, applied to the set under the station's mobility
        // domain.
        MobilityDomainBean mobilityDomain = eventKey.getMobilityDomain();
        mobilityDomainIndexMap.submitToKey(mobilityDomain, (EntryProcessor<MobilityDomainBean, Set<StaKeyBean>, Object> & Serializable)
                entry -> {
                    Set<StaKeyBean> set = entry.getValue();
                    if (set == null) {
                        set = new HashSet<>();
                    }
                    if (set.add(eventKey)) {
                        entry.setValue(set);
                    }
                    return null;
                });
    }

    @Override
    public void entryRemoved(EntryEvent<StaKeyBean, StaDataBean> event) {
        StaKeyBean eventKey = event.getKey();
        AccountKey accountKey = eventKey.getAccountKey();
        accountsIndexMap.submitToKey(accountKey, (EntryProcessor<AccountKey, Set<StaKeyBean>, Object> & Serializable)
                entry -> {
                    Set<StaKeyBean> value = entry.getValue();
                    if (value != null) {
                        value.remove(eventKey);
                        // An emptied set is replaced by null so that setValue removes the index
                        // entry instead of leaving an empty set behind. If the entry is already
                        // absent, nothing is written.
                        if (value.isEmpty()) {
                            value = null;
                        }
                        entry.setValue(value);
                    }
                    return null;
                });
        // Same removal rule as for the account index, applied to the set under the station's
        // mobility domain.
        MobilityDomainBean mobilityDomain = eventKey.getMobilityDomain();
        mobilityDomainIndexMap.submitToKey(mobilityDomain, (EntryProcessor<MobilityDomainBean, Set<StaKeyBean>, Object> & Serializable)
                entry -> {
                    Set<StaKeyBean> value = entry.getValue();
                    if (value != null) {
                        value.remove(eventKey);
                        if (value.isEmpty()) {
                            value = null;
                        }
                        entry.setValue(value);
                    }
                    return null;
                });
    }
}
