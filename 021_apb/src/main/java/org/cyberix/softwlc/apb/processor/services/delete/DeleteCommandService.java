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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Сервис обработки сеансов, отправленных на удаление
 */
public final class DeleteCommandService {

    private static final Logger logger = LoggerFactory.getLogger(DeleteCommandService.class);

    /**
     * Частный конструктор, запрещающий создавать экземпляры класса
     */
    private DeleteCommandService() {
    }

    /**
     * Обработка команды на удаление сеанса
     *
     * @param message входящий объект
     * @param session связанный с клиентом объект сессии
     */
    public static void process(@NotNull CommandMessage message, @NotNull ServiceSession session) {
        Map<StaKeyBean, StaDataBean> users = message.getUsers();

        logger.debug("Process DELETE command from {} (MAC: {}); delete reason: {}; users to delete ({}): {}",
                session.getRemoteAddress(), session.getApMac(), message.getDeleteReason(), users.size(), users);

        process(users, session);
    }

    /**
     * Обработка команды на удаление сеанса
     *
     * @param staList удаляемый сеанс
     * @param session связанная с клиентом сессия, которая будет исключена при рассылке нотификаций
     */
    public static void process(@NotNull Map<StaKeyBean, StaDataBean> staList, @NotNull ServiceSession session) {
        // The plan is built completely before anything is applied, so a failure while building it
        // leaves the cache and subscribers untouched.
        Pair<NotificationsInfo, CacheInfo> infoPair = getAccountsInfo(staList);
        NotificationsInfo notificationsInfo = infoPair.getLeft();
        CacheInfo cacheInfo = infoPair.getRight();

        // Cache removal is applied before notifications are sent, so the removed sessions are
        // already gone from the cache when the delete notifications arrive.
        CommandServiceUtils.processCacheInfo(cacheInfo);
        CommandServiceUtils.processNotificationsInfo(notificationsInfo, session);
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

        staList.keySet().forEach(staKey -> {
            Set<StaKeyBean> onlineAccounts = keysByAccounts.get(staKey.getAccountKey());

            // если ключ не найден, значит такой аккаунт онлайн отсутствует
            if (onlineAccounts != null) {
                // Deleting one session removes every online session of the same account, the
                // requested one included. For example, if account A has sessions s1 and s2 and s1
                // is deleted, both are removed and both get delete notifications.
                onlineAccounts
                        .forEach(staKeyBean -> {
                            if (!staKeyBean.equals(staKey)) {
                                // Отправляем нотификацию об удалении другого сеанса того же аккаунта
                                notificationsInfo.putToSendDelete(staKeyBean);
                            }
                            // удаляем клиента с указанным ключом из активного кэша
                            cacheInfo.putToRemove(staKeyBean);
                        });
            }
        });

        // The requested keys themselves are notified here, so the loop above only adds the
        // account's other sessions; a set makes repeats harmless.
        notificationsInfo.putAllToSendDelete(staList.keySet());

        return Pair.of(notificationsInfo, cacheInfo);
    }
}
