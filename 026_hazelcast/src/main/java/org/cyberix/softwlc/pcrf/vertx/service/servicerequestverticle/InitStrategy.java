/*
 * Shared base for strategies that each handle one service-request message through execute, and the
 * helpers they chain. getServiceList reads a user's service names from the RADIUS database,
 * initService and initQuotaWithoutCron turn a service profile into quota JSON,
 * reinitServiceListInDatabase upserts that JSON into the PCRF services table, and sendBrasCoa asks
 * the CoA verticle to reauthorise every session and then replies to the message. The base
 * constructor leaves logger null, so each subclass must assign it before any helper runs.
 */
package org.cyberix.softwlc.pcrf.vertx.service.servicerequestverticle;

import com.hazelcast.map.IMap;

import io.reactivex.Single;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.reactivex.core.Vertx;
import io.vertx.reactivex.core.eventbus.Message;
import io.vertx.reactivex.ext.jdbc.JDBCClient;
import io.vertx.reactivex.ext.sql.SQLConnection;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd;
import org.cyberix.softwlc.pcrf.common.freeradius.FreeradConst;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.common.service.ServiceProfileObj;
import org.cyberix.softwlc.pcrf.common.utils.SqlTools;
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey;
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue;
import org.cyberix.softwlc.pcrf.vertx.service.util.ServiceUtils;

abstract public class InitStrategy {
    /**
     * Seven placeholders, in column order, filled by the parameter arrays built in
     * reinitServiceListInDatabase; when a row collides on a unique key of the table, only the
     * three quota columns are overwritten, so a null quota in the new values also becomes NULL in
     * the stored row.
     */
    public static final String REINIT_SERVICES_DUPLICATE_UPDATE = "INSERT INTO " +
            "services(user_name, user_domain, service_name, service_domain, quota_time, quota_volume, quota_cron) VALUES(?,?,?,?,?,?,?)" +
            " ON DUPLICATE KEY UPDATE " +
            "quota_time=VALUES(quota_time), quota_volume=VALUES(quota_volume), quota_cron=VALUES(quota_cron)";
    public static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("MM/dd/yyyy - HH:mm:ss Z");
    /**
     * Assigned by subclasses, not here; every helper below logs through it.
     */
    protected Logger logger;
    protected Vertx vertx;
    protected JDBCClient radiusMysqlClient;
    protected JDBCClient pcrfMysqlClient;
    protected IMap<SessionKey, UserSessionValue> userMap;
    /**
     * Applied to every CoA request made in sendBrasCoa.
     */
    private final DeliveryOptions coaDeliveryOptions;

    public InitStrategy(Vertx vertx, JDBCClient radIOMysqlClient, JDBCClient pcrfMysqlClient,
                        IMap<SessionKey, UserSessionValue> userMap, DeliveryOptions coaDeliveryOptions) {
        this.vertx = vertx;
        this.radiusMysqlClient = radIOMysqlClient;
        this.pcrfMysqlClient = pcrfMysqlClient;
        this.userMap = userMap;
        this.coaDeliveryOptions = coaDeliveryOptions;
    }

    /**
     * Implementations must reply to the message on every path, since the sender waits on a
     * request.
     */
    abstract void execute(Message<JsonObject> message);

