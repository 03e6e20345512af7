package org.cyberix.softwlc.apb.cache;

import com.hazelcast.cluster.Cluster;
import com.hazelcast.core.EntryView;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.cyberix.softwlc.apb.bean.AccountKey;
import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.bean.MobilityDomainBeanList;
import org.cyberix.softwlc.apb.bean.StaCountersBean;
import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.cache.hazelcast.listeners.IndexPopulatingListener;
import org.cyberix.softwlc.apb.processor.info.CacheInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Обертка для кеша.
 */
public class HazelcastCacheImpl implements CacheFacade {

    private static final Logger logger = LoggerFactory.getLogger(HazelcastCacheImpl.class);
    /**
     * Имя основного кеша с пользователями.
     */
    public static final String USERS_CACHE_NAME = "users";
    /**
     * Имя кеша индекса по аккаунтам.
     * Используется для поиска пользователей по аккаунту
     */
    public static final String ACCOUNTS_INDEX_CACHE_NAME = "accountindex";
    /**
     * Имя кеша индекса по mobility domain.
     */
    public static final String MOBILITY_DOMAIN_INDEX_CACHE_NAME = "mobilityindex";
    /**
     * Имя кеша с хостами
     */
    public static final String HOSTS_CACHE_NAME = "hosts";
    /**
     * Карта с хостами.
     */
    private final IMap<MobilityDomainBeanList, Set<String>> hostsMap;
    /**
     * Карта с пользователями.
     */
    private final IMap<StaKeyBean, StaDataBean> usersMap;
    /**
     * Карта индекса по аккаунтам.
     */
    private final IMap<AccountKey, Set<StaKeyBean>> accountsIndexMap;
    /**
     * Карта индекса по mobility domain.
     */
    private final IMap<MobilityDomainBean, Set<StaKeyBean>> mobilityDomainIndexMap;

    /**
     * Экземпляр хазелькаста.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Конструктор. Создает и инициализирует кеши, индексы и слушателей.
     */
    public HazelcastCacheImpl(HazelcastInstance hazelcastInstance) {
       this.hazelcastInstance = hazelcastInstance;

       hostsMap = hazelcastInstance.getMap(HOSTS_CACHE_NAME);

       logger.info("Start initialize account index");
       accountsIndexMap = hazelcastInstance.getMap(ACCOUNTS_INDEX_CACHE_NAME);
       logger.info("Account index initialized");

       logger.info("Start initialize mobility index");
       mobilityDomainIndexMap = hazelcastInstance.getMap(MOBILITY_DOMAIN_INDEX_CACHE_NAME);
       logger.info("Mobility index initialized");

       logger.info("Start initialize users map");
       usersMap = hazelcastInstance.getMap(USERS_CACHE_NAME);
       logger.info("Users map initialized");

       // The listener is local, so each member updates the account and mobility indexes only for
       // entries it owns itself; the index maps are filled only through this listener.
       usersMap.addLocalEntryListener(
                new IndexPopulatingListener(accountsIndexMap, mobilityDomainIndexMap)
       );
    }

    /**
     * Записываем в кеш (асинхронно)
     *
     * @param key ключ
     * @param staDataBean клиент
     * @return асинхронный объект
     */
    @Override
    public CompletionStage<Void> putAsync(StaKeyBean key, StaDataBean staDataBean) {
        // setAsync does not return the previous value, which avoids fetching the old entry.
        return usersMap.setAsync(key, staDataBean);
    }

    /**
     * Записываем в кеш (синхронно)
     *
     * @param users клиенты
     */
    @Override
    public void putAll(Map<StaKeyBean, StaDataBean> users) {
        usersMap.putAll(users);
    }

    /**
     * Асихронно записываем в кеш
     * @param users клиенты
     */
    @Override
    public void putAllAsync(Map<StaKeyBean, StaDataBean> users) {
        // The returned future is dropped, so callers cannot see whether the write succeeded or
        // failed.
        usersMap.putAllAsync(users);
    }

    /**
     * Перезаписываем данные в кеше (синхронно)
     *
     * @param clients клиенты
     */
    @Override
    public void setAll(Map<StaKeyBean, StaDataBean> clients) {
        usersMap.setAll(clients);
    }

    /**
     * Обновляем счетчики клиентов и передаём обновлённых клиентов в cacheInfo
     *
     * @param countersToUpdate Счетчики в обновленном состоянии
     * @param cacheInfo DTO для обновленных данных
     * @return старые счетчики клиентов
     */
    @Override
    @NotNull
    public Map<StaKeyBean, StaCountersBean> updateAllCountersReturningOld(Map<StaKeyBean, StaCountersBean> countersToUpdate, CacheInfo cacheInfo) {
        // Keys that are absent from the cache are skipped, so they appear neither in the returned
        // map nor in cacheInfo.
        Map<StaKeyBean, StaDataBean> itemsToUpdate = usersMap.getAll(countersToUpdate.keySet());
        Map<StaKeyBean, StaCountersBean> oldCountersResult = new HashMap<>();
        itemsToUpdate.forEach((staKey, staData) -> {
            // The returned beans are local copies, so the change reaches the cache only when the
            // caller writes back what was placed in cacheInfo.
            StaCountersBean oldCounters = staData.getStaCounters();
            StaCountersBean newCounters = countersToUpdate.get(staKey);
            // A key that maps to null in countersToUpdate stores null counters.
            staData.setStaCounters(newCounters);
            oldCountersResult.put(staKey, oldCounters);
            cacheInfo.putToUpdate(staKey, staData);
        });
        return oldCountersResult;
    }

