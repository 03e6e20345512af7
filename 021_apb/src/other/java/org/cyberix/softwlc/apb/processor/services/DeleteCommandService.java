/*
 * Handles a plain DELETE command. For each requested key, every cached element the account lookup
 * returns is scheduled for eviction. Each returned element other than the key itself is also
 * collected, so that it gets its own DELETE notification. process applies the cache removals
 * through CommandServiceUtils before sending notifications to the session. getAccountsInfo only
 * builds that pair and does not change the cache, so the delete spreads from the requested keys to
 * the related keys found for them.
 */
package org.cyberix.softwlc.apb.processor.services;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Этот класс реализует кэширование и
 * распознавание идентичных сессий,
 * а также их удаление, без повторной параллельной DELETE команды
 */
public class DeleteCommandService {
    private static final Logger logger = LoggerFactory.getLogger(DeleteCommandService.class);

    private DeleteCommandService() {
        // hidden constructor
    }

    /**
     * Logs the sender address, AP MAC, delete reason and user count, then delegates; the session's
     * getters are called, so it must be non-null here.
     */
    public static void process(CommandMessage message, ServiceSession session) {
        Map<StaKeyBean, StaDataBean> users = message.getUsers();

        logger.debug("Process DELETE command from {} (MAC: {}); delete reason: {}; users to delete ({}): {}",
                session.getRemoteAddress(),
                session.getApMac(),
                message.getDeleteReason(),
                users.size(),
                users
        );

        process(users, session);
    }

    /**
     * Same order as the CoA variant: cache removals first, then notifications to the given
     * session.
     */
    public static void process(Map<StaKeyBean, StaDataBean> users, ServiceSession session) {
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
        Map<StaKeyBean, SortedSet<Element>> usersByAccounts = cache.getAllByAccountsOfKeys(users.keySet());
        // A HashSet so that a related key returned under several requested keys is collected once.
        Set<StaKeyBean> identicalAccounts = new HashSet<>();

        // Only the keys matter here; the StaDataBean values are not read.
        users.keySet().forEach(staKey -> {
            SortedSet<Element> onlineAccounts = usersByAccounts.get(staKey);

            if (onlineAccounts != null) {
                onlineAccounts.forEach((element) -> {
                    StaKeyBean accountKey = (StaKeyBean) element.getObjectKey();

                    // прочие аккаунты той же сессии тоже получат DELETE
                    if (!accountKey.equals(staKey)) {
                        // Example: requesting A whose lookup returns elements {A, B} removes both
                        // A and B from the cache and adds B here, so B is notified as well as A.
                        identicalAccounts.add(accountKey);
                    }

                    // Every cached account of the session, the requested key included, is
                    // scheduled for removal.
                    cacheInfo.putToRemove(accountKey);
                });
            }
        });

        // Requested keys are notified even when nothing was found for them in the cache.
        notificationsInfo.putAllToSendDelete(users.keySet());

        // The related keys are added only when at least one was found.
        if (!identicalAccounts.isEmpty()) {
            notificationsInfo.putAllToSendDelete(identicalAccounts);
        }

        return Pair.of(notificationsInfo, cacheInfo);
    }
}