    /**
     * Runs a group query and then a service query on one connection, closing it before the handler
     * is called on every path after the connection is obtained. The handler gets the service
     * names, or a failure when a query fails or no services match.
     */
    protected void getServiceList(String name, String domain, Handler<AsyncResult<JsonArray>> handler) {
        String groupRequest = ServiceUtils.Companion.getGroupRequest(
                FreeradConst.RadGroupFields.groupname.name(),
                FreeradConst.RadGroupFields.groupdomain.name(),
                FreeradConst.RadTables.radusergroup.name(),
                FreeradConst.RadGroupFields.username.name(),
                FreeradConst.RadGroupFields.userdomain.name());
        radiusMysqlClient.getConnection(connr -> {
            // No connection exists on this path, so nothing is closed before failing.
            if (connr.failed() || connr.result() == null) {
                handler.handle(Future.failedFuture(connr.cause()));
                return;
            }
            SQLConnection conn = connr.result();
            // Domains are stored reversed, so "example.com" is looked up as "moc.elpmaxe".
            JsonArray groupParams = new JsonArray()
                    .add(name)
                    .add(new StringBuffer(domain).reverse().toString());
            JsonArray serviceParams = new JsonArray();
            conn.queryWithParams(groupRequest, groupParams, grRs -> {
                        if (grRs.succeeded()) {
                            String table;
                            String column;
                            // When the user belongs to a group, only the first group row is used
                            // and services are read from radgroupreply by group name and domain.
                            // Otherwise they are read from radreply by the user's own name and
                            // reversed domain.
                            if (grRs.result().getResults() != null && !grRs.result().getResults().isEmpty()) {
                                JsonArray group = grRs.result().getResults().get(0);
                                serviceParams.add(group.getString(0)).add(group.getString(1));
                                table = FreeradConst.RadTables.radgroupreply.name();
                                column = FreeradConst.RadGroupFields.groupname.name();
                            } else {
                                serviceParams.add(name).add(new StringBuffer(domain).reverse().toString());
                                table = FreeradConst.RadTables.radreply.name();
                                column = FreeradConst.RadFields.username.name();
                            }
                            // Third parameter: only reply rows for this attribute are returned.
                            serviceParams.add("Cisco-Account-Info");
                            String servRequest = ServiceUtils.Companion.getServiceRequest(FreeradConst.RadFields.value.name(), table, column,
                                    FreeradConst.RadFields.domain.name(), FreeradConst.RadFields.attribute.name());
                            conn.queryWithParams(servRequest, serviceParams,
                                    rs -> {
                                        if (rs.succeeded()) {
                                            // No matching rows is reported as a failure, not as an
                                            // empty list.
                                            if (rs.result().getResults() == null || rs.result().getResults().isEmpty()) {
                                                SqlTools.Companion.closeRx(conn, logger, it -> handler.handle(Future.failedFuture(
                                                        new Exception(PcrfErrorCode.noServicesAssignedToUser.getMsg(
                                                                null, name, domain, serviceParams)))));
                                            } else {
                                                // Values of length 0 or 1 add nothing, so the result
                                                // can still be empty even though rows were returned.
                                                JsonArray services = new JsonArray();
                                                for (JsonArray attr : rs.result().getResults()) {
                                                    String service = attr.getString(0);
                                                    // drop the first character of the attribute value
                                                    if (service.length() > 1) {
                                                        services.add(service.substring(1));
                                                    }
                                                }
                                                SqlTools.Companion.closeRx(conn, logger, it -> handler.handle(Future.succeededFuture(services)));
                                            }
                                        } else {
                                            SqlTools.Companion.closeRx(conn, logger, it -> {
                                                logger.error("Can't get service", rs.cause());
                                                handler.handle(Future.failedFuture(rs.cause()));
                                            });
                                        }
                                    }
                            );
                        } else {
                            SqlTools.Companion.closeRx(conn, logger, it -> {
                                logger.error("Can't get user tariff", grRs.cause());
                                handler.handle(Future.failedFuture(grRs.cause()));
                            });
                        }
                    }
            );
        });
    }

    /**
     * One request per session key, each tied to its own promise. Every promise completes whether
     * its CoA succeeded or failed, so Future.all finishes once all replies or failures have
     * arrived. The message then gets success even when some CoAs failed, because those failures
     * are only logged. A null or empty key set gets sessionToCoaNotFound along with the original
     * body.
     */
    protected void sendBrasCoa(Set<SessionKey> keys, Message<JsonObject> message) {
        if (keys != null && !keys.isEmpty()) {
            List<Future<Void>> futures = new ArrayList<>();
            keys.forEach(sessionKey -> {
                Promise<Void> promise = Promise.promise();
                futures.add(promise.future());
                // The BRAS address, VRF and session id come from the session key, so each request
                // targets exactly one session.
                JsonObject command = new JsonObject()
                        .put(JsonMsgLabel.command.name(), PcrfCommand.sendBrasCoa.name())
                        .put(JsonMsgLabel.subCommand.name(), CoaCmd.servicesReauth.name())
                        .put(JsonMsgLabel.nas_ip.name(), sessionKey.getBrasIp())
                        .put(JsonMsgLabel.vrf.name(), sessionKey.getVrf())
                        .put(JsonMsgLabel.session.name(), sessionKey.getSessionId());
                logger.debug("Send command: {}", command);
                vertx.eventBus().<JsonObject>request("bras.coa.executor.verticle", command, coaDeliveryOptions, coaR -> {
                    if (coaR.succeeded()) {
                        JsonObject coaResponse = coaR.result().body();
                        logger.debug("CoA command {} response {}", command, coaResponse);
                    } else {
                        JsonObject json = PcrfJsonTools.checkJsonMessage(coaR.cause());
                        logger.error("CoA command {} failed response {}", json.encode(), coaR.cause().getMessage());
                    }
                    // Completing on both branches keeps one failed CoA from blocking the final
                    // reply.
                    promise.complete();
                });
            });
            // onComplete fires on success or failure of the combined future, and both reply
            // success.
            Future.all(futures).onComplete(r -> PcrfJsonTools.replyRxDebug(message, PcrfErrorCode.success, logger));
        } else {
            PcrfJsonTools.replyRxDebug(message, PcrfErrorCode.sessionToCoaNotFound, logger, message.body());
        }
    }

