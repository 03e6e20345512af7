/*
 * Answers RADIUS service-authorization requests from the event bus and also sends JSON admin
 * commands on to strategy objects. processMessage turns the RadiusRequest into JSON and reads the
 * user's session from the Hazelcast sessions map. It then resolves the tariff domain, loads the
 * service profile from ServiceStorage and reads the user's stored quotas from the services table.
 * If no quotas are stored, it builds them with initService and saves them with
 * setServiceInDatabase before replying. createServicePacket turns quotas and profile attributes
 * into Cisco AV-pair attributes on an Access-Accept. start must assign the database clients, the
 * map and the delivery options before initStrategies, because each strategy receives them when it
 * is built.
 */
package org.cyberix.softwlc.pcrf.vertx.service.servicerequestverticle;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import io.reactivex.Maybe;
import io.reactivex.Single;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.sql.UpdateResult;
import io.vertx.reactivex.core.RxHelper;
import io.vertx.reactivex.core.eventbus.Message;
import io.vertx.reactivex.ext.jdbc.JDBCClient;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair;
import net.jradius.packet.AccessAccept;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusRequest;
import net.jradius.packet.RadiusResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.cisco.CiscoAvPairPrefix;
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.common.service.ServiceProfileObj;
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2;
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey;
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue;
import org.cyberix.softwlc.pcrf.pools.radius.ServiceStorage;
import org.cyberix.softwlc.pcrf.vertx.radius.VertxRadiusC;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.RadiusVerticleVersion2;
import org.jetbrains.annotations.NotNull;

/**
 * Содержит сервис запрос всех настроек абоннента из БД в момент сессии
 * и возвращает ответ на базе полученных настроек
 * Входные данные: уникальная сессия, параметр для служб
 * Выходные данные: пакет ответа
 */

public class ServiceRequestVerticle extends RadiusVerticleVersion2 {

    /**
     * Returns at most one row, and processMessage reads its columns by position (0 time, 1 volume,
     * 2 cron), so the column order here must stay in step with that code.
     */
    public static final String SELECT_SINGLE_SERVICE = """
                SELECT quota_time, quota_volume, quota_cron FROM services
                WHERE user_name=? AND user_domain=? AND service_name=? AND service_domain=?
            """;
    private Logger logger;
    private JDBCClient pcrfMysqlClient;
    private JDBCClient radiusMysqlClient;
    /**
     * Distributed session map keyed by NAS IP, VRF and session id; this class only reads it, and
     * the same instance is handed to every strategy.
     */
    private IMap<SessionKey, UserSessionValue> userMap;
    /**
     * Built from config in start and used here only to construct the strategies.
     */
    private DeliveryOptions coaDeliveryOptions;
    /**
     * The default is replaced in start by the auth.mac.welcome.service config value; a request for
     * this exact service name skips the session, domain and quota lookups.
     */
    private String authMacWelcomeService = "WELCOME";
    /**
     * Maps a command name to its handler; it is filled once in initStrategies and only read
     * afterwards by processJsonMessage.
     */
    private Map<String, InitStrategy> jsonStrategies;

