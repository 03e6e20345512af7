/*
 * Answers subnet lookups and changes sent over the Vert.x event bus, keeping a MySQL subnets table
 * and a Hazelcast map keyed by nas_ip and location in step. start builds a shared JDBC client,
 * takes a Hazelcast instance already running in the JVM, and registers one clustered and one
 * local-only consumer; startup completes only after both registrations succeed. Each consumer
 * reads the command field and dispatches to a handler that replies to or fails the message.
 * Database writes run first, and the cache entry is put or evicted only after the write succeeds;
 * evictSubnet touches only the cache.
 */
package org.cyberix.softwlc.pcrf.vertx.shaper;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.query.Predicates;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.reactivex.core.AbstractVerticle;
import io.vertx.reactivex.core.RxHelper;
import io.vertx.reactivex.core.eventbus.Message;
import io.vertx.reactivex.ext.jdbc.JDBCClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.mysql.SubnetKey;
import org.cyberix.softwlc.hazelcast.mysql.SubnetValue;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.common.subnet.SubnetType;
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2;
import org.cyberix.softwlc.pcrf.tools.JsonCollector;
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils;

/**
 * SubnetsVerticle finds subnet information in <code>subnets</code> table by given nas_ip and location. This info is stored in mysql.
 */
public class SubnetsVerticle extends AbstractVerticle {

    /**
     * Columns are read back by position 0 to 4 in findSubnets, so their order here and there must
     * match.
     */
    public static final String FIND_SUBNETS =
            "SELECT user_domain, portal_id, ap_domain, ap_id, ssid_name FROM subnets WHERE nas_ip=? AND location=?";

    /**
     * Run as a batch by cleanSubnetsForAp, one parameter pair (nas_ip, location) per row found.
     */
    public static final String DELETE_SUBNETS_BY_NASIP_LOCATION =
            "DELETE FROM subnets WHERE nas_ip=? AND location=?";

    /**
     * The eleven placeholders follow the column list, and insertSubnetFromJson adds its parameters
     * in exactly this order.
     */
    public static final String INSERT_SUBNET =
            "INSERT INTO subnets(subnet_name, location, user_domain, ssid_name, vrf, nas_ip, ap_domain, ap_id, subnet_type, " +
                    "portal_id, mac) VALUES(?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * The nine SET values come first and the key pair nas_ip, location last, matching the order
     * updateSubnetFromJson builds.
     */
    public static final String UPDATE_SUBNET =
            "UPDATE subnets SET subnet_name=?, user_domain=?, ssid_name=?, vrf=?, ap_domain=?,ap_id=?, subnet_type=?, portal_id=?, " +
                    "mac=? WHERE nas_ip=? AND location=?";

    /**
     * First step of the checkMacSubnet transaction: detaches every MAC_STATIC row from the given
     * nas_ip by setting it to NULL.
     */
    private static final String CLEAR_MAC_SUBNET =
            "UPDATE subnets SET nas_ip=NULL WHERE nas_ip=? AND subnet_type=" + SubnetType.MAC_STATIC.getNumber();

    /**
     * Second step: binds the given nas_ip to the MAC_STATIC row with this mac. The IS NULL branch
     * is needed because nas_ip != ? is not true for a NULL nas_ip in SQL, so rows just cleared by
     * the first step would otherwise be skipped.
     */
    private static final String UPDATE_MAC_SUBNET =
            "UPDATE subnets SET nas_ip = ? WHERE (nas_ip != ? OR nas_ip IS NULL) AND mac = ? AND subnet_type=" +
                    SubnetType.MAC_STATIC.getNumber();

    private JDBCClient pcrfMysqlClient;
    private Logger logger;
    /**
     * Distributed map named after PcrfDatabase.subnets; keys are built as SubnetKey(nas_ip,
     * location).
     */
    private IMap<SubnetKey, SubnetValue> subnetMap;

