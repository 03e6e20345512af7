package org.cyberix.softwlc.apb.processor.services;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.softwlc.apb.bean.ApKeyBean;
import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.cache.CacheFacade;
import org.cyberix.softwlc.apb.exceptions.AlreadySubscribedException;
import org.cyberix.softwlc.apb.json.api.beans.apData.ApBean;
import org.cyberix.softwlc.apb.message.CommandMessage;
import org.cyberix.softwlc.apb.message.SubscribeResponseMessage;
import org.cyberix.softwlc.apb.processor.info.CacheInfo;
import org.cyberix.softwlc.apb.processor.info.NotificationsInfo;
import org.cyberix.softwlc.apb.processor.utils.CommandServiceUtils;
import org.cyberix.softwlc.apb.service.ApplicationContext;
import org.cyberix.softwlc.apb.service.ServiceSession;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Обработчик SUBSCRIBE-сообщения
 */
public final class SubscribeCommandService {
	private static final Logger logger = LoggerFactory.getLogger(SubscribeCommandService.class);

	private SubscribeCommandService() {}

	public static void process (CommandMessage message, @NotNull ServiceSession session) {
		// A repeat subscribe is rejected only while subscription is enabled; otherwise the session
		// is subscribed again.
		if (session.isSubscribed() && ApplicationContext.getInstance().isSubscriptionEnabled()) {
			throw new AlreadySubscribedException("Session id: " + session.getId() + " (MAC: " + session.getApMac() + ") has already been subscribed");
		}

		ApKeyBean apKeyBean = message.getApKeyBean();
		Map<StaKeyBean, StaDataBean> usersFromRequest = message.getUsers();
		Set<MobilityDomainBean> mobilityDomains = message.getMobilityDomains();
		process (usersFromRequest, session, apKeyBean, mobilityDomains);
	}

	public static void process (
			Map<StaKeyBean, StaDataBean> users, @NotNull ServiceSession session, ApKeyBean apKey, Set<MobilityDomainBean> mobilityDomains)
	{
		Objects.requireNonNull(apKey, "No AP MAC in subscribe request");
		logger.debug("Process SUBSCRIBE command from {} (MAC: {})", session.getRemoteAddress(), apKey);

		// An empty set is treated like a missing one, because the domains scope both the cache
		// lookup and the permitted hosts.
		if (mobilityDomains == null || mobilityDomains.isEmpty()) {
			throw new NullPointerException("No AP mobility domains in subscribe request");
		}

		ApplicationContext context = ApplicationContext.getInstance();
		CacheFacade cache = context.getCache();

		logger.debug("Subscribing new AP (MAC: {}) with mobility domains: {}, and users ({}): {}", apKey.getApMac(), mobilityDomains, CollectionUtils.size(users), users);
		session.setSubscribed(apKey, mobilityDomains);
		// Registered before the cache is read, so the session is visible globally even if the
		// cache selection below throws.
		context.getGlobalSessionsMap().put(session.getId(), new ApBean(session));
		Pair<NotificationsInfo, CacheInfo> infoPair = getAccountsInfo(cache, users, mobilityDomains);

		NotificationsInfo notificationsInfo = infoPair.getLeft();
		CacheInfo cacheInfo = infoPair.getRight();
		processNotificationsInfo(notificationsInfo, session, cache, mobilityDomains);
		// Set only after the subscribe response has been queued, so notifications meant for this
		// session do not go out ahead of it.
		session.setReadyForNotifications(true);
		// Cache ADD/UPDATE runs after the response and excludes this session, so the AP that sent
		// this request gets no UPDATE echo of its own users.
		processCacheInfo(cacheInfo, session);
	}

	private static void processNotificationsInfo (
			NotificationsInfo notificationsInfo, @NotNull ServiceSession session, CacheFacade cache, Set<MobilityDomainBean> mobilityDomains
	) {
		Map<StaKeyBean, StaDataBean> toSendSubscribe = notificationsInfo.getToSendSubscribe();
		Map<MobilityDomainBean, Set<String>> permittedHostsToSend = cache.getPermittedHosts(mobilityDomains);

		logger.debug(
				"Sending subscribe response to AP {} (MAC: {}) with hosts: {}, and users ({}): {}",
				session.getRemoteAddress(), session.getApMac(), permittedHostsToSend, toSendSubscribe.size(), toSendSubscribe
		);
		session.sendMessageAsync(new SubscribeResponseMessage(toSendSubscribe, permittedHostsToSend));
	}

