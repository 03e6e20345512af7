/*
 * Handles a DELETE command whose reason is away timeout by keeping the clients in the cache and
 * flagging them as away instead of removing them. The flagged entries are written back through
 * CacheInfo. Delete notifications for every key in the message then go to local sessions and, when
 * clustering is enabled, to other cluster nodes.
 */
package org.cyberix.softwlc.apb.processor.services.delete;

import java.util.Map;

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
 * Сервис обработки команд DELETE с причиной удаления - away timeout
 */
public final class AwayTimeoutDeleteCommandService {

    private static final Logger logger = LoggerFactory.getLogger(AwayTimeoutDeleteCommandService.class);

    /**
     * Private-конструктор, запрещающий создавать экземпляры класса
     */
    private AwayTimeoutDeleteCommandService() {
    }

    /**
     * Обработка команды DELETE с причиной away timeout: клиенты помечаются в кэше как отошедшие
     *
     * @param message входящее сообщение
     * @param session сессия, которая будет исключена при рассылке нотификаций
     */
    public static void process(@NotNull CommandMessage message, @NotNull ServiceSession session) {
        Map<StaKeyBean, StaDataBean> users = message.getUsers();

        logger.debug("Process DELETE command from {} (MAC: {}); delete reason: away timeout; users ({}): {}",
                session.getRemoteAddress(), session.getApMac(), users.size(), users);

        ApplicationContext context = ApplicationContext.getInstance();
        CacheFacade cache = context.getCache();
        CacheInfo cacheInfo = new CacheInfo();

        // Only entries the cache returns are flagged and queued for update; message keys it does
        // not return still get delete notifications below.
        cache.getAllByKeys(users.keySet())
                .forEach((k, v) -> {
                    v.setAway(true);
                    cacheInfo.putToUpdate(k, v);
                });

        // Only the update set is filled here, so processCacheInfo performs just a putAll of the
        // away-flagged entries.
        CommandServiceUtils.processCacheInfo(cacheInfo);
        NotificationsInfo notificationsInfo = new NotificationsInfo();
        notificationsInfo.putAllToSendDelete(users.keySet());
        // The sender's session is excluded from the notifications; the add and update lists are
        // empty, so only the delete message carries users.
        CommandServiceUtils.processNotificationsInfo(notificationsInfo, session);
        CommandServiceUtils.processClusterNotifications(notificationsInfo);

    }
}
