/*
 * Re-initialises every service a subscriber has, then calls sendBrasCoa for the affected sessions.
 * execute takes the subscriber's user name and domain, or finds them through a session key, and
 * loads the service list with getServiceList. reinitAllServiceHandler rebuilds each service
 * profile against the subscriber's tariff domain and writes the list through
 * reinitServiceListInDatabase. It reports the outcome through a Promise that execute waits on.
 * Both methods read the shared Hazelcast userMap, and each failing stage replies to the message
 * with its own error code.
 */
package org.cyberix.softwlc.pcrf.vertx.service.servicerequestverticle;

import com.hazelcast.map.IMap;
import com.hazelcast.query.impl.predicates.SqlPredicate;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.vertx.core.AsyncResult;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.reactivex.core.Promise;
import io.vertx.reactivex.core.Vertx;
import io.vertx.reactivex.core.eventbus.Message;
import io.vertx.reactivex.ext.jdbc.JDBCClient;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.common.service.ServiceProfileObj;
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey;
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue;
import org.cyberix.softwlc.pcrf.pools.radius.ServiceStorage;
import org.cyberix.softwlc.pcrf.vertx.service.util.ServiceUtils;

public class ReinitAllSerPersStrg extends InitStrategy {

    /**
     * Replaces the inherited logger so that log lines carry this class's name.
     */
    public ReinitAllSerPersStrg(Vertx vertx, JDBCClient radiusMysqlClient, JDBCClient pcrfMysqlClient, IMap<SessionKey, UserSessionValue> userMap, DeliveryOptions coaDeliveryOptions) {
        super(vertx, radiusMysqlClient, pcrfMysqlClient, userMap, coaDeliveryOptions);
        logger = LogManager.getLogger(ReinitAllSerPersStrg.class);
    }

