/*
 * Applies a batch of station updates to the cache. Keys already cached are queued for a cache
 * update and an update notification. Unknown keys are queued for removal and for a delete notify,
 * which goes back only to the reporting session, if there is one. The cached counters are then
 * replaced, and the old values returned by the cache let each user whose scenario id changed get
 * an asynchronous scenario push. The last steps run the shared cache step, then local
 * notifications and cluster notifications, with the action string set first.
 */
package org.cyberix.softwlc.apb.processor.services;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.softwlc.apb.bean.StaCountersBean;
import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.cache.CacheFacade;
import org.cyberix.softwlc.apb.message.CommandMessage;
import org.cyberix.softwlc.apb.message.DeleteNotifyMessage;
import org.cyberix.softwlc.apb.processor.info.CacheInfo;
import org.cyberix.softwlc.apb.processor.info.NotificationsInfo;
import org.cyberix.softwlc.apb.processor.utils.CommandServiceUtils;
import org.cyberix.softwlc.apb.service.ApplicationContext;
import org.cyberix.softwlc.apb.service.ServiceSession;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Обработчик UPDATE-сообщений
 */
public final class UpdateCommandService {
	private static final Logger logger = LoggerFactory.getLogger(UpdateCommandService.class);
	/**
	 * Filled only when a session is present, with its remote address and AP MAC, and appended to
	 * the warning below; without a session the warning gets an empty string instead.
	 */
	public static final String SESSION_INFO_TEMPLATE = " for %s (MAC: %s)";

	private UpdateCommandService() {}

	public static void process (CommandMessage message, ServiceSession session) {

		String action = message.getAction();

		// A null, empty or whitespace-only action such as "  " falls back to "update", which is
		// later stamped on the notifications.
		if (StringUtils.isBlank(action)) {
			action = "update";
		}

		Map<StaKeyBean, StaDataBean> usersToUpdate = message.getUsers();
		logger.debug(
				"Process UPDATE command from {} (MAC: {}); action: {}; users to update ({}): {}",
				session.getRemoteAddress(), session.getApMac(), action, usersToUpdate.size(), usersToUpdate
		);
		process(usersToUpdate, session, action);
	}

	/**
	 * Session may be null. In that case no delete notify goes to an AP and only the log is
	 * written.
	 */
	public static void process (Map<StaKeyBean, StaDataBean> users, @Nullable ServiceSession session, String action) {
		ApplicationContext context = ApplicationContext.getInstance();
		CacheFacade cacheFacade = context.getCache();

		Pair<NotificationsInfo, CacheInfo> infoPair = getAccountsInfo(users, cacheFacade);
		NotificationsInfo notificationsInfo = infoPair.getLeft();
		CacheInfo cacheInfo = infoPair.getRight();

		Set<StaKeyBean> toSendDeleteNotify = notificationsInfo.getToSendDeleteNotify();
		if (!toSendDeleteNotify.isEmpty()) {
			// Stays empty when session is null, so the warning still names the missing users but
			// no AP.
			String sessionInfo = "";
			if (session != null) {
				session.sendMessageAsync(new DeleteNotifyMessage(toSendDeleteNotify));
				String remoteAddress = session.getRemoteAddress().toString();
				String apMac = session.getApMac();
				sessionInfo = SESSION_INFO_TEMPLATE.formatted(remoteAddress, apMac);
			}
			// The missing keys are joined with commas, for example "k1,k2", using each key's
			// toString.
			String sessionsToDeleteInfo = toSendDeleteNotify
				.stream()
				.map(Object::toString)
				.collect(Collectors.joining(","));
			logger.warn("Failed to update users in cache{}. Users not found: {}", sessionInfo, sessionsToDeleteInfo);
		}

		// The cache is changed before the update action is set and any notification leaves, so
		// notifications go out only after the new counters are stored.
		processInternal(cacheInfo, context);

		notificationsInfo.setUpdateAction(action);
		CommandServiceUtils.processNotificationsInfo(notificationsInfo, session);
		CommandServiceUtils.processClusterNotifications(notificationsInfo);
	}

