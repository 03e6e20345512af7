package org.cyberix.softwlc.apb.cache;

import com.hazelcast.cluster.Cluster;
import com.hazelcast.core.EntryView;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;

import org.cyberix.softwlc.apb.bean.AccountKey;
import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.bean.MobilityDomainBeanList;
import org.cyberix.softwlc.apb.bean.StaCountersBean;
import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.processor.info.CacheInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Интерфейс кеша.
 */
public interface CacheFacade {

    /**
     * Записываем в кеш (асинхронно)
     *
     * @param key ключ
     * @param staDataBean клиент
     * @return асинхронный объект
     */
    CompletionStage<Void> putAsync(StaKeyBean key, StaDataBean staDataBean);

    /**
     * Записываем в кеш (синхронно)
     *
     * @param users клиенты
     */
    void putAll(Map<StaKeyBean, StaDataBean> users);

    /**
     * Асихронно записываем в кеш
     * @param users клиенты
     */
    void putAllAsync(Map<StaKeyBean, StaDataBean> users);

    /**
     * Перезаписываем данные в кеше (синхронно)
     *
     * @param clients клиенты
     */
    void setAll(Map<StaKeyBean, StaDataBean> clients);

    /**
     * Обновляем счетчики клиентов и передаём обновлённых клиентов в cacheInfo
     *
     * @param countersToUpdate Счетчики в обновленном состоянии
     * @param cacheInfo DTO для обновленных данных
     * @return старые счетчики клиентов
     */
    @NotNull
    Map<StaKeyBean, StaCountersBean> updateAllCountersReturningOld(Map<StaKeyBean, StaCountersBean> countersToUpdate, CacheInfo cacheInfo);

    /**
     * Получаем клиента по его StaKey
     *
     * @param keyBean ключ
     */
    @Nullable
    StaDataBean get(StaKeyBean keyBean);

    /**
     * Получаем пользователей по ключам
     * @param keyBeans список ключей
     * @return коллекция с клиентами
     */
    @NotNull
    Map<StaKeyBean, StaDataBean> getAllByKeys(Set<StaKeyBean> keyBeans);

    /**
     * Получаем всех клиентов аккаунтов, к которым относятся переданные ключи
     * @param staKeys ключи клиентов
     */
    @NotNull
    Map<AccountKey, Map<StaKeyBean, StaDataBean>> getAllUsersByAccounts(Set<StaKeyBean> staKeys);

    /**
     * Получаем ключи всех клиентов аккаунтов, к которым относятся переданные ключи
     * @param staKeys ключи клиентов
     */
    @NotNull
    Map<AccountKey, Set<StaKeyBean>> getKeysByAccounts(Set<StaKeyBean> staKeys);

    /**
     * Загрузить всех клиентов по доменам мобильности
     *
     * @param mobilityDomains список MD
     * @return клиенты по доменам мобильности
     */
    @NotNull
    Map<MobilityDomainBean, Map<StaKeyBean, StaDataBean>> getAllByMobilityDomains(Set<MobilityDomainBean> mobilityDomains);

    Set<StaKeyBean> getKeysByMobilityDomain(MobilityDomainBean mobilityDomain);

    /**
     * Удаляем клиента из кеша по ключу
     *
     * @param key ключ клиента
     */
    void remove(StaKeyBean key);

    /**
     * Удаляем клиентов из кеша по ключу
     *
     * @param keys ключи клиентов
     */
    void removeAll(Collection<StaKeyBean> keys);

    /**
     * Получаем все ключи клиентов из кеша
     *
     * @return список ключей клиентов
     */
    @NotNull
    Set<StaKeyBean> keySet();

    /**
     * Разрешённые хосты для доменов мобильности
     *
     * @param mobilityDomains домены мобильности
     * @return хосты по доменам мобильности
     */
    @NotNull
    Map<MobilityDomainBean, Set<String>> getPermittedHosts(Set<MobilityDomainBean> mobilityDomains);

    /**
     * Перезагружаем список разрешённых хостов
     */
    void reloadPermittedHosts();

    /**
     * Получить все mobility_domain-хосты
     *
     * @return список mobility_domain-хоста
     */
    Set<Map.Entry<MobilityDomainBeanList, Set<String>>> getPermittedHosts();

    /**
     * Получить кластер Hazelcast
     *
     * @return кластер
     */
    @NotNull
    Cluster getCluster();

    /**
     * Получить представление записи клиента вместе со статистикой, такой как
     * время создания записи или последнего обращения к ней
     *
     * @param staKeyBean ключ станции
     */
    EntryView<StaKeyBean, StaDataBean> getEntryView(StaKeyBean staKeyBean);

    /**
     * Выключить cache
     */
    void shutdown();

    /**
     * Сбрасываем write-behind очередь, записываем все отложенные операции в БД
     */
    void flushWriteQueue();
}