    /**
     * Разрешённые хосты для доменов мобильности
     *
     * @param mobilityDomains домены мобильности
     * @return хосты по доменам мобильности
     */
    @Override
    @NotNull
    public Map<MobilityDomainBean, Set<String>> getPermittedHosts(Set<MobilityDomainBean> mobilityDomains) {
        // The key set is fetched once, and each hostsMap::get below is a separate lookup, so an
        // entry removed in between is dropped by the nonNull filter.
        final Set<MobilityDomainBeanList> keys = hostsMap.keySet();

        // Every requested domain is present in the result, with an empty set when no key list
        // involves it; domains listed under several keys get the union of all their hosts.
        return mobilityDomains.stream()
                .collect(Collectors.toMap(
                        Function.identity(),
                        mobilityDomainBean -> keys.stream()
                                .filter(mobilityDomainBeans -> mobilityDomainBeans.involves(mobilityDomainBean))
                                .map(hostsMap::get)
                                .filter(Objects::nonNull)
                                .flatMap(Collection::stream)
                                .collect(Collectors.toSet())
                ));
    }

    /**
     * Перезагружаем список разрешённых хостов
     */
    @Override
    public void reloadPermittedHosts() {
        hostsMap.clear();
        // The true argument replaces existing values; because the map is cleared first, any hosts
        // removed from the store vanish from the map as well.
        hostsMap.loadAll(true);
    }

    /**
     * Получить все mobility_domain-хосты
     *
     * @return список mobility_domain-хоста
     */
    @Override
    public Set<Map.Entry<MobilityDomainBeanList, Set<String>>> getPermittedHosts() {
        return hostsMap.entrySet();
    }

    /**
     * Получаем клиента по его StaKey
     *
     * @param keyBean ключ
     */
    @Override
    @Nullable
    public StaDataBean get(StaKeyBean keyBean) {
        return usersMap.get(keyBean);
    }

    /**
     * Получаем пользователей по ключам
     * @param keyBeans список ключей
     * @return коллекция с клиентами
     */
    @Override
    @NotNull
    public Map<StaKeyBean, StaDataBean> getAllByKeys(Set<StaKeyBean> keyBeans) {
        return usersMap.getAll(keyBeans);
    }

    /**
     * Получаем всех клиентов аккаунтов, к которым относятся переданные ключи
     * @param staKeys ключи клиентов
     */
    @Override
    @NotNull
    public Map<AccountKey, Map<StaKeyBean, StaDataBean>> getAllUsersByAccounts(Set<StaKeyBean> staKeys) {
        if (staKeys == null || staKeys.isEmpty()){
            return Collections.emptyMap();
        }
        Set<AccountKey> accountKeys = new HashSet<>();
        for (StaKeyBean staKey : staKeys) {
            if (staKey != null) {
                // Several stations of one account yield a single account key, so each index entry
                // is read only once.
                accountKeys.add(staKey.getAccountKey());
            }
        }
        Map<AccountKey, Set<StaKeyBean>> usersByAccountKeys = accountsIndexMap.getAll(accountKeys);
        if (usersByAccountKeys == null || usersByAccountKeys.isEmpty()) {
            return Collections.emptyMap();
        }
        Set<StaKeyBean> allKeys = new HashSet<>();
        for (Set<StaKeyBean> keys : usersByAccountKeys.values()) {
            if (keys != null) {
                allKeys.addAll(keys);
            }
        }
        // All stations are fetched in a single batch call instead of one lookup per account.
        Map<StaKeyBean, StaDataBean> allUsers = usersMap.getAll(allKeys);
        if (allUsers == null) {
            allUsers = Collections.emptyMap();
        }
        Map<AccountKey, Map<StaKeyBean, StaDataBean>> result = new HashMap<>();
        for (Map.Entry<AccountKey, Set<StaKeyBean>> entry : usersByAccountKeys.entrySet()) {
            AccountKey accountKey = entry.getKey();
            Set<StaKeyBean> keys = entry.getValue();

            // An account present in the index with no stations still appears in the result, as an
            // empty map.
            if (keys == null || keys.isEmpty()) {
                result.put(accountKey, Collections.emptyMap());
                continue;
            }
            Map<StaKeyBean, StaDataBean> accountUsers = new HashMap<>();
            for (StaKeyBean key : keys) {
                StaDataBean data = allUsers.get(key);
                // Index keys whose station entry is already gone are left out, since the index can
                // lag behind usersMap.
                if (data != null) {
                    accountUsers.put(key, data);
                }
            }
            result.put(accountKey, accountUsers);
        }
        return result;
    }

