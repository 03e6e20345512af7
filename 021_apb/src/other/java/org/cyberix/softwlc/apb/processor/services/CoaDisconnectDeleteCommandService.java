/*
 * Handles a DELETE that arrives through a CoA disconnect. The command's users are looked up in the
 * cache in one batch. A CacheInfo collects the keys to evict and a NotificationsInfo collects the
 * keys to send DELETE for, and both go to CommandServiceUtils, cache first, then notifications.
 * getAccountsInfo only builds that pair and applies nothing, so it can be called on its own.
 * Unlike the plain DELETE path, only the requested keys themselves are evicted and notified, and
 * other cached elements returned for a key are ignored.
 */
package org.cyberix.softwlc.apb.processor.services;

import java.util.Map;
import java.util.SortedSet;

import net.sf.ehcache.Element;

import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.cache.CacheFacade;
import org.cyberix.softwlc.apb.message.CommandMessage;
import org.cyberix.softwlc.apb.processor.info.CacheInfo;
import org.cyberix.softwlc.apb.processor.info.NotificationsInfo;
import org.cyberix.softwlc.apb.processor.utils.CommandServiceUtils;
import org.cyberix.softwlc.apb.service.ApplicationContext;
import org.cyberix.softwlc.apb.service.ServiceSession;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Этот класс реализует кэширование и
 * распознавание сессий аккаунтов, а также их удаление,
 * без рассылки повторной параллельной DELETE команды
 */
@SuppressWarnings("WeakerAccess")
public class CoaDisconnectDeleteCommandService {
    private static final Logger logger = LoggerFactory.getLogger(CoaDisconnectDeleteCommandService.class);

    private CoaDisconnectDeleteCommandService() {
        // hidden constructor
    }


    /**
     * Logs the sender address, AP MAC, delete reason and user count, then delegates to the map
     * overload; the session must be non-null here because its getters are called before
     * delegating.
     */
    public static void process(CommandMessage message, ServiceSession session) {
        Map<StaKeyBean, StaDataBean> users = message.getUsers();

        logger.debug("Process DELETE command by Coa disconnect from {} (MAC: {});"
                        + " delete reason: {}; users to delete ({}): {}",
                session.getRemoteAddress(),
                session.getApMac(),
                message.getDeleteReason(),
                users.size(),
                users
        );

        process(users, session);
    }

    /**
     * The session may be null and is passed unchanged to processNotificationsInfo; removals are
     * applied before notifications so the cache is updated first.
     */
    public static void process(Map<StaKeyBean, StaDataBean> users, @Nullable ServiceSession session) {
        Pair<NotificationsInfo, CacheInfo> infoPair = getAccountsInfo(users);

        NotificationsInfo notificationsInfo = infoPair.getLeft();
        CacheInfo cacheInfo = infoPair.getRight();

        CommandServiceUtils.processCacheInfo(cacheInfo);

        CommandServiceUtils.processNotificationsInfo(notificationsInfo, session);
    }

    public static Pair<NotificationsInfo, CacheInfo> getAccountsInfo(Map<StaKeyBean, StaDataBean> users) {
        NotificationsInfo notificationsInfo = new NotificationsInfo();
        CacheInfo cacheInfo = new CacheInfo();

        ApplicationContext context = ApplicationContext.getInstance();
        CacheFacade cache = context.getCache();
        // A single batch lookup covers all requested keys; a key absent from the result map is
        // handled by the null check below.
        Map<StaKeyBean, SortedSet<Element>> usersByAccounts = cache.getAllByAccountsOfKeys(users.keySet());

        users.forEach((staKey, staData) -> {
            SortedSet<Element> onlineAccounts = usersByAccounts.get(staKey);

            // A key with no cached elements adds nothing to the removal set but is still notified
            // below.
            if (onlineAccounts != null) {
                onlineAccounts.forEach(element -> {
                    StaKeyBean accountKey = (StaKeyBean) element.getObjectKey();

                    // из кэша удаляется только сам ключ, связанные аккаунты не трогаются
                    if (accountKey.equals(staKey)) {
                        // Example: requesting A and B where the lookup for A returns elements {A,
                        // C} and B has none queues only A for removal.
                        cacheInfo.putToRemove(staKey);
                    }
                });
            }
        });

        // Every requested key gets a DELETE notification whether or not it was found in the cache.
        notificationsInfo.putAllToSendDelete(users.keySet());
        return Pair.of(notificationsInfo, cacheInfo);
    }
}