    @Override
    public void start(@NotNull Promise<Void> startPromise) {
        logger = LogManager.getLogger(ServiceRequestVerticle.class);
        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT),
                "sql.pcrf");
        radiusMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT),
                "radius");
        coaDeliveryOptions = PcrfConst.coaDeliveryOptions(config());
        // Uses the first Hazelcast instance already running in this JVM; if none exists, next()
        // throws NoSuchElementException and start fails.
        HazelcastInstance hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next();
        userMap = hazelcast.getMap(PcrfDatabase.sessions.name());
        authMacWelcomeService = config().getString("auth.mac.welcome.service", "WELCOME");
        // Must run after the clients, userMap and coaDeliveryOptions are assigned, since the
        // strategies capture those values in their constructors.
        initStrategies();
        // Each consumer registration completes its own promise, and start completes only when both
        // registrations have succeeded; if either fails, startPromise fails with that cause.
        Promise<Void> promiseConsumer = Promise.promise();
        vertx.eventBus().consumer("service.request.verticle", this::processMessage)
                .completionHandler(e -> {
                    if (e.succeeded()) {
                        promiseConsumer.complete();
                    } else {
                        logger.error("Error while open consumer %s".formatted("service.request.verticle"),
                                e.cause());
                        promiseConsumer.fail(e.cause());
                    }
                });

        Promise<Void> promiseJsonConsumer = Promise.promise();
        vertx.eventBus().consumer("service.request.verticle.json", this::processJsonMessage)
                .completionHandler(e -> {
                    if (e.succeeded()) {
                        promiseJsonConsumer.complete();
                    } else {
                        logger.error("Error while open consumer %s".formatted("service.request.verticle.json"),
                                e.cause());
                        promiseJsonConsumer.fail(e.cause());
                    }
                });
        CompositeFuture cf = Future.all(promiseConsumer.future(), promiseJsonConsumer.future());
        cf.onComplete(event -> {
            if (event.succeeded()) {
                // Logs the start at error level; the version comes from the package manifest and
                // is null when the class is not loaded from a jar that carries one.
                logger.error("Started. Version: %s".formatted(getClass().getPackage().getImplementationVersion()));
                startPromise.complete();
            } else {
                startPromise.fail(event.cause());
            }
        });
    }

    /**
     * Registers three commands, keyed by PcrfCommand names; any other command name later reaches
     * unexpectedCommand.
     */
    private void initStrategies() {
        jsonStrategies = new ConcurrentHashMap<>();

        ReinitAllSerPersExcCronStrg reinitAllSerPersExcCronStrg = new ReinitAllSerPersExcCronStrg(vertx, radiusMysqlClient,
                pcrfMysqlClient, userMap, coaDeliveryOptions);
        jsonStrategies.put(PcrfCommand.reinitAllServicePersonalExceptCron.name(), reinitAllSerPersExcCronStrg);

        InitAllSerPerStrg initAllSerPerStrg = new InitAllSerPerStrg(vertx, radiusMysqlClient, pcrfMysqlClient,
                userMap, coaDeliveryOptions);
        jsonStrategies.put(PcrfCommand.initAllServicesPersonal.name(), initAllSerPerStrg);

        ReinitAllSerPersStrg reinitAllSerPersStrg = new ReinitAllSerPersStrg(vertx, radiusMysqlClient,
                pcrfMysqlClient, userMap, coaDeliveryOptions);
        jsonStrategies.put(PcrfCommand.reinitAllServicesPersonal.name(), reinitAllSerPersStrg);

    }

    /**
     * Since vrf falls back to "1" in processMessage, in practice this fails only when the NAS IP
     * or the session id is missing from the request.
     */
    private boolean checkKey(String nasIp, String vrf, String session) {
        return nasIp != null && vrf != null && session != null;
    }

    /**
     * Every path ends in exactly one reply: an Access-Accept, a raw reject, or a failure reply
     * built by PcrfJsonTools.replyRxFail.
     */
    private void processMessage(Message<RadiusRequest> message) {
        RadiusRequest request = message.body();
        JsonObject json = PcrfJsonTools.parsePacketToJson(request, logger);
        logger.debug("JSON service request %s".formatted(json));
        String userName = json.getString(JsonMsgLabel.user_name.name());
        String userDomain = json.getString(JsonMsgLabel.user_domain.name());
        String serviceName = json.getString(JsonMsgLabel.service_name.name());

        // A request without a service name cannot be matched to a profile, so it is rejected
        // before any cache or database work.
        if (serviceName == null || serviceName.isEmpty()) {
            logger.error("Service name not found at request %s".formatted(json));
            message.reply(createRawRejectPacket(request), VertxRadiusC.RADIUS_DELIV);
            return;
        }
        // Example: with the default config, a request for "WELCOME" takes the profile by name
        // alone and gets a packet carrying only the profile attributes, because storedService is
        // passed as null.
        boolean welcome = authMacWelcomeService.equals(serviceName);
        if (welcome) { // для МАК аутентификации, где WELCOME домен не указан
            ServiceProfileObj serviceProfile = ServiceStorage.getInstance().getService(serviceName);
            if (serviceProfile == null) {
                logger.error("Can't load service %s from database for request %s".formatted(serviceName, json));
                message.reply(createRawRejectPacket(request), VertxRadiusC.RADIUS_DELIV);
                return;
            }
            RadiusResponse response = createServicePacket(null, serviceProfile, request);
            message.reply(response, VertxRadiusC.RADIUS_DELIV);
            return;
        }
        String session = json.getString(JsonMsgLabel.session.name());
        String nasIp = json.getString(JsonMsgLabel.nas_ip.name());
        // A missing VRF defaults to "1", so the session key is built as (nasIp, "1", session).
        String vrf = json.getString(JsonMsgLabel.vrf.name(), "1");


        //запрос значения сессии из куче
        Promise<UserSessionValue> getSessionPromise = Promise.promise();

        // When a key part is missing, the promise completes with null, so getServiceDomain is
        // called with no session value instead of failing.
        if (checkKey(nasIp, vrf, session)) {
            // A missing map entry arrives as a null response with no error, so it also completes
            // the promise successfully with null.
            userMap.getAsync(new SessionKey(nasIp, vrf, session)).whenCompleteAsync((response, t) -> {
                if (t == null) {
                    getSessionPromise.complete(response);

                } else {
                    getSessionPromise.fail(t);
                }
            });

        } else {
            getSessionPromise.complete();
        }

        //если запрос на получения сессии падает из кучи, то ошибка
        getSessionPromise.future().onComplete(sessionGetResult -> {
            // Only a failed cache read ends here; an absent session does not.
            if (sessionGetResult.failed()) {
                PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileProcessAuth, message, sessionGetResult.cause(),
                        logger, "get service domain failed");
            } else {
                // если запрос прошел успешно, получаем сессию
                UserSessionValue usv = sessionGetResult.result();
                //если запрос настроек абонента падает из базы то ошибка

                ServiceStorage.getInstance().getServiceDomain(userName, userDomain, usv, radiusMysqlClient, logger, dr -> {
                    if (dr.failed()) {
                        PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileProcessAuth, message, dr.cause(),
                                logger, "get service domain failed");
                        return;
                    }
                    // A missing tariff domain is answered with a RADIUS reject rather than a
                    // failure reply, so the NAS still receives a normal response packet.
                    if (dr.result() == null) {
                        String error = PcrfErrorCode.cantGetUserTariffDomain.getMsg(null, userName, userDomain);
                        logger.error("Error while process service request: %s".formatted(error), dr.cause());
                        message.reply(createRawRejectPacket(request), VertxRadiusC.RADIUS_DELIV);
                        return;
                    }
                    String tariffDomain = dr.result();
                    // Used only in the log message, e.g. service "PREMIUM" in domain "corp" gives
                    // "PREMIUM:corp".
                    String serviceKey = String.join(":", serviceName, tariffDomain);
                    ServiceProfileObj serviceProfile = ServiceStorage.getInstance().getService(serviceName,
                            tariffDomain);
                    if (serviceProfile == null) {
                        logger.error("Can't load service %s from database for request %s".formatted(serviceKey, json));
                        message.reply(createRawRejectPacket(request), VertxRadiusC.RADIUS_DELIV);
                        return;
                    }

                    //запрос данных по службе
                    JsonArray sqlParams = new JsonArray();
                    sqlParams.add(userName).add(userDomain).add(serviceName).add(tariffDomain);
                    // switchIfEmpty turns "no row" into an empty array, so the success handler
                    // below runs and takes the initialization branch; without it an empty Maybe
                    // would complete without calling either handler and no reply would be sent.
                    pcrfMysqlClient.rxQuerySingleWithParams(SELECT_SINGLE_SERVICE, sqlParams).switchIfEmpty(Maybe.just(new JsonArray()))
                            .subscribeOn(RxHelper.blockingScheduler(vertx)).observeOn(RxHelper.blockingScheduler(vertx))
                            //если запрос данных по service проходит успешно
                            .subscribe(serviceData -> {
                                // A stored row means quotas were already fixed for this user and
                                // service, so they are returned unchanged and nothing is written.
                                if (serviceData != null && !serviceData.isEmpty()) { // лимиты уже установлены
                                    // getLong returns null for a NULL column, and
                                    // createServicePacket then leaves that attribute out.
                                    Long quotaTime = serviceData.getLong(0);
                                    Long quotaVolume = serviceData.getLong(1);
                                    String quotaCron = serviceData.getString(2);
                                    JsonObject service = new JsonObject();

                                    service.put(JsonMsgLabel.quota_time.name(), quotaTime);
                                    service.put(JsonMsgLabel.quota_volume.name(), quotaVolume);
                                    service.put(JsonMsgLabel.quota_cron.name(), quotaCron);

                                    RadiusResponse response = createServicePacket(service, serviceProfile,
                                            request);
                                    message.reply(response, VertxRadiusC.RADIUS_DELIV);
                                } else { // инициализируем лимит
                                    // New quotas come from the profile; user name and domain are
                                    // added to the same object because setServiceInDatabase reads
                                    // them from it. The packet is built first, but it is sent only
                                    // after the insert succeeds, and an insert error leads to a
                                    // reject.
                                    initService(serviceProfile, userDomain).subscribeOn(RxHelper.blockingScheduler(vertx))
                                            .observeOn(RxHelper.blockingScheduler(vertx))
                                            .flatMap(it -> {
                                                it.put(JsonMsgLabel.user_name.name(), userName);
                                                it.put(JsonMsgLabel.user_domain.name(), userDomain);
                                                RadiusResponse response = createServicePacket(it, serviceProfile, request);
                                                // The UpdateResult is discarded; the insert only has
                                                // to succeed before the already built response is
                                                // passed on.
                                                return setServiceInDatabase(it, serviceName, tariffDomain).map(f -> response);
                                            }).subscribe(response -> message.reply(response, VertxRadiusC.RADIUS_DELIV),
                                                    e -> {
                                                        logger.error("Init of service failed profile=%s".formatted(serviceProfile.toJson()), e);
                                                        message.reply(createRawRejectPacket(request), VertxRadiusC.RADIUS_DELIV);
                                                    });
                                }

                                // если запрос данных по службе падает из базы
                            }, e -> {
                                // This handler reads e.getCause() when the error wraps a cause,
                                // and the error itself otherwise.
                                Throwable cause = e.getCause() != null ? e.getCause() : e;
                                logger.error("Error while search service entry by query %s: %s"
                                        .formatted(sqlParams, cause.getMessage()),
                                        cause);
                                // The table name and message are passed as extra details for the
                                // mysqlStorageError status.
                                PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, cause,
                                        logger, "cyberix_pcrf.services", cause.getMessage());
                            });

                });
            }
        });
    }

    /**
     * Upserts one row, taking user name, domain, quotas and cron from the JSON built by
     * initService and the service key from the arguments; it returns the update Single without
     * subscribing to it.
     */
    private Single<UpdateResult> setServiceInDatabase(JsonObject service, String serviceName, String serviceDomain) {
        String userDomain = service.getString(JsonMsgLabel.user_domain.name());
        String userName = service.getString(JsonMsgLabel.user_name.name());
        String quotaCron = service.getString(JsonMsgLabel.quota_cron.name());
        String quotaCronValue = quotaCron;
        // quota_cron must be an ISO local date-time, otherwise parse throws, and inside the
        // caller's flatMap that becomes an error and a reject. Truncating drops fractional
        // seconds, e.g. 03:00:15.250 is written as 03:00:15.
        if (quotaCron != null) {
            quotaCronValue = LocalDateTime.parse(quotaCron).truncatedTo(ChronoUnit.SECONDS).toString();
        }
        Long quotaTime = service.getLong(JsonMsgLabel.quota_time.name());
        Long quotaVolume = service.getLong(JsonMsgLabel.quota_volume.name());

        JsonArray sqlParams = new JsonArray().add(userName).add(userDomain)
                .add(serviceName).add(serviceDomain)
                .add(quotaTime).add(quotaVolume)
                .add(quotaCronValue);

        // ON DUPLICATE KEY replaces the quotas when the user already has a row for this service,
        // for example one inserted by a parallel request after the select found none.
        return pcrfMysqlClient.rxUpdateWithParams(
                """
                        INSERT INTO services(user_name,user_domain,service_name,service_domain,quota_time,quota_volume,quota_cron)
                        VALUES(?,?,?,?,?,?,TIMESTAMP(?))
                        ON DUPLICATE KEY UPDATE quota_time=VALUES(quota_time),
                        quota_volume=VALUES(quota_volume),quota_cron=TIMESTAMP(VALUES(quota_cron))
                        """, sqlParams);
    }

    /**
     * When the profile has a cron reset rule, asks the time.veticle consumer for the next reset
     * time for the user's domain with a getNextTime command, and adds the returned quota_cron to
     * the profile quotas; otherwise it returns the quotas alone.
     */
    private Single<JsonObject> initService(ServiceProfileObj serviceProfile, String userDomain) {
        if (serviceProfile == null) {
            return null;
        }
        if (serviceProfile.getQuotaCronReset() != null) {
            return vertx.eventBus()
                    .rxRequest("time.veticle",
                            new JsonObject()
                                    .put(JsonMsgLabel.command.name(), PcrfCommand.getNextTime.name())
                                    .put(JsonMsgLabel.quota_cron.name(), serviceProfile.getQuotaCronReset())
                                    .put(JsonMsgLabel.user_domain.name(), userDomain)
                    ).map(obj -> {
                        // The reply body is expected to be a JsonObject; if it has no quota_cron,
                        // the value is null and the cron attribute and column are left out.
                        String time = ((JsonObject) obj.body()).getString(JsonMsgLabel.quota_cron.name());
                        JsonObject service = initQuotaWithoutCron(serviceProfile);
                        service.put(JsonMsgLabel.quota_cron.name(), time);
                        return service;
                    });
        } else {
            return Single.just(initQuotaWithoutCron(serviceProfile));
        }
    }

    private JsonObject initQuotaWithoutCron(ServiceProfileObj serviceProfile) {
        JsonObject service = new JsonObject().put(JsonMsgLabel.service_domain.name(), serviceProfile.getDomain());
        // Zero or negative limits mean "no limit", so the key is left out. Example: quotaTime 3600
        // and quotaVolume 0 give only quota_time=3600.
        if (serviceProfile.getQuotaTime() > 0) {
            service.put(JsonMsgLabel.quota_time.name(), serviceProfile.getQuotaTime());
        }
        if (serviceProfile.getQuotaVolume() > 0) {
            service.put(JsonMsgLabel.quota_volume.name(), serviceProfile.getQuotaVolume());
        }
        return service;
    }

    /**
     * Builds an Access-Accept from stored or newly computed quotas (storedService) plus the
     * profile's own RADIUS attributes; a null storedService means profile attributes only.
     */
    private RadiusResponse createServicePacket(JsonObject storedService, ServiceProfileObj profile,
                                               RadiusPacket pack) {
        // Reuses the request identifier so the NAS can match this reply to its request.
        RadiusResponse response = new AccessAccept(pack.getIdentifier(), null);
        if (storedService != null) {
            //если задан лимит по времени
            Long quotaTime = storedService.getLong(JsonMsgLabel.quota_time.name());
            if (quotaTime != null) {
                Attr_CiscoAVPair quotaTimeAttr = new Attr_CiscoAVPair();
                quotaTimeAttr.setAttributeOp(8);
                quotaTimeAttr.setValue(CiscoAvPairPrefix.quotaTime.getMsg(quotaTime));
                response.addAttribute(quotaTimeAttr);
            }
            //если задан лимит по трафику
            Long quotaVolume = storedService.getLong(JsonMsgLabel.quota_volume.name());
            if (quotaVolume != null) {
                Attr_CiscoAVPair quotaVolumeAttr = new Attr_CiscoAVPair();
                quotaVolumeAttr.setAttributeOp(8);
                quotaVolumeAttr.setValue(CiscoAvPairPrefix.quotaVolume.getMsg(quotaVolume));
                response.addAttribute(quotaVolumeAttr);
            }
            //если задано время сброса лимита
            String quotaCron = storedService.getString(JsonMsgLabel.quota_cron.name());
            // With a per-user reset time, the profile's own reset-time attribute is filtered out
            // so only one value is sent, and the early return stops the profile attributes from
            // being added a second time below.
            if (quotaCron != null) {
                Attr_CiscoAVPair quotaCronAttr = new Attr_CiscoAVPair();
                quotaCronAttr.setAttributeOp(8);
                quotaCronAttr.setValue(CiscoAvPairPrefix.quotaCronReset.getMsg(quotaCron));
                response.addAttribute(quotaCronAttr);
                profile.getRadAttrs().stream()
                        .filter(e -> !e.getValue().toString().startsWith(CiscoAvPairPrefix.quotaCronReset.getPrefix()))
                        .forEach(response::addAttribute);
                return response;
            }
        }
        // Reached when there is no stored data or no cron value; all profile attributes are then
        // appended after any quota attributes already added.
        if (profile != null && profile.getRadAttrs() != null && !profile.getRadAttrs().isEmpty()) {
            profile.getRadAttrs().forEach(response::addAttribute);
        }
        return response;
    }

    /**
     * Requests without a command, or with one not registered in initStrategies, are failed through
     * unexpectedCommand; a known command is handled entirely by its strategy, which is responsible
     * for replying.
     */
    private void processJsonMessage(Message<JsonObject> message) {
        JsonObject request = message.body();
        String commandStr = request.getString(JsonMsgLabel.command.name());
        if (commandStr == null) {
            unexpectedCommand(message, commandStr);
            return;
        }
        InitStrategy strategy = jsonStrategies.get(commandStr);
        if (strategy != null) {
            strategy.execute(message);
        } else {
            unexpectedCommand(message, commandStr);
        }
    }

    /**
     * Fails the message with the unexpectedCommand code and the encoded status JSON as its text,
     * so the sender receives a ReplyException rather than a normal reply.
     */
    private void unexpectedCommand(Message<JsonObject> message, String commandStr) {
        JsonObject reply = new JsonObject();
        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unexpectedCommand, commandStr,
                "service.request.verticle.json");
        logger.error(reply.encodePrettily());
        message.fail(PcrfErrorCode.unexpectedCommand.getCode(), reply.encode());
    }
}
