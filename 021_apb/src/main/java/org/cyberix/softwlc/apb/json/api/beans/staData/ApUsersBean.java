/*
 * Builds the JSON reply that lists the stations held in a Hazelcast-backed user cache, narrowed by
 * optional filters. The constructor stores the filter values and then loads and filters the cache
 * entries. It sets the total only after filtering, so "users-total" always equals the size of
 * "users". Each kept entry becomes a UserData that carries its station info, timers and counters.
 */
package org.cyberix.softwlc.apb.json.api.beans.staData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.hazelcast.core.EntryView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.cache.CacheFacade;

public class ApUsersBean {
    private final Integer usersCount;
    /**
     * Not final, because each active filter replaces it with a new, narrower list.
     */
    private ArrayList<UserData> staList = new ArrayList<>();

    private final String mobDomain;
    private final String radDomain;
    private final String ssidName;
    private final String staMac;
    private final String userName;
    private final Integer scenarioId;

    public ApUsersBean(CacheFacade userCache, String mobDomain, String radDomain, String ssidName, String staMac,
                       String userName, Integer scenarioId) {
        this.mobDomain = mobDomain;
        this.radDomain = radDomain;
        this.ssidName = ssidName;
        this.staMac = staMac;
        this.userName = userName;
        this.scenarioId = scenarioId;
        // The count must be taken after this call, or it would include entries that the filters
        // drop.
        getStaListData(userCache);
        usersCount = staList.size();
    }

    /**
     * Walks every key and wraps each live entry. Entries whose view or value is null are skipped,
     * such as an entry removed between keySet and getEntryView. The filters then run one after
     * another, so all active filters must match (AND). For example, five cached stations with
     * ssidName "guest" matching three of them and every other filter inactive give three users.
     */
    private void getStaListData(CacheFacade userCache) {
        Set<StaKeyBean> keys = userCache.keySet();
        keys.forEach(key -> {
            EntryView<StaKeyBean, StaDataBean> cacheElement = userCache.getEntryView(key);
            if (cacheElement != null && cacheElement.getValue() != null) {
                UserData userData = new UserData(cacheElement, key);
                staList.add(userData);
            }
        });

        // An empty string turns a string filter off, so each string filter must be non-null.
        if (!ssidName.isEmpty()) {
            staList = staList.stream().
                    filter(entry -> entry.getStaInfo().getSsidData().getSsid().equals(ssidName)).
                    collect(Collectors.toCollection(ArrayList::new));
        }
        if (!mobDomain.isEmpty()) {
            staList = staList.stream().
                    filter(entry -> entry.getStaInfo().getSsidData().getMobilityDomain().equals(mobDomain)).
                    collect(Collectors.toCollection(ArrayList::new));
        }
        if (!radDomain.isEmpty()) {
            staList = staList.stream().
                    filter(entry -> entry.getStaInfo().getSsidData().getRadiusDomain().equals(radDomain)).
                    collect(Collectors.toCollection(ArrayList::new));
        }
        if (!userName.isEmpty()) {
            staList = staList.stream().
                    filter(entry -> entry.getStaInfo().getUserName().equals(userName)).
                    collect(Collectors.toCollection(ArrayList::new));
        }
        if (!staMac.isEmpty()) {
            staList = staList.stream().
                    filter(entry -> entry.getStaInfo().getStaMac().equals(staMac)).
                    collect(Collectors.toCollection(ArrayList::new));
        }
        // For the scenario filter, null rather than an empty value turns it off; the Integer is
        // unboxed for the == compare.
        if (scenarioId != null) {
            staList = staList.stream().
                    filter(entry -> entry.getCountersInfo().getCurScenarioId() == scenarioId).
                    collect(Collectors.toCollection(ArrayList::new));
        }
    }

    @JsonProperty("users-total")
    public Integer getUsersCount() {
        return usersCount;
    }

    @JsonProperty("users")
    public List<UserData> getStaList() {
        return staList;
    }
}
