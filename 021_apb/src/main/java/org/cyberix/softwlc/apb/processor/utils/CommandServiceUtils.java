package org.cyberix.softwlc.apb.processor.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyberix.softwlc.apb.bean.StaCountersBean;
import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.bean.notifications.ApbTopicEventType;
import org.cyberix.softwlc.apb.bean.notifications.NotifyBean;
import org.cyberix.softwlc.apb.cache.CacheFacade;
import org.cyberix.softwlc.apb.message.AddNotifyMessage;
import org.cyberix.softwlc.apb.message.DeleteNotifyMessage;
import org.cyberix.softwlc.apb.message.NotificationMessage;
import org.cyberix.softwlc.apb.message.UpdateNotifyMessage;
import org.cyberix.softwlc.apb.processor.info.CacheInfo;
import org.cyberix.softwlc.apb.processor.info.NotificationsInfo;
import org.cyberix.softwlc.apb.service.ApplicationContext;
import org.cyberix.softwlc.apb.service.ServiceSession;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Утилитный класс с операциями, которые часто встречаются и повторяются в множестве обработчиках сервиса
 */
public final class CommandServiceUtils {

    private static final Logger logger = LoggerFactory.getLogger(CommandServiceUtils.class);

    /**
     * Частный конструктор, запрещающим создавать экземпляры класса
     */
    private CommandServiceUtils() {
    }

    /**
     * Метод формирует нотификации о добавлении, обновлении и удалении клиентов и рассылает их
     * @param notificationsInfo - объект, содержащий информацию о некотором изменении списка клиентов
     * @param excludeSession - связанная с ApPortal сессия, которая будет исключена при рассылке нотификаций
     */
    public static void processNotificationsInfo(@NotNull NotificationsInfo notificationsInfo, @Nullable ServiceSession excludeSession) {
        Map<StaKeyBean, StaDataBean> toSendAddNotify = notificationsInfo.getToSendAddNotify();
        Map<StaKeyBean, StaDataBean> toSendUpdateNotify = notificationsInfo.getToSendUpdateNotify();
        Set<StaKeyBean> toSendDeleteNotify = notificationsInfo.getToSendDeleteNotify();

        logger.debug("To send add-notify ({}): {}", toSendAddNotify.size(), toSendAddNotify);
        logger.debug("To send update-notify ({}): {}", toSendUpdateNotify.size(), toSendUpdateNotify);
        logger.debug("To remove and send del-notify ({}): {}", toSendDeleteNotify.size(), toSendDeleteNotify);

        ApplicationContext applicationContext = ApplicationContext.getInstance();

        // Отправка нотификаций
        applicationContext.sendNotifications(Arrays.<NotificationMessage>asList(
                        new AddNotifyMessage(toSendAddNotify),
                        new UpdateNotifyMessage(toSendUpdateNotify, notificationsInfo.getUpdateAction()),
                        new DeleteNotifyMessage(toSendDeleteNotify)),
                excludeSession);
    }

    /**
     * Метод формирует необходимые уведомления и отправляет их другим узлам кластера, если кластер включен
     * @param notificationsInfo - объект, содержащий информацию о некотором изменении списка клиентов
     */
    public static void processClusterNotifications(@NotNull NotificationsInfo notificationsInfo) {
        ApplicationContext applicationContext = ApplicationContext.getInstance();
        // When clustering is off nothing is built or published; an empty list is never published
        // either.
        if(applicationContext.isClusterEnabled()) {
            List<NotifyBean> messages = prepareNotifyBeans(notificationsInfo);
            if(!messages.isEmpty()) {
                applicationContext.publishToTopic(messages);
            }
        }
    }

    /**
     * Метод формирует список сообщений, пригодных для отправки в другие узлы кластера, на основе информации об изменении списка клиентов, предоставленной данным методу
     * @param notificationsInfo - объект, содержащий информацию о некотором изменении списка клиентов
     * @return  возвращает список NotifyBeans, готовые для отправки в другие ноды кластера
     */
    public static List<NotifyBean> prepareNotifyBeans(@NotNull NotificationsInfo notificationsInfo) {
        List<NotifyBean> result = new ArrayList<>();

        // The order add, then update, then delete is kept in the published list. Every update
        // entry carries the same action, taken from notificationsInfo.
        notificationsInfo.getToSendAddNotify().entrySet().stream()
                .map(entry -> new NotifyBean(entry.getKey(), entry.getValue(), ApbTopicEventType.ADD))
                .forEach(result::add);

        String updateAction = notificationsInfo.getUpdateAction();
        notificationsInfo.getToSendUpdateNotify().entrySet().stream()
                .map(entry -> new NotifyBean(entry.getKey(), entry.getValue(), ApbTopicEventType.UPDATE, updateAction))
                .forEach(result::add);

        notificationsInfo.getToSendDeleteNotify().stream()
                .map(keyBean -> new NotifyBean(keyBean, ApbTopicEventType.DELETE))
                .forEach(result::add);

        return result;
    }

