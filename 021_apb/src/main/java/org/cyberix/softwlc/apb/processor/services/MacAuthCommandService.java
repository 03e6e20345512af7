/*
 * Answers a MAC AUTH request by finding a cached station with the same MAC in the mobility domain
 * of the received key. Any miss (empty domain, no MAC match, no cached data for the match) goes to
 * rejectMacAuth, which counts a failure and answers "failed". On a hit the cached data has its
 * session time and counters recalculated, is marked not away and written back asynchronously. A
 * success is then counted, the reply is sent, and an add notification goes to the local and
 * cluster notification handlers.
 */
package org.cyberix.softwlc.apb.processor.services;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.cache.CacheFacade;
import org.cyberix.softwlc.apb.message.CommandMessage;
import org.cyberix.softwlc.apb.message.MacAuthResponse;
import org.cyberix.softwlc.apb.processor.info.NotificationsInfo;
import org.cyberix.softwlc.apb.processor.utils.CommandServiceUtils;
import org.cyberix.softwlc.apb.service.ApplicationContext;
import org.cyberix.softwlc.apb.service.ServiceSession;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Сервис для обработки сообщений "MAC AUTH".
 *
 */
public final class MacAuthCommandService {

    private static final Logger logger = LoggerFactory.getLogger(MacAuthCommandService.class);

    private MacAuthCommandService() {

    }

    /**
     * Обработка сообщения "MAC AUTH".
     *
     * @param message сообщение, полученное от контроллера
     * @param session сессия с ноухадом, от которого пришло сообщение
     */
    public static void process(CommandMessage message, @NotNull ServiceSession session) {
        ApplicationContext context = ApplicationContext.getInstance();
        CacheFacade cache = context.getCache();

        Map<StaKeyBean, StaDataBean> receivedUsers = message.getUsers();
        // Only the first key is used; an empty map makes next() throw NoSuchElementException.
        StaKeyBean receivedUser = receivedUsers.keySet().iterator().next();

        logger.debug("Process MAC AUTH command from {} (MAC: {}); user: {}",
                session.getRemoteAddress(), session.getApMac(), receivedUser);

        MobilityDomainBean mobilityDomain = receivedUser.getMobilityDomain();
        Set<StaKeyBean> usersWithSameMobility = cache.getKeysByMobilityDomain(mobilityDomain);

        if (usersWithSameMobility == null || usersWithSameMobility.isEmpty()) {
            rejectMacAuth(message, session, receivedUsers);
            return;
        }

        // Matching is by MAC only, not by account; if several keys share the MAC, the first one
        // the set's stream yields wins.
        Optional<StaKeyBean> optionalUserWithSameMac = usersWithSameMobility.stream()
                .filter(key -> key.getStaMac().equals(receivedUser.getStaMac()))
                .findFirst();

        if (optionalUserWithSameMac.isEmpty()) {
            rejectMacAuth(message, session, receivedUsers);
            return;
        }

        StaKeyBean keyBean = optionalUserWithSameMac.get();
        StaDataBean staDataBean = cache.get(keyBean);

        // The domain lookup and this lookup are separate cache calls, so a matched key can still
        // have no data here.
        if (staDataBean == null) {
            rejectMacAuth(message, session, receivedUsers);
            return;
        }
        CommandServiceUtils.recalculateSessionTimeAndCounters(staDataBean);
        staDataBean.setAway(false);
        cache.putAsync(keyBean, staDataBean);

        context.getMetrics().incSuccessfullMacAuth();
        // The reply carries the cached key and data rather than the received ones, so the sender
        // gets the stored account fields.
        MacAuthResponse response = new MacAuthResponse(message.getCommand(),
                Collections.singletonMap(keyBean, staDataBean), "success");
        session.sendMessageAsync(response);

        NotificationsInfo notificationsInfo = new NotificationsInfo();
        // Only the add set is filled, so the handlers announce this station and nothing is
        // deleted.
        notificationsInfo.putToSendAdd(keyBean, staDataBean);
        CommandServiceUtils.processNotificationsInfo(notificationsInfo, session);
        CommandServiceUtils.processClusterNotifications(notificationsInfo);
    }

    private static void rejectMacAuth(CommandMessage message, @NotNull ServiceSession session,
            Map<StaKeyBean, StaDataBean> receivedUsers) {
        ApplicationContext.getInstance().getMetrics().incFailedMacAuth();
        // The failure reply echoes every received user unchanged.
        MacAuthResponse response = new MacAuthResponse(message.getCommand(), receivedUsers, "failed");
        session.sendMessageAsync(response);
    }
}