    @Override
    public void start(Promise<Void> startPromise) throws Exception {
        logger = LogManager.getLogger(SubnetsVerticle.class);

        // Reads the "sql.pcrf" config object and falls back to the DbConst default when it is
        // absent.
        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx,
                config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf");
        // Takes the first Hazelcast instance already started in this JVM; iterator().next() throws
        // NoSuchElementException if there is none, so one must exist before deployment.
        HazelcastInstance hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next();
        subnetMap = hazelcast.getMap(PcrfDatabase.subnets.name());

        // One future per consumer registration, so startup can wait for both.
        List<Future<Void>> futures = new ArrayList<>(2);
        Promise<Void> promise = Promise.promise();
        futures.add(promise.future());
        // Clustered address: commands may arrive from any node of the event bus.
        vertx.eventBus().<JsonObject>consumer("subnets.verticle", this::processMessage)
                .completionHandler(result -> {
                    if(result.succeeded()) promise.complete();
                    else {
                        logger.error("Error while open consumer {}", result.cause(), "subnets.verticle");
                        promise.fail(result.cause());
                    }
                });
        Promise<Void> promiseLocal = Promise.promise();
        futures.add(promiseLocal.future());
        // Local address: only senders in the same Vert.x instance reach it; it serves lruSubnets
        // alone.
        vertx.eventBus().<JsonObject>localConsumer("subnets.verticle.local", this::processLocal)
                .completionHandler(result -> {
                    if(result.succeeded()) promiseLocal.complete();
                    else {
                        logger.error("Error while open consumer {}", result.cause(), "subnets.verticle.local");
                        promiseLocal.fail(result.cause());
                    }
        });
        // Future.all fails as soon as either registration fails, and startPromise fails with that
        // cause.
        Future.all(futures)
                .onComplete(f -> {
                    if(f.succeeded()) {
                        // getImplementationVersion comes from the jar manifest and is null when
                        // the class is not loaded from a packaged jar.
                        logger.error("Started. Version: %s".formatted(getClass().getPackage().getImplementationVersion()));
                        startPromise.complete();
                    }
                    else startPromise.fail(f.cause());
                });
    }

