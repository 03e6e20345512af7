/*
 * Keeps the shared service-profile cache (ServiceStorage) filled from the radius MySQL "service"
 * table and answers event-bus commands about service profiles and the Hazelcast "mysqlNas" map.
 * Start-up registers a clustered consumer and a local-only consumer and runs a full reload, and
 * reports success only when all three have succeeded. processCommand handles the reload and
 * eviction commands and processLocal the read-only listings. Profiles are keyed "name:domain",
 * except the configured welcome service, which is keyed by its name alone. The full reload and the
 * single-service reload build keys the same way, so a single reload overwrites the entry that a
 * full reload created.
 */
package org.cyberix.softwlc.pcrf.vertx.service;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.reactivex.core.eventbus.Message;
import io.vertx.reactivex.ext.jdbc.JDBCClient;

import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.hazelcast.mysql.NasValue;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.common.service.ServiceProfileObj;
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2;
import org.cyberix.softwlc.pcrf.pools.radius.ServiceStorage;
import org.cyberix.softwlc.pcrf.tools.JsonCollector;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.RadiusVerticleVersion2;
import org.jetbrains.annotations.NotNull;

public class ServiceStorageVerticle extends RadiusVerticleVersion2 {

    /**
     * Returns the domain column as stored, still reversed; reloadServices turns it back before
     * building keys.
     */
    private static final String SERVICE_LIST_REQUEST = "select username, domain, attribute, op, value from service";
    /**
     * REVERSE is applied to the parameter in SQL, so callers pass the domain in normal order and
     * it matches the reversed stored value.
     */
    private static final String SERVICE_REQUEST = "select attribute, op, value from service " +
            "where username = ? and domain = REVERSE(?)";
    /**
     * Filters on username only, so the welcome service's rows from every domain are merged into
     * one profile.
     */
    private static final String WELCOME_REQUEST = "select attribute, op, value from service " +
            "where username = ?";

    private Logger logger;

    private JDBCClient radiusMysqlClient;

    /**
     * Service name that is keyed without a domain; start replaces it with the
     * "auth.mac.welcome.service" config value, which also defaults to "WELCOME".
     */
    private String authMacWelcomeService = "WELCOME";

    /**
     * NAS entries keyed by NAS IP, as evictNas uses the nas_ip value as the key; this class only
     * reads entries or evicts them.
     */
    private IMap<String, NasValue> mysqlNasMap;

