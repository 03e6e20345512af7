package org.cyberix.softwlc.apb.processor.services;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.softwlc.apb.bean.AccountKey;
import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.bean.ScenarioBean;
import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.cache.CacheFacade;
import org.cyberix.softwlc.apb.message.CommandMessage;
import org.cyberix.softwlc.apb.message.DeleteNotifyMessage;
import org.cyberix.softwlc.apb.message.UpdateNotifyMessage;
import org.cyberix.softwlc.apb.processor.info.CacheInfo;
import org.cyberix.softwlc.apb.processor.info.NotificationsInfo;
import org.cyberix.softwlc.apb.processor.utils.CommandServiceUtils;
import org.cyberix.softwlc.apb.service.ApplicationContext;
import org.cyberix.softwlc.apb.service.ServiceSession;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Сервис для обработки сообщений "ADD".
 *
 */
public final class AddCommandService {

    private static final Logger logger = LoggerFactory.getLogger(AddCommandService.class);
    private static final Comparator<StaDataBean> LAST_UPDATED_COMPARATOR =
            Comparator.comparingLong(StaDataBean::getLastUpdateTimeStamp);

    private AddCommandService() {

    }

    /**
     * Обработка сообщения "ADD".
     *
     * @param message сообщение, полученное от контроллера
     * @param session сессия с ноухадом, от которого пришло сообщение
     */
    public static void process(CommandMessage message, @NotNull ServiceSession session) {
        Map<StaKeyBean, StaDataBean> users = message.getUsers();
        logger.debug("Process ADD command from {} (MAC: {}); users to add ({}): {}",
                session.getRemoteAddress(), session.getApMac(), users.size(), users);

        process(users, session);
    }

    /**
     * Обработка пользователей.
     *
     * @param users   пользователи
     * @param session сессия с АТО WiFi (или <code>null</code>)
     */
    public static void process(Map<StaKeyBean, StaDataBean> users, @Nullable ServiceSession session) {
        var infoPair = getAccountsInfo(users);

        NotificationsInfo notificationsInfo = infoPair.getLeft();
        CacheInfo cacheInfo = infoPair.getRight();

        // A null session means the users did not come from a station connection, so no direct
        // reply is sent and only the cache and broadcast steps run.
        if (session != null) {
            Map<StaKeyBean, StaDataBean> toSendUpdateNotify = notificationsInfo.getToSendUpdateSourceNotify();
            if (!toSendUpdateNotify.isEmpty()) {
                session.sendMessageAsync(new UpdateNotifyMessage(toSendUpdateNotify, "update"));
            }
            Set<StaKeyBean> toSendDeleteNotify = notificationsInfo.getToSendDeleteSourceNotify();
            if (!toSendDeleteNotify.isEmpty()) {
                session.sendMessageAsync(new DeleteNotifyMessage(toSendDeleteNotify));
            }
        }
        // The cache changes are applied before the notifications are sent.
        CommandServiceUtils.processCacheInfo(cacheInfo);
        CommandServiceUtils.processNotificationsInfo(notificationsInfo, session);
        CommandServiceUtils.processClusterNotifications(notificationsInfo);
    }