    /**
     * Dispatcher for the clustered address; it sends no reply itself except for command errors.
     */
    private void processMessage(Message<JsonObject> message) {
        JsonObject request = message.body();

        String commandStr = request.getString(JsonMsgLabel.command.name());
        try{
            // String.valueOf turns a missing command into the text "null", which is not a constant
            // name, so valueOf throws IllegalArgumentException and the message fails with
            // unknownCommand.
            PcrfCommand command = PcrfCommand.valueOf(String.valueOf(commandStr));
            switch (command) {
                case findSubnets:
                    findSubnets(message);
                    break;
                case autoAddSubnet:
                    autoAddSubnet(message);
                    break;
                case evictSubnet:
                    evictSubnet(message);
                    break;
                case cleanSubnetsForAp:
                    cleanSubnetsForAp(message);
                    break;
                case checkMacSubnet:
                    checkMacSubnet(message);
                    break;

                // A valid PcrfCommand that this address does not serve, such as lruSubnets, is
                // rejected with unexpectedCommand naming this address.
                default:
                    JsonObject reply = new JsonObject();
                    PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unexpectedCommand,
                            command.name(), "subnets.verticle");
                    logger.error(reply.encodePrettily());
                    message.fail(PcrfErrorCode.unexpectedCommand.getCode(), reply.encode());
            }
        } catch( IllegalArgumentException ie ) {
            PcrfErrorCode err = PcrfErrorCode.unknownCommand;
            String errs = err.getMsg(null,commandStr);
            logger.error( errs, ie );
            message.fail( err.getCode(),errs );
        }
    }

    /**
     * Dispatcher for the local address; lruSubnets is the only command it accepts, all others fail
     * with unexpectedCommand.
     */
    private void processLocal(Message<JsonObject> message) {
        JsonObject request = message.body();

        String commandStr = request.getString(JsonMsgLabel.command.name());
        try{
            PcrfCommand command = PcrfCommand.valueOf(String.valueOf(commandStr));
            switch (command) {
                case lruSubnets:
                    lruSubnets(message);
                    break;
                default:
                    JsonObject reply = new JsonObject();
                    PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unexpectedCommand,
                            command.name(), "subnets.verticle.local");
                    logger.error(reply.encodePrettily());
                    message.fail(PcrfErrorCode.unexpectedCommand.getCode(), reply.encode());
            }
        } catch( IllegalArgumentException ie ) {
            PcrfErrorCode err = PcrfErrorCode.unknownCommand;
            String errs = err.getMsg(null,commandStr);
            logger.error( errs, ie );
            message.fail( err.getCode(),errs );
        }
    }

    /**
     * Looks up one subnet by nas_ip and location and replies with its user_domain, portal_id,
     * ap_domain, ap_id and ssid_name under data.
     */
    private void findSubnets(Message<JsonObject> message) {
        JsonObject json = message.body();

        String location = json.getString(JsonMsgLabel.location.name());
        String nasIp = json.getString(JsonMsgLabel.nas_ip.name());
        // Both fields are required and must be non-empty; either missing fails with
        // incompletePacket before any lookup.
        if (location == null || location.isEmpty() || nasIp == null || nasIp.isEmpty()) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.incompletePacket, message, null, logger, "location or nas_ip");
            return;
        }

        SubnetKey key = new SubnetKey(nasIp, location);
        // The cache lookup only logs through LogSubnet and runs alongside the query; the reply is
        // built solely from MySQL.
        subnetMap.getAsync(key).whenCompleteAsync(new LogSubnet());

        JsonArray sqlParams = new JsonArray().add(nasIp).add(location);
        // rxQuerySingleWithParams gives a Maybe of the first row; switchIfEmpty maps "no row" to
        // an empty array, so not-found is handled in the success callback as subnetNotFound.
        pcrfMysqlClient.rxQuerySingleWithParams(FIND_SUBNETS, sqlParams)   // Maybe
                .switchIfEmpty(Maybe.just(new JsonArray()))
                .subscribe( result -> {
                    if (result == null || result.isEmpty()) {
                        PcrfJsonTools.replyRxFail(PcrfErrorCode.subnetNotFound, message, null, logger, sqlParams);
                    } else {
                        JsonObject reply = new JsonObject();
                        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);

                        JsonObject subnet = new JsonObject();
                        // Positions 0 to 4 follow the column order of FIND_SUBNETS.
                        subnet.put(JsonMsgLabel.user_domain.name(), result.getString(0));
                        subnet.put(JsonMsgLabel.portal_id.name(), result.getString(1));
                        subnet.put(JsonMsgLabel.ap_domain.name(), result.getString(2));
                        subnet.put(JsonMsgLabel.ap_id.name(), result.getString(3));
                        subnet.put(JsonMsgLabel.ssid_name.name(), result.getString(4));
                        reply.put(JsonMsgLabel.data.name(), subnet);
                        message.reply(reply);
                    }
                },
                t -> PcrfJsonTools.replyRxFail( PcrfErrorCode.mysqlStorageError,
                        message, null, logger, "cyberix_pcrf.subnets", t.getMessage() )
        );
    }

    /**
     * Replies with every entry of the map, each entry rendered by toKeyJson, plus its count under
     * amount; any exception fails the message with code 1.
     */
    private void lruSubnets(Message<JsonObject> message) {
        try {
            JsonObject reply = new JsonObject();
            PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);
            JsonArray array = subnetMap.entrySet().stream().map(e -> e.getValue().toKeyJson(e.getKey()))
                    .collect(new JsonCollector());
            reply.put(JsonMsgLabel.amount.name(), array.size());
            reply.put(JsonMsgLabel.data.name(), array);
            message.reply(reply);
        }
        catch (Exception exc) {
            logger.error("Error", exc);
            message.fail(1, exc.getMessage());
        }
    }

    /**
     * Completion callback for the lookup in findSubnets: logs the value or the error at debug
     * level and never replies.
     */
    private final class LogSubnet implements BiConsumer<SubnetValue, Throwable> {
        @Override
        public void accept(SubnetValue subnetValue, Throwable throwable) {
            if(throwable == null) logger.debug("Subnet found: {}", subnetValue);
            else logger.debug("Subnet search error", throwable);
        }
    }

    /**
     * Deletes every AP_DYNAMIC subnet whose ap_id belongs to the given node, then evicts the same
     * keys from the cache; replies with null on success, including when nothing matches.
     */
    private void cleanSubnetsForAp(Message<JsonObject> message) {
        JsonObject request = message.body();
        Integer apId = request.getInteger(JsonMsgLabel.ap_id.name());
        // ap_id must be present as an integer; a string value that is not a number makes
        // getInteger throw instead of returning null.
        if (apId == null) {
            logger.error("Integer 'ap_id' not found at %s".formatted(request));
            message.fail(1, "Node ID not found");
            return;
        }

        logger.debug("cleanSubnetsForAp ap_id  %s".formatted(apId));

        // For apId 17 the pattern is ^NODE\.17(\.[0-9]+)?$, so NODE.17 and NODE.17.3 match while
        // NODE.170 does not, since 17 must be followed by the end or a dot suffix.
        String apRegex = "^NODE\\." + apId + "(\\.[0-9]+)?$";
        // Values are formatted into the text rather than bound; apId is an Integer and the other
        // parts come from enum names.
        String selectSubnetsQuery = String.format("SELECT nas_ip, location FROM subnets WHERE %s=%d AND %s REGEXP '%s'",
                JsonMsgLabel.subnet_type.name(), SubnetType.AP_DYNAMIC.getNumber(), JsonMsgLabel.ap_id.name(), apRegex);
        logger.debug("query %s".formatted(selectSubnetsQuery));

        // The connection and every later step run on the blocking scheduler, and the connection is
        // closed on each path that gets a query result.
        pcrfMysqlClient
                .rxGetConnection()
                .subscribeOn(RxHelper.blockingScheduler(vertx))
                .observeOn(RxHelper.blockingScheduler(vertx))
                .subscribe(conn -> {
                    conn.rxQuery(selectSubnetsQuery)
                            .subscribeOn(RxHelper.blockingScheduler(vertx))
                            .observeOn(RxHelper.blockingScheduler(vertx))
                            .subscribe(resultSet -> {
                                List<JsonArray> results = resultSet.getResults();
                                // No matching rows: the connection is closed first and the reply
                                // is sent only once the close completes.
                                if (results == null || results.isEmpty()) {
                                    // NO SUBNETS BY QUERY
                                    conn.rxClose().subscribe(() -> {
                                        logger.debug("No subnets by query. It's OK. {}", selectSubnetsQuery);
                                        message.reply(null);
                                    });
                                } else {
                                    // Keys and delete parameters are gathered from the same rows,
                                    // so the cache evictions cover exactly the rows sent to
                                    // DELETE.
                                    List<JsonArray> removeStatementParams = new ArrayList<>();
                                    List<SubnetKey> subnetKeysToRemove = new ArrayList<>();
                                    results.forEach(resultArray -> {
                                        String nasIp = resultArray.getString(0);
                                        String location = resultArray.getString(1);
                                        SubnetKey subnetKey = new SubnetKey(nasIp, location);
                                        subnetKeysToRemove.add(subnetKey);
                                        JsonArray removeParams = new JsonArray().add(nasIp).add(location);
                                        removeStatementParams.add(removeParams);
                                    });
                                    // One DELETE per selected row in a single batch;
                                    // doAfterTerminate closes the connection after both success
                                    // and failure.
                                    conn.rxBatchWithParams(DELETE_SUBNETS_BY_NASIP_LOCATION, removeStatementParams)
                                            .subscribeOn(RxHelper.blockingScheduler(vertx))
                                            .doAfterTerminate(conn::close)
                                            .subscribe(res -> {
                                                // Eviction happens only after the batch succeeds, so
                                                // a failed delete leaves the cache untouched.
                                                subnetKeysToRemove.forEach(subnetMap::evict);
                                                logger.debug("Subnets removed successfully " + subnetKeysToRemove);
                                                message.reply(null);
                                            }, t -> message.fail(1, "Unable to delete subnets from DB : " + t.getCause()));
                                }
                            }, t ->
                                    conn.rxClose().subscribe(() -> {
                                        // The select failed: the connection is closed before the
                                        // message is failed with code 1.
                                        logger.error("Unable to get subnets from DB", t);
                                        message.fail(1, "Unable to get subnets from DB : " + t.getCause());
                                    }));
                }, t -> message.fail(1, "Failed to obtain connection to cyberix_pcrf database " + t.getCause()));
    }

    /**
     * Creates or updates one subnet from the subnet object in the request, choosing the action by
     * the cached entry for its key.
     */
    private void autoAddSubnet(Message<JsonObject> message) {
        JsonObject request = message.body();
        JsonObject subnet = request.getJsonObject(JsonMsgLabel.subnet.name());
        if (subnet == null) {
            logger.error("Subnet to create not found");
            PcrfJsonTools.replyRxFail(PcrfErrorCode.subnetNotFound, message, null, logger);
            return;
        }
        String location = subnet.getString(JsonMsgLabel.location.name());
        String nasIp = subnet.getString(JsonMsgLabel.nas_ip.name());
        // location and nas_ip form the key and are required; every other field may be null and is
        // stored as given.
        if (location == null || nasIp == null) {
            logger.error("Subnet key params not found at request %s".formatted(request));
            PcrfJsonTools.replyRxFail(PcrfErrorCode.subnetNotFound, message, null, logger);
            return;
        }

        String apDomain = subnet.getString(JsonMsgLabel.ap_domain.name());
        String apId = subnet.getString(JsonMsgLabel.ap_id.name());
        String ssidName = subnet.getString(JsonMsgLabel.ssid_name.name());
        String userDomain = subnet.getString(JsonMsgLabel.user_domain.name());
        // Only these four fields are cached and compared; subnet_name, vrf, subnet_type, portal_id
        // and mac go to MySQL only, so a change limited to them is not detected here.
        SubnetValue net = new SubnetValue(apDomain, apId, ssidName, userDomain);

        SubnetKey key = new SubnetKey(nasIp, location);
        // No cached entry leads to INSERT, an entry for which isNew is true leads to UPDATE, and
        // any other entry gets a success reply without a write.
        subnetMap.getAsync(key).whenCompleteAsync((response, t) -> {
            if(t != null) {
                // t.getCause() is passed on, so the reported cause may be null when the exception
                // has no cause.
                logger.error("Error while get already created net by key {}@{}", t, location, nasIp);
                PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, t.getCause(), logger);
                return;
            }

            if(response == null) {
                insertSubnetFromJson(subnet).subscribe(() -> {
                            logger.debug("Subnet created successfully: {}", subnet);
                            // putAsync is not awaited; the reply goes out right away, before the
                            // cache write finishes.
                            subnetMap.putAsync(key, net);
                            PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success);
                        },
                        throwable -> PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message,
                                throwable, logger, "cyberix_pcrf.subnets", throwable.getMessage()));
            }
            else {
                // isNew compares the request values with the cached response; only then is the row
                // rewritten and the cache replaced.
                if(net.isNew(response)) {
                    updateSubnetFromJson(subnet).subscribe(() -> {
                        logger.debug("Subnet updated successfully: {}", subnet);
                        subnetMap.putAsync(key, net);
                        PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success);
                    },
                        throwable -> PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, throwable,
                                logger, "cyberix_pcrf.subnets", throwable.getMessage()));
                }
                else {
                    // Nothing is written when the cached values are unchanged, yet the caller
                    // still gets success.
                    logger.debug("Subnet {}${} already exists and equals", location, nasIp);
                    PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success);
                }
            }
        });
    }

    /**
     * Builds the INSERT from the subnet JSON; the Completable runs only when subscribed.
     * subnet_type is unboxed to int, so a missing value throws NullPointerException here, before
     * any SQL is sent.
     */
    public Completable insertSubnetFromJson(JsonObject subnet) {
        String location = subnet.getString(JsonMsgLabel.location.name());
        String nasIp = subnet.getString(JsonMsgLabel.nas_ip.name());
        String apDomain = subnet.getString(JsonMsgLabel.ap_domain.name());
        String apId = subnet.getString(JsonMsgLabel.ap_id.name());
        String ssidName = subnet.getString(JsonMsgLabel.ssid_name.name());
        String userDomain = subnet.getString(JsonMsgLabel.user_domain.name());
        String subnetName = subnet.getString(JsonMsgLabel.subnet_name.name());
        int subnetType = subnet.getInteger(JsonMsgLabel.subnet_type.name());
        String vrf = subnet.getString(JsonMsgLabel.vrf.name());
        String portalId = subnet.getString(JsonMsgLabel.portal_id.name());
        String mac = subnet.getString(JsonMsgLabel.mac.name());
        // Parameter order mirrors the INSERT_SUBNET column list.
        JsonArray sqlParams = new JsonArray()
                .add(subnetName).add(location).add(userDomain).add(ssidName).add(vrf).add(nasIp)
                .add(apDomain).add(apId).add(subnetType).add(portalId).add(mac);
        // ignoreElement drops the result set so the caller sees only completion or error.
        return pcrfMysqlClient.rxQueryWithParams(INSERT_SUBNET, sqlParams).ignoreElement();
    }

    /**
     * Rewrites the row with the given nas_ip and location; an update that matches no row still
     * completes normally. A missing subnet_type throws NullPointerException on unboxing.
     */
    public Completable updateSubnetFromJson(JsonObject subnet) {
        String location = subnet.getString(JsonMsgLabel.location.name());
        String nasIp = subnet.getString(JsonMsgLabel.nas_ip.name());
        String apDomain = subnet.getString(JsonMsgLabel.ap_domain.name());
        String apId = subnet.getString(JsonMsgLabel.ap_id.name());
        String ssidName = subnet.getString(JsonMsgLabel.ssid_name.name());
        String userDomain = subnet.getString(JsonMsgLabel.user_domain.name());
        String subnetName = subnet.getString(JsonMsgLabel.subnet_name.name());
        int subnetType = subnet.getInteger(JsonMsgLabel.subnet_type.name());
        String vrf = subnet.getString(JsonMsgLabel.vrf.name());
        String portalId = subnet.getString(JsonMsgLabel.portal_id.name());
        String mac = subnet.getString(JsonMsgLabel.mac.name());
        // SET values first, then the WHERE pair nas_ip and location, as UPDATE_SUBNET expects.
        JsonArray sqlParams = new JsonArray()
                .add(subnetName).add(userDomain).add(ssidName).add(vrf).add(apDomain).add(apId).add(subnetType)
                .add(portalId).add(mac)
                .add(nasIp).add(location);
        return pcrfMysqlClient.rxQueryWithParams(UPDATE_SUBNET, sqlParams).ignoreElement();
    }

    /**
     * Evicts the cache entries for a list of subnets without touching MySQL, so later reads reload
     * them.
     */
    private void evictSubnet(Message<JsonObject> message) {
        JsonObject request = message.body();
        JsonArray subnets = request.getJsonArray(JsonMsgLabel.subnets.name());
        if(subnets == null || subnets.isEmpty()) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger,
                    JsonMsgLabel.subnets.name());
            return;
        }

        List<SubnetKey> keys = new ArrayList<>();
        // Every entry is checked before any eviction; one entry missing nas_ip or l2interface
        // fails the whole request and evicts nothing.
        for(int i = 0; i < subnets.size(); ++i) {
            JsonObject subnet = subnets.getJsonObject(i);
            String nasIp = subnet.getString(JsonMsgLabel.nas_ip.name());
            String l2interface = subnet.getString(JsonMsgLabel.l2interface.name());
            if(nasIp == null || l2interface == null) {
                PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger,
                        (nasIp == null) ? JsonMsgLabel.nas_ip.name() : JsonMsgLabel.l2interface.name());
                return;
            }
            // l2interface fills the location part of the key.
            keys.add(new SubnetKey(nasIp, l2interface));
        }

        for(SubnetKey key: keys) {
            // evict returns false when the key is not cached; that case is only logged and still
            // counts as success.
            boolean ev = subnetMap.evict(key);
            logger.debug("Subnet {} {}", key, (ev) ? " evicted" : " not evicted");
        }
        PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success);
    }

    /**
     * Makes the MAC_STATIC subnet of one mac the only MAC_STATIC row bound to the given ip, in a
     * single transaction, then evicts the cached entries for that mac.
     */
    private void checkMacSubnet(Message<JsonObject> message) {
        JsonObject request = message.body();
        logger.debug(request);

        // The mac is normalized with MacUtils.dbFormatMac before use; a missing mac or ip gets a
        // replyRxOk with incompletePacket instead of a failed message.
        String mac = MacUtils.dbFormatMac(request.getString(JsonMsgLabel.mac.name()));
        if (mac == null || mac.isEmpty()) {
            PcrfJsonTools.replyRxOk(message, PcrfErrorCode.incompletePacket, JsonMsgLabel.mac.name());
            return;
        }

        String ip = request.getString(JsonMsgLabel.ip.name());
        if(ip == null || ip.isEmpty()) {
            PcrfJsonTools.replyRxOk(message, PcrfErrorCode.incompletePacket, JsonMsgLabel.ip.name());
            return;
        }

        // One connection carries the whole transaction, so both updates and the commit run on it.
        pcrfMysqlClient.rxGetConnection()
                .subscribeOn(RxHelper.blockingScheduler(vertx))
                .observeOn(RxHelper.blockingScheduler(vertx))
                .subscribe(connection -> {
                            // Autocommit is switched off so the clear and the rebind commit or
                            // roll back together.
                            connection.rxSetAutoCommit(false)
                                    .toSingleDefault("")
                                    .observeOn(RxHelper.blockingScheduler(vertx))
                                    .flatMap(voidResult -> {
                                        JsonArray clearParams = new JsonArray().add(ip);
                                        return connection.rxUpdateWithParams(CLEAR_MAC_SUBNET, clearParams);
                                    })
                                    .observeOn(RxHelper.blockingScheduler(vertx))
                                    .flatMap(clearResult -> {
                                        JsonArray updateParams = new JsonArray().add(ip).add(ip).add(mac);
                                        return connection.rxUpdateWithParams(UPDATE_MAC_SUBNET, updateParams);
                                    })
                                    .observeOn(RxHelper.blockingScheduler(vertx))
                                    .flatMap(updateResult -> connection.rxCommit().toSingleDefault(""))
                                    .observeOn(RxHelper.blockingScheduler(vertx))
                                    .subscribe(
                                            closeResult -> {
                                                logger.debug("Success MAC subnet update ");
                                                // Autocommit is restored before closing, so the
                                                // connection is handed back in its default mode.
                                                connection.setAutoCommit(true);
                                                connection.close();
                                                // Evicts every cache entry whose value has a mac
                                                // attribute equal to the normalized mac, found with
                                                // a predicate query on the map.
                                                subnetMap
                                                        .keySet(Predicates.equal(JsonMsgLabel.mac.name(), mac))
                                                        .forEach(subnetMap::evict);
                                                PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success);
                                            },
                                            throwable -> {
                                                logger.error("Rollback subnet update. Error occured", throwable);
                                                // Rolls back both updates; doAfterTerminate restores
                                                // autocommit and closes the connection whether or
                                                // not the rollback succeeds.
                                                connection.rxRollback()
                                                        .toSingleDefault("")
                                                        .doAfterTerminate(() -> {
                                                            connection.setAutoCommit(true);
                                                            connection.close();
                                                        })
                                                        .subscribe(rollback -> {
                                                            logger.debug("Successfull rolback after error");
                                                            PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, throwable, logger,
                                                                    "cyberix_pcrf.subnets", throwable.getMessage());
                                                        }, rollThrowable -> {
                                                            logger.error("Failed to rollback", rollThrowable);
                                                            // When the rollback fails, the reply carries the
                                                            // rollback error instead of the original update
                                                            // error.
                                                            PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, rollThrowable, logger,
                                                                    "cyberix_pcrf.subnets", rollThrowable.getMessage());
                                                        });
                                            }
                                    );
                        },
                        connThrowable -> PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message,
                                connThrowable, logger, "cyberix_pcrf.subnets", connThrowable.getMessage())
                );
    }
}