    /**
     * Quotas of zero or below are omitted. For example, time 3600 with volume 0 gives only
     * service_domain and quota_time 3600. A missing quota later reads as null in
     * reinitServiceListInDatabase and is stored as NULL.
     */
    protected JsonObject initQuotaWithoutCron(ServiceProfileObj serviceProfile) {
        JsonObject service = new JsonObject()
                .put(JsonMsgLabel.service_domain.name(), serviceProfile.getDomain());
        if (serviceProfile.getQuotaTime() > 0) {
            service.put(JsonMsgLabel.quota_time.name(), serviceProfile.getQuotaTime());
        }
        if (serviceProfile.getQuotaVolume() > 0) {
            service.put(JsonMsgLabel.quota_volume.name(), serviceProfile.getQuotaVolume());
        }
        return service;
    }

    /**
     * Returns null, not a Single, for a null profile, so callers must check before subscribing.
     * With a cron reset rule, the time verticle is asked for the next reset time in the user's
     * domain, and its reply's quota_cron is added to the quota JSON.
     */
    protected Single<JsonObject> initService(ServiceProfileObj serviceProfile, String userDomain) {
        if (serviceProfile == null) {
            return null;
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
                        service.put(JsonMsgLabel.quota_cron.name(), time);
                        return service;
                    });
        }
        return Single.just(initQuotaWithoutCron(serviceProfile));
    }

    /**
     * Builds one seven-value parameter array per service and runs them as a single batch on a new
     * PCRF connection. The Single emits the per-row counts returned by the batch.
     */
    protected Single<List<Integer>> reinitServiceListInDatabase(String userName, String userDomain, List<JsonObject> serviceJsonList){
        List<JsonArray> sqlBatchInsertParams = serviceJsonList.stream().map(serviceJson -> {
            String serviceName = serviceJson.getString(JsonMsgLabel.service_name.name());
            String serviceDomain = serviceJson.getString(JsonMsgLabel.service_domain.name());
            String quotaCron = serviceJson.getString(JsonMsgLabel.quota_cron.name());
            String quotaCronValue = quotaCron;
            if (quotaCron != null) {
                // A present quota_cron must be ISO-8601 local date-time text. The stream runs
                // before any Single exists, so a parse failure is thrown from this method itself
                // rather than signalled as an error of the returned Single.
                quotaCronValue = LocalDateTime.parse(quotaCron).toString();
            }
            Long quotaTime = serviceJson.getLong(JsonMsgLabel.quota_time.name());
            Long quotaVolume = serviceJson.getLong(JsonMsgLabel.quota_volume.name());
            JsonArray sqlParams = new JsonArray();
            sqlParams
                    .add(userName)
                    .add(userDomain)
                    .add(serviceName)
                    .add(serviceDomain)
                    .add(quotaTime)
                    .add(quotaVolume)
                    .add(quotaCronValue);
            return sqlParams;
        }).toList();
        // doAfterTerminate closes the connection after the batch either succeeds or fails.
        return pcrfMysqlClient.rxGetConnection()
                .flatMap(connection -> connection
                        .rxBatchWithParams(
                                REINIT_SERVICES_DUPLICATE_UPDATE,
                                sqlBatchInsertParams
                        ).doAfterTerminate(connection::close)
                );
    }
}