    /**
     * Метод, работающий с кэшом. На основании объекта, содержащего информацию о физических станциях, вызывает все необходимые операции для обновления кэша
     * @param cacheInfo - объект, содержащий информацию о физических станциях, которые следует добавить, удалить или обновить в кэше
     */
    public static void processCacheInfo(@NotNull CacheInfo cacheInfo) {

        Map<StaKeyBean, StaDataBean> toAddIntoCache = cacheInfo.getToAdd();
        Map<StaKeyBean, StaDataBean> toUpdateInCache = cacheInfo.getToUpdate();
        Set<StaKeyBean> toRemoveFromCache = cacheInfo.getToRemove();

        ApplicationContext context = ApplicationContext.getInstance();
        CacheFacade cache = context.getCache();

        // Removals run first and the write queue is flushed, so a later add or update of the same
        // key is not undone by a queued removal. Each step runs only when its collection is not
        // empty.
        if (!toRemoveFromCache.isEmpty()) {
            logger.debug("Users to remove from cache ({}): {}", toRemoveFromCache.size(), toRemoveFromCache);
            cache.removeAll(toRemoveFromCache);
            cache.flushWriteQueue();
        }

        if (!toAddIntoCache.isEmpty()) {
            logger.debug("Users to put into cache ({}): {}", toAddIntoCache.size(), toAddIntoCache);
            // setAll is used for new entries and putAll for updates of existing ones; the
            // difference between the two lies in CacheFacade.
            cache.setAll(toAddIntoCache);
        }

        if (!toUpdateInCache.isEmpty()) {
            logger.debug("Users to update in cache ({}): {}", toUpdateInCache.size(), toUpdateInCache);
            cache.putAll(toUpdateInCache);
        }
    }

    /**
     * Пересчитывает время текущей сессии клиента: к накопленному в кэше времени сессии прибавляется
     * разница в секундах между указанным моментом {@code lastUpdateTimestamp} и временем последнего обновления
     * информации о клиенте из кэша. Обновленные счетчики записываются в {@code sta}.
     *
     * @param cachedSta            информация о клиенте, полученная из кэша
     * @param sta                  полученная внешним сообщении информация о клиенте
     * @param lastUpdateTimestamp  момент времени в миллисекундах, относительно которого выполняется расчет
     */
    public static void recalculateSessionTimeAndCounters(@NotNull StaDataBean cachedSta, @NotNull StaDataBean sta, long lastUpdateTimestamp) {
        StaCountersBean staCounters = cachedSta.getStaCounters();
        int oldSessionTime = staCounters.getSessionTime();
        // The elapsed time is truncated to whole seconds before it is added. For example, 120
        // stored seconds plus 5999 ms gives 125. A timestamp earlier than the last update makes
        // the total smaller. The cast to int overflows if the gap exceeds about 24 days.
        int newSessionTime = oldSessionTime + (int) ((lastUpdateTimestamp - cachedSta.getLastUpdateTimeStamp()) / 1000);
        // This writes straight into the counters object of cachedSta, and that same object is then
        // set on sta.
        staCounters.setSessionTime(newSessionTime);
        sta.setStaCounters(staCounters);
    }

    /**
     * Пересчитывает время сессии клиента относительно текущего системного времени.
     * <p>
     * Расчет происходит аналогично другому методу "recalculateSessionTimeAndCounters",
     * но относительно информации, которая уже лежит в кэше
     * </p>
     *
     * @param staData информация о клиенте, полученная из кэша
     */
    public static void recalculateSessionTimeAndCounters(@NotNull StaDataBean staData) {
        long currentTime = System.currentTimeMillis();
        // cachedSta and sta are the same object here, so the counters are updated in place against
        // the current time, but the stored last-update time stays as it was.
        recalculateSessionTimeAndCounters(staData, staData, currentTime);
    }
}