	public static Pair<NotificationsInfo, CacheInfo> getAccountsInfo (Map<StaKeyBean, StaDataBean> users, CacheFacade cache) {
		NotificationsInfo notificationsInfo = new NotificationsInfo();
		CacheInfo cacheInfo = new CacheInfo();

		// One batch lookup for all keys; only the presence of a key matters here, and the cached
		// values are not compared.
		Map<StaKeyBean, StaDataBean> existingUsers = cache.getAllByKeys(users.keySet());
		for (Map.Entry<StaKeyBean, StaDataBean> entry : users.entrySet()) {
			StaKeyBean key = entry.getKey();
			StaDataBean data = entry.getValue();

			if (existingUsers.containsKey(key)) {
				cacheInfo.putToUpdate(key, data);
				notificationsInfo.putToSendUpdate(key, data);
			} else {
				// A user missing from the cache is not added: key K goes to the remove set and the
				// delete-notify set instead, so the AP learns K is unknown.
				cacheInfo.putToRemove(key);
				notificationsInfo.putToSendDelete(key);
			}
		}

		return Pair.of(notificationsInfo, cacheInfo);
	}

	// обновить только счетчики и скенарий
	private static void processInternal (CacheInfo cacheInfo, ApplicationContext context) {
		CacheFacade cache = context.getCache();
		Map<StaKeyBean, StaDataBean> toUpdate = cacheInfo.getToUpdate();
		Map<StaKeyBean, StaCountersBean> newCountersToUpdate =
				toUpdate.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getStaCounters()));
		logger.debug("Updating counters in cache ({}): {}", newCountersToUpdate.size(), newCountersToUpdate);
		// The result is wrapped in a new HashMap; a key with no old counters looks up as null, and
		// that null later forces a scenario push.
		Map<StaKeyBean, StaCountersBean> oldCountersByKeys = new HashMap<>(cache.updateAllCountersReturningOld(newCountersToUpdate, cacheInfo));
		newCountersToUpdate.forEach((staKey, newCounters) -> updateRadiusUserScenario(staKey, newCounters, oldCountersByKeys.get(staKey), context));
		CommandServiceUtils.processCacheInfo(cacheInfo);
	}

	private static void updateRadiusUserScenario (StaKeyBean staKey, StaCountersBean newCounters, StaCountersBean oldCounters, ApplicationContext context) {
		String userName = staKey.getUserName();
		String userDomain = staKey.getMobilityDomain().getRadiusDomain();

		int newScenarioId = newCounters.getScenarioId();
		// Null when the cache returned no old counters for this key.
		Integer oldScenarioId = Optional.ofNullable(oldCounters).map(StaCountersBean::getScenarioId).orElse(null);

		// The Integer is unboxed for the comparison, so old 3 and new 3 skip the call, while old 3
		// and new 5, or old null, trigger it.
		if (oldScenarioId == null || oldScenarioId != newScenarioId) {
			logger.debug("Updating scenario id for radius user {}@{}: old id = {} (from cache), new id = {}", userName, userDomain, oldScenarioId, newScenarioId);
			try {
				// The call is asynchronous; the catch covers failures thrown while it is being
				// started, the failure callback a later failed call.
				context.getMercuryClient()
						.updateTariffScenarioIndex(userName, userDomain, newScenarioId)
						.then(statusResponse -> logger.info("Scenario updated for radius user {}@{}", userName, userDomain),
								ex -> logger.error("Failed to update scenario for radius user {}@{}", userName, userDomain, ex));
			} catch (Exception ex) {
				// The exception is logged and swallowed, so the forEach in processInternal goes on
				// to the remaining users.
				logger.error("Failed to update radius user scenario", ex);
			}
		}
	}
}