    /**
     * Получаем ключи всех клиентов аккаунтов, к которым относятся переданные ключи
     * @param staKeys ключи клиентов
     */
    @Override
    @NotNull
    public Map<AccountKey, Set<StaKeyBean>> getKeysByAccounts(Set<StaKeyBean> staKeys) {
        if (staKeys == null || staKeys.isEmpty()){
            return Collections.emptyMap();
        }
        Set<AccountKey> accountKeys = new HashSet<>();
        for (StaKeyBean staKey : staKeys) {
            if (staKey != null) {
                accountKeys.add(staKey.getAccountKey());
            }
        }
        // Accounts with no index entry are simply absent from the returned map.
        return accountsIndexMap.getAll(accountKeys);
    }

    @Override
    public Set<StaKeyBean> getKeysByMobilityDomain(MobilityDomainBean mobilityDomain) {
        return mobilityDomainIndexMap.get(mobilityDomain);
    }

    /**
     * Загрузить всех клиентов по доменам мобильности
     *
     * @param mobilityDomains список MD
     * @return клиенты по доменам мобильности
     */
    @Override
    @NotNull
    public Map<MobilityDomainBean, Map<StaKeyBean, StaDataBean>> getAllByMobilityDomains(Set<MobilityDomainBean> mobilityDomains) {
        Map<MobilityDomainBean, Set<StaKeyBean>> allByDomains = mobilityDomainIndexMap.getAll(mobilityDomains);
        if (allByDomains == null || allByDomains.isEmpty()) {
            return Collections.emptyMap();
        }
        Set<StaKeyBean> allKeys = new HashSet<>();
        for (Set<StaKeyBean> keys : allByDomains.values()) {
            if (keys != null) {
                allKeys.addAll(keys);
            }
        }
        Map<StaKeyBean, StaDataBean> allUsers = usersMap.getAll(allKeys);
        if (allUsers == null) {
            // Here a null batch result empties the whole answer, while getAllUsersByAccounts
            // treats it as no users per account.
            return Collections.emptyMap();
        }
        Map<MobilityDomainBean, Map<StaKeyBean, StaDataBean>> result = new HashMap<>();
        for (Map.Entry<MobilityDomainBean, Set<StaKeyBean>> entry : allByDomains.entrySet()) {
            MobilityDomainBean domain = entry.getKey();
            Set<StaKeyBean> keys = entry.getValue();

            if (keys == null || keys.isEmpty()) {
                result.put(domain, Collections.emptyMap());
                continue;
            }
            Map<StaKeyBean, StaDataBean> domainData = new HashMap<>();
            for (StaKeyBean key : keys) {
                StaDataBean data = allUsers.get(key);
                if (data != null) {
                    domainData.put(key, data);
                }
            }
            result.put(domain, domainData);
        }
        return result;
    }

    /**
     * Удаляем клиента из кеша по ключу
     *
     * @param key ключ клиента
     */
    @Override
    public void remove(StaKeyBean key) {
        // delete does not return the old value, saving the transfer of the removed entry.
        usersMap.delete(key);
    }

    /**
     * Удаляем клиентов из кеша по ключу
     *
     * @param keys ключи клиентов
     */
    @Override
    public void removeAll(Collection<StaKeyBean> keys) {
        // Each key is deleted with a separate call, so a failure partway through leaves the
        // earlier keys already removed.
        keys.forEach(usersMap::delete);
    }

    /**
     * Получаем все ключи клиентов из кеша
     *
     * @return список ключей клиентов
     */
    @Override
    @NotNull
    public Set<StaKeyBean> keySet() {
        return usersMap.keySet();
    }

    /**
     * Получить кластер Hazelcast
     *
     * @return кластер
     */
    @Override
    @NotNull
    public Cluster getCluster() {
        return this.hazelcastInstance.getCluster();
    }

    /**
     * Получить представление записи клиента вместе со статистикой, такой как
     * время создания записи или последнего обращения к ней
     *
     * @param staKeyBean ключ станции
     */
    @Override
    public EntryView<StaKeyBean, StaDataBean> getEntryView(StaKeyBean staKeyBean) {
        return usersMap.getEntryView(staKeyBean);
    }

    /**
     * Выключить cache
     */
    @Override
    public void shutdown() {
        try {
            hazelcastInstance.shutdown();
        } catch (Exception e) {
            logger.error("Failed to shutdown Hazelcast", e);
        }
    }

    /**
     * Сбрасываем write-behind очередь, записываем все отложенные операции в БД
     */
    @Override
    public void flushWriteQueue() {
        usersMap.flush();
    }
}