    /**
     * Получить изменений пользователей в кэше для принятых ADD-сообщений.
     *
     * @param users пользователи из АТО WiFi
     * @return информация об изменениях в кэше и сообщениях, которые необходимо разослать
     */
    public static Pair<NotificationsInfo, CacheInfo> getAccountsInfo(Map<StaKeyBean, StaDataBean> users) {
        NotificationsInfo notificationsInfo = new NotificationsInfo();
        CacheInfo cacheInfo = new CacheInfo();

        ApplicationContext context = ApplicationContext.getInstance();
        CacheFacade cache = context.getCache();

        Set<StaKeyBean> usersKeySet = users.keySet();
        // One cache lookup for the whole batch. The snapshot is taken before the loop, so changes
        // planned inside the loop are not visible to later entries.
        Map<AccountKey, Map<StaKeyBean, StaDataBean>> usersWithSameAccount =
                cache.getAllUsersByAccounts(usersKeySet);
        // A single timestamp for the whole batch, so every recalculated session in one ADD uses
        // the same "now".
        long now = System.currentTimeMillis();

        for (var entry : users.entrySet()) {
            StaKeyBean staKey = entry.getKey();
            StaDataBean staData = entry.getValue();

            boolean hasAllFields = staKey.hasAllFields();
            // Keys without all fields cannot give an account key, so they are skipped without any
            // cache change or notification.
            if (!hasAllFields) {
                logger.error("Invalid sta key received: {}", staKey);
                continue;
            }
            AccountKey accountKey = staKey.getAccountKey();
            // уже есть сессии с таким же аккаунтом?
            Map<StaKeyBean, StaDataBean> onlineAccounts = usersWithSameAccount.get(accountKey);
            if (onlineAccounts != null && !onlineAccounts.isEmpty()) {
                Set<StaKeyBean> onlineAccountsKeys = onlineAccounts.keySet();
                // mac совпадает у одной из онлайн сессий?
                if (hasAccountWithSameMac(onlineAccountsKeys, staKey)) {
                    // не произошло ли переключение AP?
                    StaDataBean existingUser = cache.get(staKey);
                    if (existingUser != null) {
                        // переключение не произошло, но не произошла ли смена сценариев?
                        if (isScenariosEqual(existingUser, staData)) {
                            int existingSessionTime = existingUser.getStaCounters().getSessionTime();
                            int receivedSessionTime = staData.getStaCounters().getSessionTime();
                            // если сессии одинаковые, то этот ADD это эхо, которое
                            // не стоит разглашать
                            if (existingSessionTime == receivedSessionTime) {
                                continue;
                            }
                            // мы получили запоздавший ADD
                            // в этом случае сессия уже есть в кэше и нужно лишь
                            // изменить ее время сессии и разослать об этом
                            // апдейт
                            CommandServiceUtils.recalculateSessionTimeAndCounters(existingUser);
                            cacheInfo.putToUpdate(staKey, existingUser);
                            notificationsInfo.putToSendUpdate(staKey, existingUser);
                            notificationsInfo.putToSendLocalUpdate(staKey, existingUser);
                        } else {
                            // переключение не произошло, но произошла смена сценариев
                            // в этом случае нам нужно удалить пользователя и заново
                            // инсертить его
                            logger.info("Scenarios changed. Delete user and insert new user by key {}", staKey);
                            // The old entry is removed and the new data is added under the same
                            // key, so the new scenarios replace the old ones instead of being
                            // merged.
                            cacheInfo.putToRemove(staKey);
                            StaDataBean lastUpdatedUser = getLastUpdatedAccountData(onlineAccounts);
                            // The session time continues from the most recently updated session of
                            // the account, not from the received data.
                            CommandServiceUtils.recalculateSessionTimeAndCounters(lastUpdatedUser, staData, now);
                            cacheInfo.putToAdd(staKey, staData);
                            notificationsInfo.putToSendAdd(staKey, staData);
                            notificationsInfo.putToSendLocalUpdate(staKey, staData);
                        }
                    } else {
                        // в кэше отсутствует данный пользователь и в этом случае мы
                        // просто инсертим его и используем время сессии из последней
                        // созданной/обновленной сессии
                        StaDataBean lastUpdatedUser = getLastUpdatedAccountData(onlineAccounts);
                        CommandServiceUtils.recalculateSessionTimeAndCounters(lastUpdatedUser, staData, now);
                        cacheInfo.putToAdd(staKey, staData);
                        notificationsInfo.putToSendAdd(staKey, staData);
                        notificationsInfo.putToSendLocalUpdate(staKey, staData);
                    }
                } else {
                    // При совпадении пользователей на разных ST но одной учетки
                    // берем время сессии из последней измененной сессии и кладем
                    // ее в кэш независимо от того происходило переключение или
                    // нет.
                    StaDataBean lastUpdatedUser = getLastUpdatedAccountData(onlineAccounts);
                    CommandServiceUtils.recalculateSessionTimeAndCounters(lastUpdatedUser, staData, now);
                    cacheInfo.putToAdd(staKey, staData);
                    notificationsInfo.putToSendAdd(staKey, staData);
                    notificationsInfo.putToSendLocalUpdate(staKey, staData);
                    // при создании очередного пользователя проверяем с учетом его
                    // лимита одновременного использования онлайн сессии которые
                    // нужно вытурить
                    int lastCreatedSimultaneousUse = lastUpdatedUser.getSimultaneousUse();
                    List<StaKeyBean> toSimUseRemove =
                            getKeysEvictedByNewUsers(onlineAccounts, lastCreatedSimultaneousUse, 1);
                    if (!toSimUseRemove.isEmpty()) {
                        logger.debug("Removing users ({}) due to simultaneous use limit exceeded ({} > {}): {}",
                                toSimUseRemove.size(), onlineAccounts.size(), lastCreatedSimultaneousUse, toSimUseRemove);
                        cacheInfo.putAllToRemove(toSimUseRemove);
                        notificationsInfo.putAllToSendDelete(toSimUseRemove);
                        notificationsInfo.putAllToSendLocalDelete(toSimUseRemove);
                    }
                }
            } else {
                // Пользователя c таким аккаунтом в кэше нет
                notificationsInfo.putToSendAdd(staKey, staData);
                cacheInfo.putToAdd(staKey, staData);

                // проверяем mac дубликаты с УЖЕ находящимися в кэше
                // пользователями, если такие найдены - удаляем старые и отсылаем
                // сообщение на удаление
                MobilityDomainBean mobilityDomain = staKey.getMobilityDomain();
                Set<StaKeyBean> usersWithSameDomain = cache.getKeysByMobilityDomain(mobilityDomain);
                if (usersWithSameDomain != null && !usersWithSameDomain.isEmpty()) {
                    List<StaKeyBean> toRemoveDuplicateMacs = findSameMacUsers(usersWithSameDomain, staKey);
                    if (!toRemoveDuplicateMacs.isEmpty()) {
                        logger.info("Removing old users ({}) with duplicated MACs: {}", toRemoveDuplicateMacs.size(),
                                toRemoveDuplicateMacs);
                        cacheInfo.putAllToRemove(toRemoveDuplicateMacs);
                        notificationsInfo.putAllToSendDelete(toRemoveDuplicateMacs);
                        notificationsInfo.putAllToSendLocalDelete(toRemoveDuplicateMacs);
                    }
                }
            }
        }

        return Pair.of(notificationsInfo, cacheInfo);
    }

