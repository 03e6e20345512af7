/*
 * Creates quota records in the pcrf database for each service in a user's request. execute
 * resolves the user's tariff domain through ServiceStorage and looks up each listed profile under
 * that domain. The inherited initService computes each profile's quota fields, the user name and
 * domain are added to the result, and setServiceInDatabase upserts one row per service. The
 * message gets an empty JSON reply once every upsert has finished, and any failure fails the
 * message instead.
 */
package org.cyberix.softwlc.pcrf.vertx.service.servicerequestverticle;

import com.hazelcast.map.IMap;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.impl.NoStackTraceThrowable;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.sql.UpdateResult;
import io.vertx.reactivex.core.Vertx;
import io.vertx.reactivex.core.eventbus.Message;
import io.vertx.reactivex.ext.jdbc.JDBCClient;

import java.time.LocalDateTime;

import org.apache.logging.log4j.LogManager;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.common.service.ServiceProfileObj;
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey;
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue;
import org.cyberix.softwlc.pcrf.pools.radius.ServiceStorage;

public class InitAllSerPerStrg extends InitStrategy {

    /**
     * On a duplicate unique key, only the three quota columns are overwritten with the new values
     * and the other columns keep their stored values. quota_cron is bound as a string and
     * converted by TIMESTAMP().
     */
    public static final String INSERT_SERVICE_DUPLICATE_UPDATE =
            "INSERT INTO services(user_name,user_domain,service_name,service_domain,quota_time,quota_volume,quota_cron)\n"
                    + "VALUES(?,?,?,?,?,?,TIMESTAMP(?))\n"
                    + "ON DUPLICATE KEY UPDATE quota_time=VALUES(quota_time),\n"
                    + "quota_volume=VALUES(quota_volume),quota_cron=TIMESTAMP(VALUES(quota_cron))\n";

    public InitAllSerPerStrg(Vertx vertx, JDBCClient radius, JDBCClient pcrf,
                             IMap<SessionKey, UserSessionValue> userMap,
                             DeliveryOptions coaDeliveryOptions) {
        super(vertx, radius, pcrf, userMap, coaDeliveryOptions);
        // Replaces the inherited logger so that log lines name this class.
        this.logger = LogManager.getLogger(InitAllSerPerStrg.class);
    }

    @Override
    void execute(Message<JsonObject> message) {
        var json = message.body();
        var userName = json.getString(JsonMsgLabel.user_name.name());

        var userDomain = json.getString(JsonMsgLabel.user_domain.name());
        var serviceList = json.getJsonArray(JsonMsgLabel.service_list.name());

        // A null or empty service_list is rejected before any database work.
        if (serviceList == null || serviceList.isEmpty()){
            logger.error("Service name not found at request {}", json);
            message.fail(PcrfErrorCode.incompletePacket.getCode(), "Incomplete packet");
            return;
        }

        ServiceStorage.getInstance()
                .rxGetServiceDomain(userName, userDomain, null, radiusMysqlClient, logger)
                .flatMapObservable(tariffDomain -> {
                    // Fails the message and emits nothing, so the success callback below never
                    // runs and no second reply is sent.
                    if (tariffDomain.isEmpty()) {
                        var error = PcrfErrorCode.cantGetUserTariffDomain.getMsg(null, userName, userDomain);
                        logger.error("Error while process service request: {}", error);
                        message.fail(
                                PcrfErrorCode.mysqlStorageError.getCode(),
                                "Error while get serviceDomain"
                        );
                        return Observable.empty();
                    }

                   // List entries equal to the string "again" are skipped; any other entry is cast
                   // to String, so a non-string entry would throw ClassCastException.
                   return Observable.fromIterable(serviceList)
                           .filter(it -> !it.equals("again"))
                           .flatMapSingle(serviceName -> {
                                var serviceKey = String.join(":", (String) serviceName, tariffDomain);
                                var serviceProfile = ServiceStorage.getInstance().getService((String) serviceName, tariffDomain);
                                // The error ends the whole batch, and other upserts in flight are
                                // disposed; rows that were already written stay in the database.
                                if (serviceProfile == null) {
                                    logger.error("Can't load service {} from database for request {}", serviceKey, json);
                                    message.fail(
                                            PcrfErrorCode.mysqlStorageError.getCode(),
                                            "Error while get serviceProfile"
                                    );
                                    return Single.error(new NoStackTraceThrowable("Error while get serviceProfile"));
                                }

                                // The user fields are added to the initService result because
                                // setServiceInDatabase reads them back from that JSON.
                                return initService(serviceProfile, userDomain)
                                        .map(service -> {
                                            service.put(JsonMsgLabel.user_domain.name(), userDomain);
                                            service.put(JsonMsgLabel.user_name.name(), userName);
                                            return service;
                                        })
                                        .flatMap(service -> setServiceInDatabase(service, (String) serviceName, tariffDomain));
                            }).toList().toObservable();
        }).subscribe(s -> {
            logger.debug("All cool, init all services in db");
            message.reply(new JsonObject());
        }, e -> {
            logger.error("Can't init all services in first time", e);
            message.fail(
                    PcrfErrorCode.errorWhileRequestService.getCode(),
                    "Error while init all services"
            );
        });
    }

    /**
     * Builds the parameters in the INSERT's column order: user name, user domain, service name,
     * service domain, quota_time, quota_volume and quota_cron. A null quota_cron stays null, and a
     * missing quota_time or quota_volume is bound as null.
     */
    private Single<UpdateResult> setServiceInDatabase(JsonObject service, String serviceName, String serviceDomain) {
        var userDomain = service.getString(JsonMsgLabel.user_domain.name());
        var userName = service.getString(JsonMsgLabel.user_name.name());

        var quotaCron = service.getString(JsonMsgLabel.quota_cron.name());
        String quotaCronValue = quotaCron;
        if (quotaCron != null) {
            // quota_cron must be an ISO-8601 local date-time; it is parsed and written back in ISO
            // form for TIMESTAMP(). An unparsable value throws inside flatMap and fails the whole
            // batch.
            quotaCronValue = LocalDateTime.parse(quotaCron).toString();
        }

        Long quotaTime = service.getLong(JsonMsgLabel.quota_time.name());
        Long quotaVolume = service.getLong(JsonMsgLabel.quota_volume.name());

        JsonArray sqlParams = new JsonArray()
                .add(userName)
                .add(userDomain)
                .add(serviceName)
                .add(serviceDomain)
                .add(quotaTime)
                .add(quotaVolume)
                .add(quotaCronValue);

        return pcrfMysqlClient
                .rxUpdateWithParams(INSERT_SERVICE_DUPLICATE_UPDATE, sqlParams);
    }
}
