/*
 * Implements CacheFacade over an Ehcache CacheManager built from a configuration file, with two
 * caches. The users cache maps StaKeyBean to StaDataBean, and the hosts cache maps
 * MobilityDomainBeanList to sets of permitted host names. Two Index objects listen to the users
 * cache and group its keys by account key and by mobility domain. The group lookups first resolve
 * keys through an index, then bulk-read the elements through getAllUsersElements, which drops keys
 * that have no element. The users cache also serves as the probe for an EhcacheClusterMonitor.
 */
package org.cyberix.softwlc.apb.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.RegisteredEventListeners;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.bean.MobilityDomainBeanList;
import org.cyberix.softwlc.apb.bean.StaCountersBean;
import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.processor.info.CacheInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Фасад для работы с ehcache-кэшами.
 */
public class EhcacheFacadeImpl implements CacheFacade {

    private final static Logger logger = LoggerFactory.getLogger(EhcacheFacadeImpl.class);

    private final static String USERS_CACHE_NAME = "users";
    private final static String HOSTS_CACHE_NAME = "hosts";

    private final CacheManager cacheManager;
    private final Cache usersCache;
    private final Cache hostsCache;

    private final Index<String, StaKeyBean> usersByAccountIndex;
    private final Index<MobilityDomainBean, StaKeyBean> usersByMobilityDomainIndex;

    private final EhcacheClusterMonitor clusterMonitor;

    public EhcacheFacadeImpl(String configFilename) {
        // The configuration must define caches named users and hosts: getCache gives null for an
        // unknown name, and the constructor dereferences both caches when logging their
        // configuration.
        cacheManager = CacheManager.newInstance(configFilename);
        usersCache = cacheManager.getCache(USERS_CACHE_NAME);
        hostsCache = cacheManager.getCache(HOSTS_CACHE_NAME);

        // Each Index registers its own listener on the users cache. The indexes are kept current
        // by the cache's put, remove, expiry, eviction and removeAll events, not by the methods of
        // this class.
        usersByAccountIndex = new Index<>(usersCache, StaKeyBean::getAccountKey);
        usersByMobilityDomainIndex = new Index<>(usersCache, StaKeyBean::getMobilityDomain);
        clusterMonitor = new EhcacheClusterMonitor(usersCache);

        logger.info(ToStringBuilder.reflectionToString(usersCache.getCacheConfiguration(), ToStringStyle.MULTI_LINE_STYLE));
        logger.info(ToStringBuilder.reflectionToString(hostsCache.getCacheConfiguration(), ToStringStyle.MULTI_LINE_STYLE));
    }


    @Override
    public void put(StaKeyBean keyBean, StaDataBean dataBean) {
        usersCache.put(new Element(keyBean, dataBean));
    }

    @Override
    public void putQuiet(StaKeyBean keyBean, StaDataBean dataBean) {
        // putQuiet does not notify cache listeners, so this element is not added to the account or
        // mobility-domain indexes, and the group lookups do not find it under a new key.
        usersCache.putQuiet(new Element(keyBean, dataBean));
    }