    /**
     * Returns keys with the same station MAC but a different account. A key of the same account is
     * never returned, so the new user itself is not removed.
     */
    private static List<StaKeyBean> findSameMacUsers(Set<StaKeyBean> usersWithSameDomain, StaKeyBean staKey) {
        return usersWithSameDomain
                .stream()
                .filter(staKeyBean -> staKeyBean.getStaMac().equals(staKey.getStaMac()) &&
                        !staKeyBean.getAccountKey().equals(staKey.getAccountKey()))
                .collect(Collectors.toList());
    }

    private static boolean hasAccountWithSameMac(Set<StaKeyBean> onlineAccountsKeys, StaKeyBean staKey) {
        return onlineAccountsKeys.stream()
                .anyMatch(staKeyBean -> staKeyBean.getStaMac().equals(staKey.getStaMac()));
    }

    /**
     * Sorts ascending by last update time, so the last element is the most recently updated
     * session. The caller must pass a non-empty map, otherwise getLast throws.
     */
    private static StaDataBean getLastUpdatedAccountData(Map<StaKeyBean, StaDataBean> onlineAccounts) {
        LinkedList<StaDataBean> onlineAccountsData = new LinkedList<>(onlineAccounts.values());
        onlineAccountsData.sort(LAST_UPDATED_COMPARATOR);
        return onlineAccountsData.getLast();
    }

    private static List<StaKeyBean> getKeysEvictedByNewUsers(Map<StaKeyBean, StaDataBean> onlineAccounts,
            int simUse, int amountOfNewUsers) {
        // A limit of zero or below, or no new users, evicts nothing, so a non-positive
        // simultaneous-use value is treated as "no limit".
        if (simUse > 0 && amountOfNewUsers > 0) {
            // Example: 3 online sessions, a limit of 2 and 1 new user give 3 - 2 + 1 = 2 sessions
            // to evict, so after the add the account holds exactly 2.
            int numberToRemove = Math.max(onlineAccounts.size() - simUse + amountOfNewUsers, 0);
            if (numberToRemove > 0) {
                return onlineAccounts
                        .entrySet()
                        .stream()
                        .sorted(Comparator.comparingLong(e -> e.getValue().getCreateTimeStamp()))
                        .map(Map.Entry::getKey)
                        .limit(numberToRemove)
                        .collect(Collectors.toList());
            }
        }

        return Collections.emptyList();
    }

    //Метод для сравнения сценариев, пришедших со станции и лежащих в кэше
    private static boolean isScenariosEqual(StaDataBean existingUser, StaDataBean newUser) {
        List<ScenarioBean> existingScenarios = existingUser.getScenarios();
        List<ScenarioBean> requestScenarios = newUser.getScenarios();

        // Сортируем сценарии по уникальному идентификатору
        existingScenarios.sort(Comparator.comparing(ScenarioBean::getId));
        requestScenarios.sort(Comparator.comparing(ScenarioBean::getId));

        return existingScenarios.equals(requestScenarios);
    }
}
