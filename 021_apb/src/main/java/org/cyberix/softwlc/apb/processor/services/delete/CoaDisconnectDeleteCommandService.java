package org.cyberix.softwlc.apb.processor.services.delete;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.softwlc.apb.bean.AccountKey;
import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.cache.CacheFacade;
import org.cyberix.softwlc.apb.message.CommandMessage;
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
 * Сервис обработки клиентских сеансов, отправленных на удаление по CoA disconnect
 */
public final class CoaDisconnectDeleteCommandService {

    private static final Logger logger = LoggerFactory.getLogger(CoaDisconnectDeleteCommandService.class);

    /**
     * Частный конструктор, запрещающим создавать экземпляры класса
     */
    private CoaDisconnectDeleteCommandService() {
    }

    /**
     * Обработка команды на удаление сеанса по CoA disconnect
     *
     * @param message  входящее сообщение
     * @param session  сессия
     */
    public static void process(@NotNull CommandMessage message, @NotNull ServiceSession session) {
        Map<StaKeyBean, StaDataBean> users = message.getUsers();

        logger.debug("Process DELETE command by Coa disconnect from {} (MAC: {}); delete reason: {}; users to delete ({}): {}",
                session.getRemoteAddress(), session.getApMac(), message.getDeleteReason(), users.size(), users);

        process(users, session);
    }

    /**
     * Обработка команды на удаление сеанса по CoA disconnect
     *
     * @param staList      удаляемый сеанс
     * @param excludeSession - связанная с ApPortal сессия, которая будет исключена при рассылке нотификаций
     */
    public static void process(@NotNull Map<StaKeyBean, StaDataBean> staList, @Nullable ServiceSession excludeSession) {

        // The plan is built completely before anything is applied, so a failure while building it
        // leaves the cache and subscribers untouched.
        Pair<NotificationsInfo, CacheInfo> infoPair = getAccountsInfo(staList);
        NotificationsInfo notificationsInfo = infoPair.getLeft();
        CacheInfo cacheInfo = infoPair.getRight();

        // Cache removal is applied before notifications are sent, so the removed sessions are
        // already gone from the cache when the delete notifications arrive.
        CommandServiceUtils.processCacheInfo(cacheInfo);
        // The exclude session may be null here, for example when the call does not come from an
        // access point message; in that case nobody is excluded.
        CommandServiceUtils.processNotificationsInfo(notificationsInfo, excludeSession);
        CommandServiceUtils.processClusterNotifications(notificationsInfo);
    }

    /**
     * Возвращает информацию о необходимой корректировке сеансов для указанного коллеекции информации о ключах информации о клиенте
     *
     * @param staList карта, где ключом является экзепляр StaKeyBean, а значением StaDataBean
     * @return пара из нотификаций и обновления кэша
     */
    public static Pair<NotificationsInfo, CacheInfo> getAccountsInfo(@NotNull Map<StaKeyBean, StaDataBean> staList) {
        NotificationsInfo notificationsInfo = new NotificationsInfo();
        CacheInfo cacheInfo = new CacheInfo();

        ApplicationContext context = ApplicationContext.getInstance();
        CacheFacade cache = context.getCache();

        // One batch lookup groups the online session keys by account, so the cache is not queried
        // once per session.
        Map<AccountKey, Set<StaKeyBean>> keysByAccounts = cache.getKeysByAccounts(staList.keySet());

        staList.forEach((staKey, staData) -> {
            // An account absent from the map has no online sessions, so only the notification
            // below is produced for it.
            Set<StaKeyBean> onlineAccounts = keysByAccounts.get(staKey.getAccountKey());

            // если ключ не найден, значит такой аккаунт онлайн отсутствует
            if (onlineAccounts != null) {
                // из кэша удаляется только сеанс с тем же ключом, остальные сеансы аккаунта остаются
                onlineAccounts.forEach( staKeyBean -> {
                    // Unlike DeleteCommandService, only the exact session is removed; other
                    // sessions of the same account stay cached and get no notification.
                    if(staKeyBean.equals(staKey)) {
                        cacheInfo.putToRemove(staKeyBean);
                    }
                });
            }
        });

        // Every requested key gets a delete notification, even when it was not found in the cache.
        notificationsInfo.putAllToSendDelete(staList.keySet());

        return Pair.of(notificationsInfo, cacheInfo);
    }
}