    @Override
    public void putAll(Map<StaKeyBean, StaDataBean> items) {
        List<Element> elements = items.entrySet().stream()
                .map(entry -> new Element(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());

        usersCache.putAll(elements);
    }

    /**
     * Only keys found in the cache take part. Example: if counters are given for keys A and B and
     * only A is cached, the result is {A: old counters of A} and only A goes to cacheInfo. This
     * method does not put the changed StaDataBean back into the cache; cacheInfo collects it for a
     * later write.
     */
    @NotNull
    @Override
    public Map<StaKeyBean, StaCountersBean> updateAllCountersReturningOld(Map<StaKeyBean, StaCountersBean> toUpdateCounters,
                                                                          CacheInfo cacheInfo
    ) {
        // read all entries needed
        Map<StaKeyBean, StaDataBean> itemsToUpdate = usersCache.getAll(toUpdateCounters.keySet()).entrySet().stream()
                .filter(entry -> entry.getValue() != null)
                .collect(Collectors.toMap(entry -> (StaKeyBean) entry.getKey(), entry -> (StaDataBean) entry.getValue().getObjectValue()));

        Map<StaKeyBean, StaCountersBean> oldCountersResult = new HashMap<>();

        // update crucial data in StaDataBeans and put to cacheInfo for further update
        itemsToUpdate.forEach((staKey, staData) -> {
            StaCountersBean oldCounters = staData.getStaCounters();
            StaCountersBean newCounters = toUpdateCounters.get(staKey);
            // The counters are replaced on the StaDataBean that was read from the cache. The key
            // always comes from toUpdateCounters' own key set.
            staData.setStaCounters(newCounters);

            oldCountersResult.put(staKey, oldCounters);
            cacheInfo.putToUpdate(staKey, staData);
        });

        return oldCountersResult;
    }

    @Override
    public void putPermittedHosts(Map<MobilityDomainBeanList, Set<String>> hosts) {
        // Each map entry becomes one element, and an existing key is overwritten.
        hosts.forEach((mobilityDomains, permittedHosts) -> hostsCache.put(new Element(mobilityDomains, permittedHosts)));
    }


    @Override
    @NotNull
    public Map<MobilityDomainBean, Set<String>> getPermittedHosts(Set<MobilityDomainBean> mobilityDomains) {
        // The key list is taken once. For each requested domain, every hosts key whose list
        // involves that domain is read, and their host sets are merged. Example: [D1,D2]→{h1} and
        // [D2]→{h2} give D2→{h1,h2}. A domain with no match maps to an empty set, so each
        // requested domain appears in the result. Keys removed after getKeys read as null and are
        // skipped.
        List<MobilityDomainBeanList> keys = hostsCache.getKeys();
        return mobilityDomains.parallelStream()
                .collect(Collectors.toMap(
                        Function.identity(),
                        mobilityDomainBean ->
                                keys.stream()
                                        .filter(mobilityDomainBeans -> mobilityDomainBeans.involves(mobilityDomainBean))
                                        .map(hostsCache::get)
                                        .filter(Objects::nonNull)
                                        .map(element -> (Set<String>) element.getObjectValue())
                                        .flatMap(Collection::stream)
                                        .collect(Collectors.toSet())
                ));
    }

    @Override
    @Nullable
    public StaDataBean get(StaKeyBean keyBean) {
        // Gives null when the key is not cached.
        return (StaDataBean) Optional.ofNullable(usersCache.get(keyBean))
                .map(Element::getObjectValue)
                .orElse(null);
    }

    @NotNull
    @Override
    public Map<StaKeyBean, StaDataBean> getAllByKeys(Collection<StaKeyBean> keyBeans) {
        return getAllUsersElements(keyBeans).entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> (StaDataBean) entry.getValue().getObjectValue()));
    }

    @NotNull
    @Override
    public Map<StaKeyBean, SortedSet<Element>> getAllByAccountsOfKeys(Collection<StaKeyBean> staKeys) {
        // Matches every cached key that shares an account key with any input key, not only the
        // input keys themselves.
        Set<String> accountKeys = staKeys.stream().map(StaKeyBean::getAccountKey).collect(Collectors.toSet());
        Set<StaKeyBean> cacheKeys = usersByAccountIndex.getAll(accountKeys);
        Map<StaKeyBean, Element> elements = getAllUsersElements(cacheKeys);

        if (elements.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<StaKeyBean, SortedSet<Element>> resultMap = new HashMap<>();
        // The element map has distinct keys, so each sorted set ends up holding exactly one
        // element.
        elements.forEach((key, value) -> resultMap.compute(key, (staKey, sortedElements) -> {
            SortedSet<Element> sortedByCreationTime = Optional.ofNullable(sortedElements)
                    .orElseGet(() -> new TreeSet<>(Comparator.comparingLong(Element::getCreationTime)));
            sortedByCreationTime.add(value);
            return sortedByCreationTime;
        }));
        return resultMap;
    }

    @NotNull
    @Override
    public Map<StaKeyBean, List<Element>> getAllByMobilityDomainsOfKeys(Collection<StaKeyBean> staKeys) {
        Set<MobilityDomainBean> mobilityDomains = staKeys.stream().map(StaKeyBean::getMobilityDomain).collect(Collectors.toSet());
        // Matches every cached key in the same mobility domains as the input keys. Each list holds
        // one element, because the element keys are distinct.
        Set<StaKeyBean> cacheKeys = usersByMobilityDomainIndex.getAll(mobilityDomains);
        Map<StaKeyBean, Element> elements = getAllUsersElements(cacheKeys);

        if (elements.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<StaKeyBean, List<Element>> resultMap = new HashMap<>();
        elements.forEach((key, value) -> resultMap.compute(key, (staKey, staElements) -> {
            List<Element> items = Optional.ofNullable(staElements).orElseGet(ArrayList::new);
            items.add(value);
            return items;
        }));
        return resultMap;
    }

    @NotNull
    @Override
    public Map<MobilityDomainBean, List<Element>> getAllByMobilityDomains(Collection<MobilityDomainBean> domains) {
        // Several keys can share a domain, so here a list can hold more than one element. Example:
        // K1 and K2 in domain D give {D: [e1, e2]}, in the iteration order of the element map.
        Set<StaKeyBean> cacheKeys = usersByMobilityDomainIndex.getAll(domains);
        Map<StaKeyBean, Element> elements = getAllUsersElements(cacheKeys);

        if (elements.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<MobilityDomainBean, List<Element>> resultMap = new HashMap<>();
        elements.forEach((key, value) -> resultMap.compute(key.getMobilityDomain(), (mobilityDomain, staElements) -> {
            List<Element> items = Optional.ofNullable(staElements).orElseGet(ArrayList::new);
            items.add(value);
            return items;
        }));
        return resultMap;
    }

    @Override
    public void remove(StaKeyBean keyBean) {
        usersCache.remove(keyBean);
    }

    @Override
    public void removeAll(Collection<StaKeyBean> keyBeans) {
        usersCache.removeAll(keyBeans);
    }

    @NotNull
    @Override
    public List<StaKeyBean> keyList() {
        return usersCache.getKeys();
    }

    @Nullable
    @Override
    public Element getCacheElement(StaKeyBean keyBean) {
        return usersCache.get(keyBean);
    }

    @NotNull
    @Override
    public EhcacheClusterMonitor getClusterMonitor() {
        return clusterMonitor;
    }

    @NotNull
    private Map<StaKeyBean, @NotNull Element> getAllUsersElements(Collection<StaKeyBean> staKeys) {
        return usersCache.getAll(staKeys).entrySet().stream()
                .filter(entry -> entry.getValue() != null)
                .collect(
                        Collectors.toMap(
                                entry -> (StaKeyBean) entry.getKey(),
                                Map.Entry::getValue
                        )
                );
    }

    @Override
    @NotNull
    public RegisteredEventListeners getNotificationService() {
        // Listeners registered here receive the same users-cache events that keep the indexes
        // current.
        return usersCache.getCacheEventNotificationService();
    }

    @Override
    public void shutdown() {
        // The monitor stops first, so the poller does not query a manager that is shutting down.
        // Any failure is logged, not rethrown.
        try {
            clusterMonitor.shutdown();
            cacheManager.shutdown();
        } catch (Exception e) {
            logger.error("Failed to shutdown ehcache CacheManagers", e);
        }
    }
}