    @Override
    public void start(@NotNull Promise<Void> startPromise) {
        logger = LogManager.getLogger(ServiceStorageVerticle.class);

        // Uses the first Hazelcast instance already running in this JVM; if there is none, next()
        // throws and start fails.
        HazelcastInstance hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next();

        mysqlNasMap = hazelcast.getMap("mysqlNas");
        authMacWelcomeService = config().getString("auth.mac.welcome.service", "WELCOME");

        var radiusCfg = config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT);
        radiusMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, radiusCfg, "radius");

        // One future each for the clustered consumer, the initial service reload and the local
        // consumer; start completes only if all three succeed.
        var futures = new ArrayList<Future<Void>>(3);
        String address = "service.storage.verticle";
        Promise<Void> promiseConsumer = Promise.promise();
        futures.add(promiseConsumer.future());

        vertx.eventBus().<JsonObject>consumer(address, this::processCommand)
                .rxCompletionHandler().subscribe(
                        () -> {
                            promiseConsumer.complete();
                        },
                        ex -> {
                            logger.error("Error while open consumer %s".formatted(address), ex);
                            promiseConsumer.fail(ex);
                        });
        Promise<Void> promiseInit = Promise.promise();
        futures.add(promiseInit.future());

        // Runs while the consumers are still registering, so the cache is filled before start
        // reports success.
        reloadServices(r -> {
            if (r.succeeded()) {
                promiseInit.complete();
            } else {
                logger.error("Error reload services", r.cause());
                promiseInit.fail(r.cause());
            }
        });
        var localAddress = "service.storage.verticle.local";
        Promise<Void> promiseLocalConsumer = Promise.promise();
        futures.add(promiseLocalConsumer.future());

        // Local consumer, so listing requests are answered only within this Vert.x instance and
        // never over the cluster.
        vertx.eventBus().<JsonObject>localConsumer(localAddress, this::processLocal)
                .rxCompletionHandler().subscribe(
                        () -> {
                            promiseLocalConsumer.complete();
                        },
                        ex -> {
                            logger.error("Error while open consumer %s ".formatted(localAddress), ex);
                            promiseLocalConsumer.fail(ex);
                        });

        Future.all(futures).onComplete(r -> {
            if (r.succeeded()) {
                logger.error("Started. Version: %s".formatted(getClass().getPackage().getImplementationVersion()));
                startPromise.complete();
            } else {
                startPromise.fail(r.cause());
            }
        });
    }

    /**
     * A missing command makes valueOf throw NullPointerException and an unknown name throws
     * IllegalArgumentException; both are answered with unknownCommand. Valid commands that this
     * address does not serve get unexpectedCommand. Either exception thrown synchronously inside a
     * handler below is also reported as unknownCommand.
     */
    private void processCommand(Message<JsonObject> message) {
        var request = message.body();
        var commandStr = request.getString(JsonMsgLabel.command.name());

        try {
            var command = PcrfCommand.valueOf(commandStr);

            switch (command) {
                case reloadAllServices -> {
                    reloadServices(event -> {
                        if (event.succeeded()) {
                            PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success);
                        } else {
                            PcrfJsonTools.replyRxFail(
                                    PcrfErrorCode.unknownInternalServerError,
                                    message,
                                    event.cause(),
                                    logger
                            );
                        }
                    });
                }

                case reloadService -> {
                    reloadService(
                            message,
                            request.getString(JsonMsgLabel.service_name.name()),
                            request.getString(JsonMsgLabel.service_domain.name())
                    );
                }

                // Replies right away, because eviction is synchronous and nothing is reloaded
                // here.
                case reloadNASSecrets -> {
                    reloadNASSecrets();
                    PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success);
                }

                case evictNas -> evictNas(message);

                default -> {
                    var reply = new JsonObject();
                    PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unexpectedCommand,
                            command.name(), "service.storage.verticle");
                    logger.error(reply.encodePrettily());
                    message.fail(PcrfErrorCode.unexpectedCommand.getCode(), reply.encode());
                }
            }
        } catch (IllegalArgumentException | NullPointerException ie) {
            var err = PcrfErrorCode.unknownCommand;
            var errs = err.getMsg(null, commandStr);
            logger.error(errs, ie);
            message.fail(err.getCode(), errs);
        }

    }

    /**
     * Same parsing and error replies as processCommand, but it only serves the two read-only
     * listing commands.
     */
    private void processLocal(Message<JsonObject> message) {
        var request = message.body();
        var commandStr = request.getString(JsonMsgLabel.command.name());

        try {
            var command = PcrfCommand.valueOf(commandStr);

            switch (command) {
                case getNASSecretsList -> getNASSecretsList(message);
                case getServiceProfiles -> getServiceList(message);

                default -> {
                    var reply = new JsonObject();
                    PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unexpectedCommand,
                            command.name(), "service.storage.verticle.local");
                    logger.error(reply.encodePrettily());
                    message.fail(PcrfErrorCode.unexpectedCommand.getCode(), reply.encode());
                }
            }
        } catch (IllegalArgumentException | NullPointerException ie) {
            var err = PcrfErrorCode.unknownCommand;
            var errs = err.getMsg(null, commandStr);
            logger.error(errs, ie);
            message.fail(err.getCode(), errs);
        }
    }

    /**
     * Builds a fresh TreeMap from every row and swaps the whole map into ServiceStorage in one
     * call. A null result set or a query error leaves the existing cache untouched and fails the
     * handler. Rows with the same key add their attributes to one profile. For example, a row with
     * name "gold" and domain "moc.elpmaxe" becomes the key "gold:example.com", and every later row
     * with that key appends its attribute, op and value to the same profile.
     */
    private void reloadServices(Handler<AsyncResult<Void>> handler) {
        radiusMysqlClient.rxQuery(SERVICE_LIST_REQUEST).subscribe(resultSet -> {
            if (resultSet == null) {
                PcrfJsonTools.replyFail(
                        PcrfErrorCode.mysqlStorageError,
                        null,
                        null,
                        logger,
                        "radius",
                        "ResultSet is null",
                        SERVICE_LIST_REQUEST
                );
                handler.handle(Future.failedFuture("ResultSet is null"));
            } else {
                var services = new TreeMap<String, ServiceProfileObj>();
                for (var line : resultSet.getResults()) {
                    var name = line.getString(0);

                    // domains are stored reversed in the database
                    var domain = new StringBuffer(line.getString(1)).reverse().toString();

                    // Welcome rows from any domain share the bare name key, so that profile keeps
                    // the domain of the first row seen.
                    var key = authMacWelcomeService.equals(name) ? name : String.join(":", name, domain);

                    // A TreeMap keeps keys sorted, so the map handed to ServiceStorage is ordered
                    // by key.
                    var service = services.get(key);
                    if (service == null) {
                        service = new ServiceProfileObj(name, domain);
                        services.put(key, service);
                    }
                    service.appendAttr(logger, line.getString(2), line.getString(3), line.getString(4));
                }
                ServiceStorage.getInstance().replaceServices(services);

                handler.handle(Future.succeededFuture());
            }
        }, tr -> {
            PcrfJsonTools.replyFail(PcrfErrorCode.mysqlStorageError, null, tr, logger, "radius", tr.getMessage());
            handler.handle(Future.failedFuture(tr));
        });
    }

    /**
     * Validates both parameters, then queries only one service and replaces just its key in
     * ServiceStorage. The profile is rebuilt from scratch, so attributes deleted from the table
     * disappear. If no rows match, an empty profile is still stored under the key.
     */
    private void reloadService(Message<JsonObject> message, String name, String domain) {
        logger.debug("Reload service by name='%s', domain='%s'".formatted(name, domain));

        if (name == null) {
            PcrfJsonTools.replyRxFail(
                    PcrfErrorCode.mandatoryParamNotFound,
                    message,
                    null,
                    logger,
                    JsonMsgLabel.service_name.name()
            );
            return;
        }

        // domain is required even for the welcome service, which does not use it in the query or
        // the key.
        if (domain == null) {
            PcrfJsonTools.replyRxFail(
                    PcrfErrorCode.mandatoryParamNotFound,
                    message,
                    null,
                    logger,
                    JsonMsgLabel.service_domain.name()
            );
            return;
        }

        String servRequest;
        JsonArray servParams;
        String servKey;
        // The welcome service uses the bare-name query and key to match how reloadServices stores
        // it, but its profile still records the supplied domain.
        if (authMacWelcomeService.equals(name)) {
            servRequest = WELCOME_REQUEST;
            servParams = new JsonArray().add(name);
            servKey = name;
        } else {
            servRequest = SERVICE_REQUEST;
            servParams = new JsonArray().add(name).add(domain);
            servKey = String.join(":", name, domain);
        }

        radiusMysqlClient.rxQueryWithParams(servRequest, servParams).subscribe(resultSet -> {
            if (resultSet == null) {
                PcrfJsonTools.replyRxFail(
                        PcrfErrorCode.mysqlStorageError,
                        message,
                        null,
                        logger,
                        "radius",
                        "ResultSet is null"
                );
            } else {
                var service = new ServiceProfileObj(name, domain);
                for (var line : resultSet.getResults()) {
                    service.appendAttr(logger, line.getString(0), line.getString(1), line.getString(2));
                }
                ServiceStorage.getInstance().replaceService(servKey, service);

                PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success);
            }
        }, tr -> {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, tr, logger, "radius", tr.getMessage());
        });
    }

    /**
     * Converts each map entry with toIpJson, passing the NAS IP key, and collects the results into
     * a JSON array; amount equals the number of entries.
     */
    private void getNASSecretsList(Message<JsonObject> message) {
        var reply = new JsonObject();
        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);

        var array = mysqlNasMap.entrySet().stream()
                .map(e -> e.getValue().toIpJson(e.getKey()))
                .collect(new JsonCollector());

        reply.put(JsonMsgLabel.amount.name(), array.size());
        reply.put(JsonMsgLabel.data.name(), array);

        message.reply(reply);
    }

    /**
     * Evicts every entry from the map rather than deleting it.
     */
    private void reloadNASSecrets() {
        mysqlNasMap.evictAll();
    }

    private void evictNas(Message<JsonObject> message) {
        var request = message.body();

        var nasIp = request.getString(JsonMsgLabel.nas_ip.name());
        // A missing or empty nas_ip is rejected with mandatoryParamNotFound, and nothing is
        // evicted.
        if (nasIp != null && !nasIp.isEmpty()) {
            mysqlNasMap.evict(nasIp);
            PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success);
        } else {
            PcrfJsonTools.replyRxFail(
                    PcrfErrorCode.mandatoryParamNotFound,
                    message,
                    null,
                    logger,
                    JsonMsgLabel.nas_ip.name()
            );
        }
    }

    /**
     * Replies with the cache's JSON form; amount is the size of that JSON value.
     */
    private void getServiceList(Message<JsonObject> message) {
        var reply = new JsonObject();
        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);

        var result = ServiceStorage.getInstance().toJson();

        reply.put(JsonMsgLabel.amount.name(), result.size());
        reply.put(JsonMsgLabel.data.name(), result);

        message.reply(reply);
    }
}