	private static void processCacheInfo (CacheInfo cacheInfo, ServiceSession session) {
		final Map<StaKeyBean, StaDataBean> toAdd = cacheInfo.getToAdd();
		final Map<StaKeyBean, StaDataBean> toUpdate = cacheInfo.getToUpdate();

		if (!toAdd.isEmpty()) {
			logger.debug("SUBSCRIBE -> ADD: users ({}): {}", toAdd.size(), toAdd);
			AddCommandService.process(toAdd, session);
		}
		if (!toUpdate.isEmpty()) {
			logger.debug("SUBSCRIBE -> UPDATE: users ({}): {}", toUpdate.size(), toUpdate);
			UpdateCommandService.process(toUpdate, session, "update");
		}
	}

	@NotNull
	public static Pair<NotificationsInfo, CacheInfo> getAccountsInfo (
			CacheFacade cache, Map<StaKeyBean, StaDataBean> usersFromRequest, Set<MobilityDomainBean> mobilityDomains
	) {
		try {
			NotificationsInfo notificationsInfo = new NotificationsInfo();
			CacheInfo cacheInfo = new CacheInfo();

			final long now = System.currentTimeMillis();
			int usersFromRequestSize = 0;

			// получить кеш по доменам
			Map<MobilityDomainBean, Map<StaKeyBean, StaDataBean>> allByMobDomains = cache.getAllByMobilityDomains(mobilityDomains);
			boolean hasUsersInRequest = usersFromRequest != null && !usersFromRequest.isEmpty();

			// No cached users in any requested domain: every request user is new, and the response
			// carries no cached users.
			if (allByMobDomains.isEmpty()) { // а в кеше нет записей - все данные из запроса форвардятся в cacheInfo toAdd
				if (hasUsersInRequest) {
					cacheInfo.putAllToAdd(usersFromRequest);
				}
				return Pair.of(notificationsInfo, cacheInfo);
			}

			if (hasUsersInRequest) { // а в кеше есть записи
				// проверить пользователей из запроса, распределить их по группам для добавления/обновления в cacheInfo
				usersFromRequestSize = usersFromRequest.size();
				Map<MobilityDomainBean, Map<StaKeyBean, StaDataBean>> reqUsersByMobility = new HashMap<>();
				for (Map.Entry<StaKeyBean, StaDataBean> dataFromRequest : usersFromRequest.entrySet()) {
					StaKeyBean keyFromRequest = dataFromRequest.getKey();
					StaDataBean valueFromRequest = dataFromRequest.getValue();
					MobilityDomainBean mobilityDomain = keyFromRequest.getMobilityDomain();
					reqUsersByMobility.computeIfAbsent(mobilityDomain, k -> new HashMap<>()).put(keyFromRequest, valueFromRequest);
				}

				// для каждого заданного в запросе домена узнать данные из запроса и кеша по этому домену
				for (MobilityDomainBean domain : mobilityDomains) {
					Map<StaKeyBean, StaDataBean> cacheUsersByMobility = allByMobDomains.get(domain);
					// This domain has nothing cached, so all its request users are added. Request
					// users whose domain is not in the requested set are never scheduled.
					if (cacheUsersByMobility == null) {
						Map<StaKeyBean, StaDataBean> requestUsersOfMobility = reqUsersByMobility.get(domain);
						if (requestUsersOfMobility != null) {
							cacheInfo.putAllToAdd(requestUsersOfMobility);
						}
						continue;
					}
					Map<StaKeyBean, StaDataBean> requestDataByMobility = reqUsersByMobility.get(domain);
					if (requestDataByMobility != null) {
						// проверить всех пользователей этого домена в запросе
						requestDataByMobility.forEach((staKeyBean, requestUser) -> {
							StaDataBean existingUser = cacheUsersByMobility.get(staKeyBean);
							if (existingUser == null) { // в кеше нет такого юзера
								cacheInfo.putToAdd(staKeyBean, requestUser);
							} else {
								// пересчитать время сессии и счетчики
								CommandServiceUtils.recalculateSessionTimeAndCounters(existingUser, requestUser, now);
								// запланировать обновление этого пользователя в кеше
								cacheInfo.putToUpdate(staKeyBean, requestUser);
							}
						});
					}
				}
			}

			// выборка дополнительных пользователей из кеша
			int maxSubscribeResponseUsers = ApplicationContext.getInstance().getMaxSubscribeResponseUsers(); // макс. кол-во пользователей в ответ на SUBSCRIBE

			// вычисляем кол-во пользователей, данные которых должны быть добавлены в ответ из кеша, помимо данных из запроса
			// (то есть, кол-во оставшихся в "окне" ответа SUBSCRIBE слотов для кешированных пользователей)
			int responseUsersLimit = maxSubscribeResponseUsers - usersFromRequestSize;
			// The request already fills or exceeds the response size, so no cached users are
			// added.
			if (responseUsersLimit <= 0) { // дополнительных пользователей в ответе брать не надо
				return Pair.of(notificationsInfo, cacheInfo);
			}

			int usersExpireDays = ApplicationContext.getInstance().getUsersExpireDays();
			long daysInMillis = TimeUnit.DAYS.toMillis(usersExpireDays);
			// Users whose last update is at or before this point count as expired; with 30 days,
			// anyone not updated within the last 30 days is skipped.
			long expirePoint = now - daysInMillis;

			// производится сортировка юзеров в рамках каждого домена по полю lastUpdateTimeStamp в обратном порядке
			// (в результате - получится список с самыми "свежими" пользователями в начале)
			List<List<Map.Entry<StaKeyBean, StaDataBean>>> preparedDomainUsers = new ArrayList<>();

			for (Map.Entry<MobilityDomainBean, Map<StaKeyBean, StaDataBean>> domUsrs : allByMobDomains.entrySet()) {

				List<Map.Entry<StaKeyBean, StaDataBean>> sortFilterDomainUsers = domUsrs.getValue().entrySet().stream()
						.filter(en -> !en.getValue().isAway() &&
								en.getValue().getLastUpdateTimeStamp() > expirePoint && // фильтрация только тех, кто залогинен, и тех, кто не истек
								!cacheInfo.getToUpdate().containsKey(en.getKey())) // исключение тех, кто уже помещен в обновление (то есть, в ответ попал)
						.sorted(Comparator.<Map.Entry<StaKeyBean, StaDataBean>>comparingLong(e -> e.getValue().getLastUpdateTimeStamp()).reversed())
						.collect(Collectors.toList());
				if (!sortFilterDomainUsers.isEmpty()) {
					preparedDomainUsers.add(sortFilterDomainUsers);
				}
			}

			if (preparedDomainUsers.isEmpty()) { // т.е. "окно ответной выборки" больше 0, но дополнительных пользователей в кеше нет
				return Pair.of(notificationsInfo, cacheInfo);
			}

			Map<StaKeyBean, StaDataBean> usersToSend = new HashMap<>();

			// из каждого домена выделяется по одному пользователю, удаляется из домена, и попадает в ответ SUBSCRIBE.
			// если количество пользователей в домене становится 0, то домен удаляется из общего списка.
			int indexOfDomain = 0;
			// Round-robin over domains, one freshest user per turn: with limit 5 and domains of 3
			// and 1 users, the picks are A1, B1, A2, A3, and then the loop stops because every
			// list is empty.
			while (responseUsersLimit > 0) {
				List<Map.Entry<StaKeyBean, StaDataBean>> domainUsers = preparedDomainUsers.get(indexOfDomain);
				Map.Entry<StaKeyBean, StaDataBean> userData = domainUsers.remove(0);
				StaKeyBean key = userData.getKey();
				StaDataBean staData = userData.getValue();
				// The same bean is passed as both old and new data, so counters and session time
				// are recalculated from the cached user alone.
				CommandServiceUtils.recalculateSessionTimeAndCounters(staData, staData, now);
				usersToSend.put(key, staData); // юзер извлекается
				responseUsersLimit--;
				if (!domainUsers.isEmpty()) { // список пользователей в домене не пуст - можно брать следующего
					// переходим к следующему домену
					indexOfDomain = (indexOfDomain + 1) % preparedDomainUsers.size();
				} else { // список пользователей в домене удалось полностью опустошить
					preparedDomainUsers.remove(indexOfDomain); // удаляем домен из списка
					if (preparedDomainUsers.isEmpty()) { // если доменов больше не осталось (все исчерпаны)
						break;
					} else {
						// After removing the domain at indexOfDomain, the next domain has shifted
						// into that index, so the index is only wrapped: removing index 2 of 3
						// leaves size 2, and 2 % 2 gives 0.
						indexOfDomain = indexOfDomain % preparedDomainUsers.size();
					}
				}
			}
			// здесь пачка пользователей (usersToSend) будет разослана в ответ в NotificationsInfo toSendSubscribe
			cache.putAllAsync(usersToSend); // вот тут планируем обновление кеша
			notificationsInfo.putAllToSendSubscribe(usersToSend);
			return Pair.of(notificationsInfo, cacheInfo);

		} catch (Exception ex) {
			// Any failure, including one from the cache, is rethrown unchecked with this cause, so
			// the subscribe aborts after the session has already been marked subscribed.
			throw new RuntimeException("Failed to select from domains cache", ex);
		}
	}
}
