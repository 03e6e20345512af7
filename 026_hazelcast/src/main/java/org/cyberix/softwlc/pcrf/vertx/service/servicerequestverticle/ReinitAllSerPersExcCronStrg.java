/*
 * Reinitialises all of a user's services after one service's cron quota reset. It reads the user's
 * service list, resolves the tariff domain, and expands the first listed name into the services of
 * its PCRF script. It then rebuilds each service's quotas, with only the named service getting a
 * new reset time, and upserts them into the PCRF database. After a successful write it sends a
 * reauthorising CoA to each of the user's sessions, or replies success when there are none; any
 * error in the chain replies mysqlStorageError.
 */
package org.cyberix.softwlc.pcrf.vertx.service.servicerequestverticle;

import com.hazelcast.map.IMap;
import com.hazelcast.query.impl.predicates.SqlPredicate;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.vertx.core.AsyncResult;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.impl.NoStackTraceThrowable;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.reactivex.core.Vertx;
import io.vertx.reactivex.core.eventbus.Message;
import io.vertx.reactivex.ext.jdbc.JDBCClient;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.common.service.ServiceProfileObj;
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey;
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue;
import org.cyberix.softwlc.pcrf.pools.radius.ServiceStorage;
import org.cyberix.softwlc.pcrf.vertx.service.util.ServiceUtils;

public class ReinitAllSerPersExcCronStrg extends InitStrategy {

    /**
     * Runs on the RADIUS client; each result row's first column is a service name belonging to the
     * script whose title and domain match.
     */
    private static final String SELECT_PCRF_SCRIPTS = "select service from PCRF_SCRIPTS where title=? and domain=?";

    public ReinitAllSerPersExcCronStrg(Vertx vertx, JDBCClient radIOMysqlClient, JDBCClient pcrfMysqlClient,
                                       IMap<SessionKey, UserSessionValue> userMap, DeliveryOptions coaDeliveryOptions) {
        super(vertx, radIOMysqlClient, pcrfMysqlClient, userMap, coaDeliveryOptions);
        // Must be set here because the inherited helpers log through logger.
        logger = LogManager.getLogger(ReinitAllSerPersExcCronStrg.class);
    }

    @Override
    public void execute(Message<JsonObject> message) {
        JsonObject request = message.body();
        String userName = request.getString(JsonMsgLabel.user_name.name());
        String userDomain = request.getString(JsonMsgLabel.user_domain.name());
        // service_name names the service whose cron fired; it alone gets a fresh quota_cron.
        String cronedServiceName = request.getString(JsonMsgLabel.service_name.name());
        // The reactive chain is built and subscribed from inside the getServiceList callback,
        // which receives the raw AsyncResult.
        getServiceList(userName, userDomain, rs ->
                reinitAllServiceHandlerExceptCron(userName, userDomain, cronedServiceName, rs)
                        .subscribe(s -> {
                            // Sessions are looked up again after the write. When some exist,
                            // sendBrasCoa sends the reply, so no reply is sent from this branch in
                            // that case.
                            String sql = ServiceUtils.Companion.getSqlPredicateF(userName, userDomain);
                            SqlPredicate predicate = new SqlPredicate(sql);
                            Set<SessionKey> keys = userMap.keySet(predicate);
                            if (keys != null && !keys.isEmpty()) {
                                sendBrasCoa(keys, message);
                            } else {
                                PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success);
                            }
                        }, e -> PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, e, logger,
                                "cyberix_pcrf.services", e.getMessage())));
    }

    /**
     * Resolves the tariff domain, reads the script's services, builds quota JSON for each known
     * profile, and finishes with the batch upsert, whose row counts are the emitted value.
     */
    private Single<List<Integer>> reinitAllServiceHandlerExceptCron(String userName,
                                                                   String userDomain,
                                                                   String cronedServiceName,
                                                                   AsyncResult<JsonArray> rs) {
        String sql = ServiceUtils.Companion.getSqlPredicateF(userName, userDomain);
        SqlPredicate predicate = new SqlPredicate(sql);
        Set<SessionKey> keys = userMap.keySet(predicate);
        logger.debug("Search sessions by {} for all services: {}", sql, keys);
        // Only the first matching session's value is passed on, and it is null when the user has
        // no sessions.
        UserSessionValue usv = (keys == null || keys.isEmpty())
                ? null
                : userMap.get(keys.iterator().next());
        return ServiceStorage.getInstance().rxGetServiceDomain(userName, userDomain, usv, radiusMysqlClient, logger)
                .flatMap(tariffDomain -> Single.just(rs.result().getString(0))
                        .flatMap(serviceName -> radiusMysqlClient.rxQueryWithParams(SELECT_PCRF_SCRIPTS,
                                new JsonArray().add(serviceName).add(tariffDomain)))
                        .flatMap(result -> {
                            // Rows whose value is "again" are dropped before the profiles are
                            // looked up.
                            List<String> results = result.getResults().stream()
                                    .map(it -> it.getString(0))
                                    .filter(it -> !it.equals("again"))
                                    .collect(Collectors.toList());
                            // flatMapSingle merges results as they complete, so the list order can
                            // differ from the query order. Names without a known profile yield an
                            // empty object, which the filter below removes.
                            return Observable.fromIterable(results)
                                    .flatMapSingle(serviceName -> {
                                        ServiceProfileObj serviceProfile = ServiceStorage.getInstance()
                                                .getService(serviceName, tariffDomain);
                                        if (serviceProfile != null) {
                                            return initServiceExceptCron(serviceProfile, userDomain, cronedServiceName)
                                                    .map(it -> {
                                                        it.put(JsonMsgLabel.service_name.name(), serviceName);
                                                        // Replaces the profile's own domain with the tariff
                                                        // domain, so stored rows use the domain the script
                                                        // was found under.
                                                        it.put(JsonMsgLabel.service_domain.name(), tariffDomain);
                                                        return it;
                                                    });
                                        }
                                        return Single.just(new JsonObject());
                                    }).filter(it -> !it.isEmpty()).toList();
                        }).flatMap(serviceList ->
                                reinitServiceListInDatabase(userName, userDomain, serviceList)
                        )
                );
    }

    /**
     * Unlike initService, a null profile becomes an error Single rather than null. Every
     * cron-based service still asks the time verticle for a next time, but only the one named by
     * serviceName keeps it. The others carry no quota_cron, so the upsert sets their stored
     * quota_cron to NULL.
     */
    private Single<JsonObject> initServiceExceptCron(ServiceProfileObj serviceProfile, String userDomain, String serviceName) {
        if (serviceProfile == null) {
            return Single.error(new NoStackTraceThrowable("Service profile is null"));
        }
        if (serviceProfile.getQuotaCronReset() != null) {
            return vertx.eventBus()
                    .rxRequest("time.veticle", new JsonObject()
                            .put(JsonMsgLabel.command.name(), PcrfCommand.getNextTime.name())
                            .put(JsonMsgLabel.quota_cron.name(), serviceProfile.getQuotaCronReset())
                            .put(JsonMsgLabel.user_domain.name(), userDomain))
                    .map(obj -> {
                        String time = ((JsonObject) obj.body()).getString(JsonMsgLabel.quota_cron.name());
                        JsonObject service = initQuotaWithoutCron(serviceProfile);
                        // only the service whose cron fired gets its next reset time
                        if(serviceProfile.getName().equals(serviceName))
                            service.put(JsonMsgLabel.quota_cron.name(), time);
                        return service;
                    });
        }
        return Single.just(initQuotaWithoutCron(serviceProfile));
    }
}
