package org.cyberix.softwlc.pcrf.pools.radius;

import io.reactivex.Single;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.reactivex.ext.jdbc.JDBCClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.pcrf.common.service.ServiceProfileObj;
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue;

/**
 * The service profiles of the radius database, keyed "name:domain" (the welcome service by name
 * alone), and the lookup of a user's tariff domain: the session's when it has one, else the
 * domain of the user's radusergroup group.
 */
public final class ServiceStorage {

    private static final ServiceStorage INSTANCE = new ServiceStorage();

    private static final String SELECT_TARIFF_DOMAIN =
            "SELECT REVERSE(groupdomain) FROM radusergroup WHERE username=? AND userdomain=REVERSE(?) LIMIT 1";

    private final Map<String, ServiceProfileObj> services = new ConcurrentHashMap<>();

    private ServiceStorage() {
    }

    public static ServiceStorage getInstance() {
        return INSTANCE;
    }

    public ServiceProfileObj getService(String name) {
        return services.get(name);
    }

    public ServiceProfileObj getService(String name, String domain) {
        return services.get(String.join(":", name, domain));
    }

    public void replaceServices(Map<String, ServiceProfileObj> all) {
        services.keySet().retainAll(all.keySet());
        services.putAll(all);
    }

    public void replaceService(String key, ServiceProfileObj service) {
        services.put(key, service);
    }

    public JsonArray toJson() {
        JsonArray array = new JsonArray();
        services.values().forEach(s -> array.add(s.toJson()));
        return array;
    }

    /** Completes with the tariff domain, or with null when the user has none. */
    public void getServiceDomain(String user, String domain, UserSessionValue usv, JDBCClient client, Logger logger,
                                 Handler<AsyncResult<String>> handler) {
        rxGetServiceDomain(user, domain, usv, client, logger)
                .subscribe(d -> handler.handle(Future.succeededFuture(d.isEmpty() ? null : d)),
                        t -> handler.handle(Future.failedFuture(t)));
    }

    /** Emits the tariff domain, or "" when the user has none. */
    public Single<String> rxGetServiceDomain(String user, String domain, UserSessionValue usv, JDBCClient client, Logger logger) {
        if (usv != null && usv.getTariffDomain() != null) {
            return Single.just(usv.getTariffDomain());
        }
        return client.rxQuerySingleWithParams(SELECT_TARIFF_DOMAIN, new JsonArray().add(user).add(domain))
                .map(row -> row.getString(0) == null ? "" : row.getString(0))
                .toSingle("")
                .doOnSuccess(d -> logger.debug("Tariff domain of {}@{}: '{}'", user, domain, d));
    }
}