    @Override
    void execute(Message<JsonObject> message) {
        JsonObject request = message.body();
        String userName = request.getString(JsonMsgLabel.user_name.name());
        String userDomain = request.getString(JsonMsgLabel.user_domain.name());
        String session = request.getString(JsonMsgLabel.session.name());
        String nasIp = request.getString(JsonMsgLabel.nas_ip.name());
        // vrf defaults to "1", so the later vrf != null test always passes and the session branch
        // depends only on session and nas_ip.
        String vrf = request.getString(JsonMsgLabel.vrf.name(), "1");
        // User name and domain take precedence: if they are present, any session fields in the
        // same request are ignored.
        if (userName != null && userDomain != null) {
            getServiceList(userName, userDomain, rs -> {
                if (rs.succeeded()) {
                    Promise<List<Integer>> promise = Promise.promise();
                    reinitAllServiceHandler(userName, userDomain, rs, promise);
                    promise.future().onComplete(result -> {
                        if (result.succeeded()) {
                            // A successful but null result is reported as an internal server error
                            // rather than a storage error.
                            if(result.result() != null) {
                                // All sessions matching the user's predicate are looked up here
                                // after the write, and every one of them is passed to sendBrasCoa.
                                String sql = ServiceUtils.Companion.getSqlPredicateF(userName, userDomain);
                                SqlPredicate predicate = new SqlPredicate(sql);
                                Set<SessionKey> keys = userMap.keySet(predicate);
                                sendBrasCoa(keys, message);
                            } else {
                                PcrfJsonTools.replyRxFail(PcrfErrorCode.internalServerError, message, null, logger, "reinit all services");
                            }
                        } else {
                            // Every failure of the promise lands here, including the missing
                            // tariff domain and an empty service list, so all of them are reported
                            // as a storage error.
                            PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, result.cause(), logger, "cyberix_pcrf.services", result.cause().getMessage());
                        }
                    });
                } else {
                    PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileLoadUserProfile, message, rs.cause(), logger, userName, userDomain, rs.cause().getMessage());
                }
            });
        } else if (session != null && nasIp != null && vrf != null) {
            // On this path the services are reinitialised for the whole user, but sendBrasCoa
            // receives only this one session.
            SessionKey key = new SessionKey(nasIp, vrf, session);
            UserSessionValue value = userMap.get(key);
            // A session with no stored value, or a value lacking a name or domain, is answered
            // with userSessionNotFound.
            if (value != null && value.getName() != null && value.getDomain() != null) {
                getServiceList(value.getName(), value.getDomain(), rs -> {
                    if (rs.succeeded()) {
                        Promise<List<Integer>> promise = Promise.promise();
                        reinitAllServiceHandler(value.getName(), value.getDomain(), rs, promise);
                        promise.future().onComplete(result -> {
                            if (result.succeeded()) {
                                if(result.result() != null) {
                                    sendBrasCoa(Collections.singleton(key), message);
                                } else {
                                    PcrfJsonTools.replyRxFail(PcrfErrorCode.internalServerError, message, null, logger, "reinit all services");
                                }
                            } else {
                                PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, result.cause(), logger, "cyberix_pcrf.services", result.cause().getMessage());
                            }
                        });
                    } else {
                        PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileLoadUserProfile, message, rs.cause(), logger, value.getName(), value.getDomain(), rs.cause().getMessage());
                    }
                });
            } else {
                JsonObject reply = new JsonObject();
                PcrfJsonTools.appendStatus(reply, PcrfErrorCode.userSessionNotFound, session, vrf, nasIp);
                logger.error(reply.encodePrettily());
                message.fail(PcrfErrorCode.userSessionNotFound.getCode(), reply.encode());
            }
        } else {
            // Neither identification set is complete, so the failure status lists both accepted
            // field combinations.
            JsonObject reply = new JsonObject();
            PcrfJsonTools.appendStatus(reply, PcrfErrorCode.incompletePacket, "user_name, user_domain; session, nas_ip, vrf");
            logger.error(reply.encodePrettily());
            message.fail(PcrfErrorCode.incompletePacket.getCode(), reply.encode());
        }
    }

    private Disposable reinitAllServiceHandler(String userName, String userDomain, AsyncResult<JsonArray> rs, Promise<List<Integer>> resultPromise) {
        String sql = ServiceUtils.Companion.getSqlPredicateF(userName, userDomain);
        SqlPredicate predicate = new SqlPredicate(sql);
        Set<SessionKey> keys = userMap.keySet(predicate);
        logger.debug("Search sessions by {} for all services: {}", sql, keys);
        // Only the first matching session's value is handed to the tariff-domain lookup, and null
        // is passed when the user has no session.
        UserSessionValue usv = keys != null && !keys.isEmpty() ? userMap.get(keys.iterator().next()) : null;
        return ServiceStorage.getInstance().rxGetServiceDomain(userName, userDomain, usv, radiusMysqlClient, logger).subscribe(tariffDomain -> {
            // An empty string from the lookup means no tariff domain was found, and the pipeline
            // stops before touching the service list.
            if ("".equals(tariffDomain)) {
                resultPromise.fail("Tariff domain not found");
                return;
            }
            // Each array entry is cast to String and used as a service name. An unknown name
            // yields an empty JsonObject, which the filter below drops. For example, the list [a,
            // b] with only a known gives a one-element list.
            Observable.fromIterable(rs.result()).map(serviceName -> {
                ServiceProfileObj serviceProfile = ServiceStorage.getInstance().getService((String) serviceName, tariffDomain);
                if (serviceProfile != null) {
                    // The initialised service JSON is tagged with its service name and the tariff
                    // domain it was resolved in.
                    return initService(serviceProfile, userDomain).map(it -> {
                        it.put(JsonMsgLabel.service_name.name(), serviceName);
                        it.put(JsonMsgLabel.service_domain.name(), tariffDomain);
                        return it;
                    });
                }
                return Single.just(new JsonObject());
            }).flatMap(Single::toObservable)
                    .filter(it -> !it.isEmpty())
                    .toList()
                    .map(this::requireNonEmpty)
                    .flatMap(serviceList -> reinitServiceListInDatabase(userName, userDomain, serviceList))
                    .subscribe(resultPromise::complete, throwable -> {
                        // Failures from any service initialisation, the emptiness check or the
                        // database write fail the promise.
                        resultPromise.fail(throwable);
                        logger.error("Failed to reinit all services", throwable);
                    });
        }, throwable -> {
            // Failures of the tariff-domain lookup itself fail the promise before any service is
            // processed.
            resultPromise.fail(throwable);
            logger.error("Failed to reinit all services", throwable);
        });
    }

    /**
     * Throwing on an empty list turns "no service resolved" into a failed promise instead of
     * writing an empty list. For example, if none of three service names has a profile, the
     * IllegalArgumentException reaches execute, which replies mysqlStorageError.
     */
    private <T extends List> T requireNonEmpty(T obj) {
        if (obj.isEmpty()) {
            throw new IllegalArgumentException("List is empty");
        }
        return obj;
    }
}
