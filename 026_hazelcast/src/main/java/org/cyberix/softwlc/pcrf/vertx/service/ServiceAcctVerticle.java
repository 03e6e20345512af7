/*
 * Accepts accounting packets and JSON admin commands on two Vert.x event-bus addresses, and keeps
 * per-user service quotas in a MySQL services table. For an Accounting-Stop packet, it finds the
 * user through the Hazelcast sessions map, which is keyed by nas_ip, vrf and parent session id. It
 * then resolves the tariff domain through ServiceStorage, optionally maps the service to a script
 * step, subtracts used time and octets, zeroes any negative quotas and sends a services-reauth CoA
 * when something expired. The admin commands list quota rows, reset one service's quotas from its
 * profile, or send a services-reauth CoA to sessions. All handlers share the clients, maps and
 * logger that start assigns, so no message can be handled before start has run.
 */
package org.cyberix.softwlc.pcrf.vertx.service;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.query.impl.predicates.SqlPredicate;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.vertx.core.AsyncResult;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.sql.ResultSet;
import io.vertx.reactivex.core.AbstractVerticle;
import io.vertx.reactivex.core.RxHelper;
import io.vertx.reactivex.core.eventbus.Message;
import io.vertx.reactivex.core.shareddata.LocalMap;
import io.vertx.reactivex.ext.jdbc.JDBCClient;
import io.vertx.reactivex.ext.sql.SQLConnection;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd;
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.common.service.ServiceProfileObj;
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2;

import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey;
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue;
import org.cyberix.softwlc.pcrf.pools.radius.ServiceStorage;
import org.cyberix.softwlc.pcrf.tools.JsonCollector;
import org.cyberix.softwlc.pcrf.vertx.script.util.ScriptsUtils;
import org.cyberix.softwlc.pcrf.vertx.service.util.ServiceUtils;

public class ServiceAcctVerticle extends AbstractVerticle {

  /**
   * Columns are read back by position (0 time, 1 volume, 2 cron) in processUserServiceProfile, so
   * their order here must not change.
   */
  public static final String SELECT_SERVICE_QUOTAS_BY_USERNAME_USERDOMAIN_SERVICENAME_SERVICEDOMAIN =
      "SELECT quota_time, quota_volume, quota_cron FROM services" +
          " WHERE user_name=? AND user_domain=? AND service_name=? AND service_domain=?";

  /**
   * getServicePersonal appends an optional WHERE clause, then LIMIT and OFFSET, and reads columns
   * 0 to 6 by position in this exact order.
   */
  public static final String SELECT_FULL_SERVICE_BASE_QUERY =
      "SELECT user_name, user_domain, service_name, service_domain, quota_time, quota_volume, quota_cron FROM services";

  /**
   * Placeholder order is new time, new volume, user name, user domain, service name;
   * updateQuotasAtDatabase builds its parameter array in that same order.
   */
  public static final String UPDATE_QUOTAS =
      "UPDATE services SET quota_time=?, quota_volume=? WHERE user_name=? AND user_domain=? AND service_name=?";

  /**
   * Matches every service row of the user whose time quota is at or below zero, not only the
   * service just accounted; the id in column 0 feeds UPDATE_EXPIRED_TIME_TO_ZERO.
   */
  public static final String SELECT_EXPIRED_QUOTA_TIME =
      "SELECT id FROM services WHERE user_name=? AND user_domain=? AND quota_time <= 0";

  /**
   * Volume counterpart of the time query: it selects ids of all the user's rows whose quota_volume
   * is zero or negative.
   */
  public static final String SELECT_EXPIRED_QUOTA_VOLUME =
      "SELECT id FROM services WHERE user_name=? AND user_domain=? AND quota_volume <= 0";

  /**
   * Run as a batch with one single-element parameter array per expired id, which clamps overdrawn
   * time quotas such as -400 back to 0.
   */
  public static final String UPDATE_EXPIRED_TIME_TO_ZERO =
      "UPDATE services SET quota_time=0 WHERE id=?";

  public static final String UPDATE_EXPIRED_VOLUME_TO_ZERO =
      "UPDATE services SET quota_volume=0 WHERE id=?";

  /**
   * Assigned in start rather than at declaration, so every handler depends on start having run
   * first.
   */
  private Logger logger;
  /**
   * Client for the "radius" database; it is only handed to ServiceStorage to resolve a user's
   * tariff (service) domain.
   */
  private JDBCClient mysql;
  /**
   * Distributed Hazelcast sessions map; both the accounting path and the reinit commands look up
   * the user's name and domain here by nas_ip, vrf and session id.
   */
  private IMap<SessionKey, UserSessionValue> userMap;
  /**
   * Vert.x local shared map from a script key (title plus tariff domain) to an ordered array of
   * step service names; this verticle only reads it.
   */
  private LocalMap<String, JsonArray> scriptsMap;
  /**
   * Delivery options read from config and used for every request to bras.coa.executor.verticle.
   */
  private DeliveryOptions coaDeliveryOptions;
  /**
   * Client for the "sql.pcrf" database that holds the services table with the quota columns.
   */
  private JDBCClient pcrfMysqlClient;

  @Override
  public void start(Promise<Void> startPromise) {
    logger = LogManager.getLogger(ServiceAcctVerticle.class);
    initScriptsMap();

    // Both clients are created through the shared factory under fixed names; when config lacks the
    // section, the DbConst or PcrfConst defaults are used.
    pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf");
    mysql = MySqlClientFactoryVersion2.createShared(vertx, config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT), "radius");

    // Takes the first Hazelcast instance already running in this JVM; if none exists, next()
    // throws NoSuchElementException and start fails before any consumer is registered.
    HazelcastInstance hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next();
    userMap = hazelcast.getMap(PcrfDatabase.sessions.name());
    coaDeliveryOptions = PcrfConst.coaDeliveryOptions(config());
    // One future per consumer registration; start is reported done only after both handlers are
    // registered.
    ArrayList<Future<Void>> futures = new ArrayList<>(2);

    final Promise<Void> promise = Promise.promise();
    futures.add(promise.future());
    // completionHandler fires once the registration has propagated, so the promise tracks
    // readiness rather than the call itself.
    vertx.eventBus().consumer("service.acct.verticle", this::processMessage).completionHandler(e -> {
      if (e.succeeded()) {
        promise.complete();
      } else {
        logger.error("Error while open consumer %s".formatted("service.acct.verticle"), e.cause());
        promise.fail(e.cause());
      }
    });

    final Promise<Void> promiseJsonConsumer = Promise.promise();
    futures.add(promiseJsonConsumer.future());
    vertx.eventBus().consumer("service.acct.verticle.json", this::processJsonMessage).completionHandler(e -> {
      if (e.succeeded()) {
        promiseJsonConsumer.complete();
      } else {
        logger.error("Error while open consumer %s".formatted("service.acct.verticle.json"), e.cause());
        promiseJsonConsumer.fail(e.cause());
      }
    });

    // Future.all succeeds only when both registrations succeed, and fails with the first failure
    // cause otherwise.
    CompositeFuture cf = Future.all(futures);
    cf.onComplete(event -> {
      if (event.succeeded()) {
        // The implementation version comes from the jar manifest and is printed as null when the
        // package carries none.
        logger.error("Started. Version: %s".formatted(getClass().getPackage().getImplementationVersion()));
        startPromise.complete();
      } else {
        startPromise.fail(event.cause());
      }
    });
  }

  private void initScriptsMap() {
    scriptsMap = vertx.sharedData().getLocalMap("PCRF_SCRIPTS");
  }

  /**
   * Only a "service-auth" packet whose acct_status is 2 goes on to quota processing; every other
   * packet, and any exception raised synchronously, is answered with an empty JSON object.
   */
  private void processMessage(Message<JsonObject> message) {
    JsonObject acct = message.body();
    try {
      String subcmd = acct.getString(JsonMsgLabel.subscriberCommand.name());
      // getInteger throws ClassCastException when acct_status is not numeric, and the catch below
      // turns that into an empty reply.
      Integer status = acct.getInteger(JsonMsgLabel.acct_status.name());
      if (status != null) {
        if ("service-auth".equals(subcmd)) {
          if (status.intValue() == 2) { // Accounting-Stop
            processAccountingStop(message);
          } else {
            logger.error("Unexpected %s at %s".formatted(JsonMsgLabel.acct_status.name(), acct));
            message.reply(new JsonObject());
          }
        } else {
          logger.error("Unexpected %s '%s' at %s".formatted(JsonMsgLabel.subscriberCommand.name(), subcmd, acct));
          message.reply(new JsonObject());
        }
      } else {
        logger.error("Incomplete packet %s".formatted(acct));
        message.reply(new JsonObject());
      }
    } catch (Exception e) {
      logger.error("Error while process acct packet %s".formatted(acct), e);
      message.reply(new JsonObject());
    }
  }

  /**
   * Dispatches admin commands by the enum name in "command"; the reinit and reset commands differ
   * only in whether a CoA is sent afterwards.
   */
  private void processJsonMessage(Message<JsonObject> message) {
    JsonObject request = message.body();
    String commandStr = request.getString(JsonMsgLabel.command.name());
    try {
      // valueOf throws IllegalArgumentException for an unknown name and NullPointerException when
      // "command" is missing; both are answered as unexpectedCommand.
      PcrfCommand command = PcrfCommand.valueOf(commandStr);
      switch (command) {
        case getServicePersonal -> getServicePersonal(message);
        case reinitOneServicePersonal -> reinitOneServicePersonal(message,true); // with CoA
        case resetOneServicePersonal -> reinitOneServicePersonal(message,false); // without CoA
        // Unlike the other commands, this one completes through a callback, and this lambda turns
        // the callback result into the reply.
        case reauthOneServicePersonal -> reauthOneServicePersonal(message.body(), r -> {
          if (r.succeeded()) {
            message.reply(r.result());
          } else {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.internalServerError, message, r.cause(), logger, "reauthOneServicePersonal");
          }
        });
        // Reached for valid PcrfCommand values that this verticle does not serve.
        default ->
          PcrfJsonTools.replyRxFail(PcrfErrorCode.unexpectedCommand, message, null, logger, command.name(), "service.acct.verticle.json");
      }
    } catch (IllegalArgumentException | NullPointerException ie) {
      PcrfJsonTools.replyRxFail(PcrfErrorCode.unexpectedCommand, message, ie, logger, commandStr);
    }
  }

  /**
   * Find session, sub_name, sub_domain by parent_session_id
   */
  private void processAccountingStop(Message<JsonObject> message) {
    // The packet must carry parent_session_id and nas_ip; the found session supplies user_name and
    // user_domain, which are written into the body before the script or quota processing reads
    // them.
    JsonObject acct = message.body();

    logger.debug("Process quotas from %s".formatted(acct));

    String parentSessionId = acct.getString(JsonMsgLabel.parent_session_id.name());
    String nasIp = acct.getString(JsonMsgLabel.nas_ip.name());
    // vrf falls back to "1" when the packet does not include it.
    String vrf = acct.getString(JsonMsgLabel.vrf.name(), "1");
    if (parentSessionId != null && nasIp != null && vrf != null) {
      SessionKey sessionKey = new SessionKey(nasIp, vrf, parentSessionId);
      // getAsync does not block the event loop; whenCompleteAsync runs the callback asynchronously
      // through the stage's default executor.
      userMap.getAsync(sessionKey).whenCompleteAsync((sessionVal, throwable) -> {
        if (throwable == null) {
          if (sessionVal != null) {
            // Both name and domain are required because the quota rows and the tariff-domain
            // lookup are keyed on them.
            if (sessionVal.getName() != null && sessionVal.getDomain() != null) {
              acct.put(JsonMsgLabel.user_name.name(), sessionVal.getName());
              acct.put(JsonMsgLabel.user_domain.name(), sessionVal.getDomain());
              processScriptProfile(message);
            } else {
              logger.error("User session name/domain not found by key %s. Can't process quotas.: %s".formatted(sessionKey, sessionVal));
              message.reply(new JsonObject());
            }
          } else {
            logger.error("User session not found by key '%s'. Can't process quotas.".formatted(sessionKey));
            message.reply(new JsonObject());
          }
        } else {
          logger.error("Failed to get session by key %s".formatted(sessionKey), throwable);
          // A storage failure is answered with a failure code, whereas a missing session only gets
          // an empty reply.
          message.fail(PcrfErrorCode.mysqlStorageError.getCode(), "Failed to get session by key");
        }
      });
    } else {
      logger.error("Incomplete packet %s".formatted(acct));
      message.reply(new JsonObject());
    }
  }

  /**
   * Loads the current quotas of the exact service row (user, user domain, service, service domain)
   * and passes them to updateQuotasAtDatabase. It emits whether a CoA is needed. When service_name
   * is null or no row matches, it replies with an empty object and emits false.
   */
  private Single<Boolean> processUserServiceProfile(Message<JsonObject> message, JsonObject updatedMessageBody) {
    String userName = updatedMessageBody.getString(JsonMsgLabel.user_name.name());
    String userDomain = updatedMessageBody.getString(JsonMsgLabel.user_domain.name());
    String serviceName = updatedMessageBody.getString(JsonMsgLabel.service_name.name());
    String serviceDomain = updatedMessageBody.getString(JsonMsgLabel.service_domain.name());
    if (serviceName == null) {
      logger.debug("ServiceName was null in packet %s".formatted(updatedMessageBody));
      message.reply(new JsonObject());
      return Single.just(false);
    }

    JsonArray sqlParams = new JsonArray().add(userName).add(userDomain).add(serviceName).add(serviceDomain);
    // observeOn moves each later step onto Vert.x worker threads, so the chained database calls
    // never run on the event loop.
    return pcrfMysqlClient.rxGetConnection().observeOn(RxHelper.blockingScheduler(vertx))
        .flatMap(connection -> {
          // The query yields a Maybe; toSingle with an empty JsonArray turns "no row" into an
          // empty array, which the isEmpty branch below handles.
          return connection.rxQuerySingleWithParams(SELECT_SERVICE_QUOTAS_BY_USERNAME_USERDOMAIN_SERVICENAME_SERVICEDOMAIN,
                  sqlParams).toSingle(new JsonArray())
              .observeOn(RxHelper.blockingScheduler(vertx))
              .flatMap(result -> {
                if (!result.isEmpty()) {
                  // Positions 0, 1 and 2 follow the column order of the SELECT; NULL columns
                  // become null Longs or Strings.
                  Long quotaTime = result.getLong(0);
                  Long quotaVolume = result.getLong(1);
                  String quotaCron = result.getString(2);

                  JsonObject serviceObject = new JsonObject();
                  serviceObject.put(JsonMsgLabel.user_name.name(), userName);
                  serviceObject.put(JsonMsgLabel.user_domain.name(), userDomain);
                  serviceObject.put(JsonMsgLabel.service_name.name(), serviceName);
                  serviceObject.put(JsonMsgLabel.service_domain.name(), serviceDomain);
                  serviceObject.put(JsonMsgLabel.quota_time.name(), quotaTime);
                  serviceObject.put(JsonMsgLabel.quota_volume.name(), quotaVolume);
                  serviceObject.put(JsonMsgLabel.quota_cron.name(), quotaCron);

                  // The same connection is passed on so the UPDATE and the expired-quota queries
                  // reuse it before it is closed.
                  return updateQuotasAtDatabase(serviceObject, message, connection);
                } else {
                  logger.warn("Service instance not found for %s".formatted(updatedMessageBody));
                  message.reply(new JsonObject());
                  return Single.just(false);
                }
              })
              .doAfterTerminate(connection::close);
        });
  }

  /**
   * Computes new quotas by subtracting session_time from a positive quota_time and
   * output_octets_64 from a positive quota_volume. Quotas that are null, zero or negative are
   * written back unchanged. For example, quota_time 3600 with session_time 4000 gives -400, which
   * searchExpiredQuotas then clamps to 0 and reports as expired.
   */
  private Single<Boolean> updateQuotasAtDatabase(JsonObject service, Message<JsonObject> message, SQLConnection connection) {
    JsonObject acct = message.body();
    Long sessionTime = acct.getLong(JsonMsgLabel.session_time.name());
    Long outputOctets64 = acct.getLong(JsonMsgLabel.output_octets_64.name());

    String serviceName = service.getString(JsonMsgLabel.service_name.name());
    String userName = service.getString(JsonMsgLabel.user_name.name());
    String userDomain = service.getString(JsonMsgLabel.user_domain.name());

    Long quotaTime = service.getLong(JsonMsgLabel.quota_time.name());
    Long quotaVolume = service.getLong(JsonMsgLabel.quota_volume.name());

    Long newQuotaTime = quotaTime;
    // Only a positive stored quota is decremented, so a zero or negative value stays as it is no
    // matter how much was used.
    if (quotaTime != null && quotaTime > 0) {
      if (sessionTime != null) {
        newQuotaTime = newQuotaTime - sessionTime;
      }
    }
    Long newQuotaVolume = quotaVolume;
    // Same rule for volume; only output octets are counted against the volume quota.
    if (quotaVolume != null && quotaVolume > 0) {
      if (outputOctets64 != null) {
        newQuotaVolume = newQuotaVolume - outputOctets64;
      }
    }

    JsonArray quotasSqlParams = new JsonArray();
    // Order must match the UPDATE_QUOTAS placeholders exactly.
    quotasSqlParams.add(newQuotaTime).add(newQuotaVolume).add(userName).add(userDomain).add(serviceName);

    return connection.rxUpdateWithParams(UPDATE_QUOTAS, quotasSqlParams)
        .observeOn(RxHelper.blockingScheduler(vertx))
        .flatMap(res -> searchExpiredQuotas(acct, connection))
        .observeOn(RxHelper.blockingScheduler(vertx))
        .flatMap((needToSendCoa) -> {
          // The accounting sender gets its empty reply here, once the database work is done; any
          // CoA follows after this reply.
          message.reply(new JsonObject());
          return Single.just(needToSendCoa);
        });
  }

  /**
   * Runs the time check and then the volume check on the given connection. It zeroes every
   * matching row and emits true if either check found at least one row. Rows that already hold 0
   * also match, so for example ids 5 (time -400) and 9 (time 0) give the batch [[5],[9]], both are
   * set to 0 and the result is true.
   */
  private Single<Boolean> searchExpiredQuotas(JsonObject acct, SQLConnection connection) {
    String userName = acct.getString(JsonMsgLabel.user_name.name());
    String userDomain = acct.getString(JsonMsgLabel.user_domain.name());

    JsonArray sqlParams = new JsonArray().add(userName).add(userDomain);
    return connection.rxQueryWithParams(SELECT_EXPIRED_QUOTA_TIME, sqlParams)
        .flatMap(resultSet -> {
          // An empty result short-circuits to false without issuing a batch.
          if(resultSet != null && !resultSet.getResults().isEmpty()) {
            List<JsonArray> expiredTimeIds = resultSet.getResults()
                .stream()
                .map(array -> new JsonArray().add(array.getLong(0)))
                .collect(Collectors.toList());
            // One parameter array per id, for example [[5],[9]], so the batch runs the single-id
            // UPDATE once per expired row.
            return connection.rxBatchWithParams(UPDATE_EXPIRED_TIME_TO_ZERO, expiredTimeIds)
                .flatMap(res -> Single.just(true));
          } else {
            return Single.just(false);
          }
        })
        .flatMap(shouldSend -> connection.rxQueryWithParams(SELECT_EXPIRED_QUOTA_VOLUME, sqlParams)
            .flatMap(resultSet -> {
              if (resultSet != null && !resultSet.getResults().isEmpty()) {
                List<JsonArray> expiredVolumeIds = resultSet.getResults()
                    .stream()
                    .map(array -> new JsonArray().add(array.getLong(0)))
                    .collect(Collectors.toList());
                return connection.rxBatchWithParams(UPDATE_EXPIRED_VOLUME_TO_ZERO, expiredVolumeIds)
                    .flatMap(res -> Single.just(true));
              }
              // With no expired volume rows, the time check alone decides the result.
              return Single.just(shouldSend);
            }));
  }

  /**
   * Sends one servicesReauth CoA for the parent session to bras.coa.executor.verticle. The service
   * name sent is the script title, not the resolved step name. The Completable completes when a
   * reply arrives, and a request error is logged and then propagated.
   */
  private Completable sendServiceReauthCoA(JsonObject messageBody, String scriptTitle) {
    String parentSessionId = messageBody.getString(JsonMsgLabel.parent_session_id.name());
    String nasIp = messageBody.getString(JsonMsgLabel.nas_ip.name());
    // Same default vrf "1" as the accounting path, so the CoA targets the same session key.
    String vrf = messageBody.getString(JsonMsgLabel.vrf.name(), "1");
    String userName = messageBody.getString(JsonMsgLabel.user_name.name());
    String userDomain = messageBody.getString(JsonMsgLabel.user_domain.name());

    logger.debug("Send CoA 'services-reauth' for %s@%s session %s/%s/%s".formatted(userName, userDomain, parentSessionId, vrf, nasIp));

    JsonObject command = new JsonObject()
        .put(JsonMsgLabel.command.name(), PcrfCommand.sendBrasCoa.name())
        .put(JsonMsgLabel.subCommand.name(), CoaCmd.servicesReauth.name())
        .put(JsonMsgLabel.nas_ip.name(), nasIp)
        .put(JsonMsgLabel.vrf.name(), vrf)
        .put(JsonMsgLabel.session.name(), parentSessionId)
        .put(JsonMsgLabel.service_name.name(), scriptTitle);

    return vertx.eventBus()
        .rxRequest("bras.coa.executor.verticle", command, coaDeliveryOptions)
        .doOnSuccess(message -> logger.debug("CoA command %s successfully response %s".formatted(command.encode(), message.body())))
        .doOnError(t -> logger.error("CoA command %s failed response %s".formatted(command.encode(), t.getMessage())))
        .ignoreElement();
  }

  /**
   * Requires service_name, the session key fields, and the user name and domain that
   * processAccountingStop filled in. It then resolves the tariff domain. If the script map has an
   * entry for (service_name, domain), it asks the script verticle for the current step and
   * accounts against that step's service name. Otherwise it accounts directly against
   * service_name.
   */
  private void processScriptProfile(Message<JsonObject> message) {
    JsonObject messageBody = message.body();

    String scriptTitle = messageBody.getString(JsonMsgLabel.service_name.name());
    if (scriptTitle == null) {
      String error = PcrfErrorCode.mandatoryParamNotFound.getMsg(null,
          JsonMsgLabel.service_name.name());
      logger.error("Error while process acct: %s".formatted(error));
      message.reply(new JsonObject());
      return;
    }

    String session = messageBody.getString(JsonMsgLabel.parent_session_id.name());
    String nasIp = messageBody.getString(JsonMsgLabel.nas_ip.name());
    String vrf = messageBody.getString(JsonMsgLabel.vrf.name(), "1");
    if (session == null || nasIp == null || vrf == null) {
      logger.error("Can't get params to find session (parent_session_id, nas_ip, vrf)");
      message.reply(new JsonObject());
      return;
    }
    SessionKey skey = new SessionKey(nasIp, vrf, session);
    // A blocking Hazelcast get; a null result is still passed on to rxGetServiceDomain.
    UserSessionValue usv = userMap.get(skey);

    String userDomain = messageBody.getString(JsonMsgLabel.user_domain.name());
    String userName = messageBody.getString(JsonMsgLabel.user_name.name());

    if (userName == null || userDomain == null) {
      logger.error("Can't get params to find user (user_name, user_domain)");
      message.reply(new JsonObject());
      return;
    }

    // Both subscription and result handling run on the blocking scheduler, so the storage lookup
    // and the code below stay off the event loop.
    ServiceStorage.getInstance().rxGetServiceDomain(userName, userDomain, usv, mysql, logger)
        .subscribeOn(RxHelper.blockingScheduler(vertx))
        .observeOn(RxHelper.blockingScheduler(vertx))
        .subscribe((tariffDomain) -> {
            if (tariffDomain == null) {
              logger.error("Service domain not found %s@%s".formatted(userName, userDomain));
              message.reply(new JsonObject());
              return;
            }

            // Written into the body because processUserServiceProfile reads service_domain from it
            // to pick the quota row.
            messageBody.put(JsonMsgLabel.service_domain.name(), tariffDomain);

            // Script entries are keyed by title and tariff domain together, so the same title can
            // map to different step lists in different domains.
            String key = ScriptsUtils.Companion.getKey(scriptTitle, tariffDomain);
            // An empty or missing script map means scripts are not in use at all, and the
            // single-step branch at the end runs instead.
            if (scriptsMap != null && !scriptsMap.isEmpty()) { // scripts used

              /* Check exists service script */
              JsonArray scriptBody = scriptsMap.get(key);
              if (scriptBody != null) {
                  JsonObject trackCmd = new JsonObject()
                      .put(JsonMsgLabel.command.name(), PcrfCommand.getScriptTrack.name())
                      .put(JsonMsgLabel.service_name.name(), scriptTitle)
                      .put(JsonMsgLabel.user_domain.name(), userDomain)
                      .put(JsonMsgLabel.user_name.name(), userName);

                  // Asks the script verticle for the user's current step index in this script; the
                  // reply's "step" field indexes scriptBody.
                  vertx.eventBus().request("script.request.verticle.cmd", trackCmd,
                      (AsyncResult<Message<JsonObject>> tr) -> {
                        if (tr.succeeded()) {
                          Integer stepId = tr.result().body().getInteger(JsonMsgLabel.step.name());
                          // The index must fall within the step array: with 3 steps, stepId 0 to 2
                          // is accepted and 3 is rejected with an empty reply.
                          if (stepId != null && stepId >= 0 && stepId < scriptBody.size()) {
                            String currStep = scriptBody.getString(stepId);
                            if (currStep != null) {
                              // A step named "again" is replaced by the first step in the array.
                              if ("again".equals(currStep)) {
                                currStep = scriptBody.getString(0);  // choose default step if not initialized method
                                logger.debug("Something strange - '%s' received; replace to 0 element '%s'".formatted("again", currStep));
                              }

                              logger.debug("Process service '%s' (replace %s at packet) for %s"
                                  .formatted(currStep, JsonMsgLabel.service_name.name(), messageBody));
                              // The quota row charged is the step's service row, while scriptTitle
                              // is kept for the CoA sent afterwards.
                              messageBody.put(JsonMsgLabel.service_name.name(), currStep);

                              // A CoA is sent only when the quota update found expired quotas; an
                              // error from either part reaches the error callback below.
                              processUserServiceProfile(message, messageBody)
                                  .flatMapCompletable((shouldSendServiceReauth) -> {
                                        if (shouldSendServiceReauth) {
                                          return sendServiceReauthCoA(messageBody, scriptTitle);
                                        }
                                        return Completable.complete();
                                      })
                                  .subscribe(
                                      () -> {
                                        logger.info("Successfuly processed script acct %s".formatted(scriptTitle));
                                      }, t -> {
                                        PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileProcessAcct, message, t.getCause(), logger, "find user service profile");
                                      });
                            } else {
                              logger.error("Null step received by stepId %s at %s while process %s".formatted(stepId, scriptBody, trackCmd));
                              message.reply(new JsonObject()); // Fail
                            }
                          } else {
                            logger.error("Wrong stepId %s received for %s while process %s".formatted(stepId, scriptBody, trackCmd));
                            message.reply(new JsonObject()); // Fail
                          }
                        } else {
                          logger.error("Error while process command: %s".formatted(trackCmd));
                          PcrfJsonTools.replyRxFail(PcrfErrorCode.acctProcessError, message, tr.cause(), logger, tr.cause().getMessage());
                        }
                      });
              } else { // script not used, single step
                processUserServiceProfile(message, messageBody)
                    .subscribe(res -> {
                      logger.info("Successfuly processed service acct %s".formatted(scriptTitle));
                    }, t -> {
                      PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileProcessAcct, message, t.getCause(), logger, "find user service profile");
                    });
              }
            } else {
              // Same single-step accounting when no scripts are loaded; no CoA is sent on this
              // path.
              processUserServiceProfile(message, messageBody)
                  .subscribe(res -> {
                    logger.info("Successfuly processed service acct %s".formatted(scriptTitle));
                  }, t -> {
                    PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileProcessAcct, message, t.getCause(), logger, "find user service profile");
                  });
            }
          }, e -> {
            // A failed tariff-domain lookup is answered as a storage error.
            logger.error("Error while getTariffDomain %s".formatted(e));
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, e, logger, "sql.auth.service", e.getMessage());
          }
      );
  }

  /**
   * Получить услуги всех абонентов по фильтрам (или всех)
   * @param message - request message:
   * {
   *   "command" : "getServicePersonal",
   *   @fakeOption
   *   "limit" : 10,
   *   @option
   *   "offset" : 0,
   *   @option
   *   "user_name" : "user1",
   *   @option
   *   "user_domain" : "domain.example"
   * }
   */
  private void getServicePersonal(Message<JsonObject> message) {
    JsonObject request = message.body();

    // limit and offset are Integers from the request or DbConst defaults, and they are appended to
    // the SQL as numbers rather than bound.
    Integer limit = request.getInteger(JsonMsgLabel.limit.name(), DbConst.DEF_LIMIT);
    Integer offset = request.getInteger(JsonMsgLabel.offset.name(), DbConst.DEF_OFFSET);

    // Only user_name and user_domain can filter; omitting both returns a page of all rows.
    Map<String, String> filtersMap = new HashMap<>();

    String userName = request.getString(JsonMsgLabel.user_name.name());
    if (userName != null) {
      filtersMap.put(JsonMsgLabel.user_name.name(), userName);
    }

    String userDomain = request.getString(JsonMsgLabel.user_domain.name());
    if (userDomain != null) {
      filtersMap.put(JsonMsgLabel.user_domain.name(), userDomain);
    }

    JsonArray selectParams = new JsonArray();
    // whereClause fills selectParams in the same order it writes the "=?" terms, so the positional
    // binding stays aligned whatever order the HashMap iterates in. For example, limit 10 and
    // user_name "user1" give "... FROM services WHERE user_name=? LIMIT 10 OFFSET 0" with params
    // ["user1"].
    String queryFiltersFromMap = whereClause(filtersMap, selectParams);
    String selectQuery = new StringBuilder(SELECT_FULL_SERVICE_BASE_QUERY)
        .append(queryFiltersFromMap)
        .append(" LIMIT ")
        .append(limit)
        .append(" OFFSET ")
        .append(offset)
        .toString();

    pcrfMysqlClient.queryWithParams(selectQuery, selectParams, ar -> {
      if (ar.succeeded()) {
        JsonObject reply = new JsonObject();
        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);
        reply.put(JsonMsgLabel.limit.name(), limit);
        reply.put(JsonMsgLabel.offset.name(), offset);

        ResultSet resultSet = ar.result();
        // With no rows, the reply still carries amount 0 and an empty data array, together with
        // success status.
        int amount = 0;
        JsonArray services = new JsonArray();
        List<JsonArray> results = resultSet.getResults();
        if (results != null && !results.isEmpty()) {
          // Each row maps by column position to a JSON object, and JsonCollector gathers the
          // objects into a JsonArray.
          services = results.stream()
              .map(array -> {
                String selectedUserName = array.getString(0);
                String selectedUserDomain = array.getString(1);
                String serviceName = array.getString(2);
                String serviceDomain = array.getString(3);
                Long quotaTime = array.getLong(4);
                Long quotaVolume = array.getLong(5);
                String quotaCron = array.getString(6);

                return new JsonObject()
                    .put(JsonMsgLabel.user_name.name(), selectedUserName)
                    .put(JsonMsgLabel.user_domain.name(), selectedUserDomain)
                    .put(JsonMsgLabel.service_name.name(), serviceName)
                    .put(JsonMsgLabel.service_domain.name(), serviceDomain)
                    .put(JsonMsgLabel.quota_time.name(), quotaTime)
                    .put(JsonMsgLabel.quota_volume.name(), quotaVolume)
                    .put(JsonMsgLabel.quota_cron.name(), quotaCron);
              }).collect(new JsonCollector());
          amount = services.size();
        }
        reply.put(JsonMsgLabel.amount.name(), amount).put(JsonMsgLabel.data.name(), services);
        message.reply(reply);
      } else {
        // A query failure is answered with mysqlStorageError and the driver's message.
        PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, ar.cause(), logger, "cyberix_pcrf.service", ar.cause().getMessage());
      }
    });
  }

  /**
   * Сбросить квоты услуги абонента на значения из профиля услуги, а при наличии крона - пересчитать и время сброса
   *
   * @param next - result handler: <b>boolean</b> - true if reinit success
   */
  private void reinitQuotas(
      String userName, String userDomain, String serviceName, ServiceProfileObj serviceProfile, Handler<AsyncResult<Boolean>> next) {
    // A profile with no positive time, no positive volume and no cron has nothing to reset, so
    // false is returned without touching the database.
    if (serviceProfile.getQuotaTime() <= 0 && serviceProfile.getQuotaVolume() <= 0 && serviceProfile.getQuotaCronReset() == null) {
      next.handle(Future.succeededFuture(false));
    } else if (serviceProfile.getQuotaCronReset() != null){

      // With a cron, the next reset time is first requested from "time.veticle"; its quota_cron
      // reply must be an ISO local date-time that LocalDateTime.parse accepts.
      vertx.eventBus().rxRequest("time.veticle", new JsonObject()
          .put(JsonMsgLabel.quota_cron.name(), serviceProfile.getQuotaCronReset())
          .put(JsonMsgLabel.command.name(), PcrfCommand.getNextTime.name())
          .put(JsonMsgLabel.user_domain.name(), userDomain)
      ).subscribe((s) -> {
            String time = ((JsonObject) s.body()).getString(JsonMsgLabel.quota_cron.name());
            String formattedTime = LocalDateTime.parse(time).toString();
            initQuotas(userName, userDomain, serviceProfile, formattedTime, serviceName, next);
          }
          ,(e) -> {
            logger.error("Error while get cronTime, quotas not init");
            // The time request failing is the only case here that completes the handler with a
            // failed future.
            next.handle(Future.failedFuture(e));
          });
    } else {
      // Without a cron, the quotas are reset and no time is stored, so time stays null.
      initQuotas(userName, userDomain, serviceProfile, null, serviceName, next);
    }
  }

  /**
   * Builds an UPDATE whose SET lists only the positive profile quotas and, when a cron exists,
   * quota_cron=TIMESTAMP(?). The WHERE clause matches user, user domain, service and the profile's
   * domain. For example, time 3600, volume 0 and a cron with time T give SET quota_time=?,
   * quota_cron=TIMESTAMP(?) with params [3600, T] followed by the four filter values. reinitQuotas
   * never calls this with all three unset, which would leave SET empty.
   */
  private void initQuotas(String userName, String userDomain, ServiceProfileObj
      serviceProfile, String time, String serviceName, Handler<AsyncResult<Boolean>> handler) {
    Map<String, String> filtersMap = new HashMap<>();
    filtersMap.put(JsonMsgLabel.user_name.name(), userName);
    filtersMap.put(JsonMsgLabel.user_domain.name(), userDomain);
    filtersMap.put(JsonMsgLabel.service_name.name(), serviceName);
    filtersMap.put(JsonMsgLabel.service_domain.name(), serviceProfile.getDomain());

    // SET values are added before whereClause appends the filter values, because the placeholders
    // are bound by position.
    JsonArray updateParams = new JsonArray();

    StringJoiner setQuotasJoiner = new StringJoiner(", ");
    if (serviceProfile.getQuotaTime() > 0) {
      StringBuilder quotaTimeSet = new StringBuilder(JsonMsgLabel.quota_time.name())
          .append("=?");
      setQuotasJoiner.add(quotaTimeSet);
      updateParams.add(serviceProfile.getQuotaTime());
    }

    if (serviceProfile.getQuotaVolume() > 0) {
      StringBuilder quotaVolumeSet = new StringBuilder(JsonMsgLabel.quota_volume.name())
          .append("=?");
      setQuotasJoiner.add(quotaVolumeSet);
      updateParams.add(serviceProfile.getQuotaVolume());
    }

    if (serviceProfile.getQuotaCronReset() != null) {
      StringBuilder quotaCronSet = new StringBuilder(JsonMsgLabel.quota_cron.name())
          .append("=").append("TIMESTAMP(?)");
      setQuotasJoiner.add(quotaCronSet);
      // The time string is bound as a parameter and converted by the database's TIMESTAMP
      // function.
      updateParams.add(time);
    }

    String queryFiltersFromMap = whereClause(filtersMap, updateParams);

    String query = new StringBuilder()
        .append("UPDATE ")
        .append(PcrfDatabase.services.name())
        .append(" SET ")
        .append(setQuotasJoiner)
        .append(" ")
        .append(queryFiltersFromMap)
        .toString();

    logger.debug("Init quotas with query: %s".formatted(query));

    pcrfMysqlClient.updateWithParams(query, updateParams, ur -> {
      if (ur.succeeded()) {
        logger.debug("Init quotas successfully with query %s".formatted(query));
        handler.handle(Future.succeededFuture(true));
      } else {
        logger.error(PcrfErrorCode.mysqlStorageError.getMsg(null, "cyberix_pcrf.service", ur.cause().getMessage()), ur.cause());
        // A database failure is logged and reported as a succeeded future holding false, not as a
        // failed future.
        handler.handle(Future.succeededFuture(false));
      }
    });
  }

  /**
   * Turns each map entry into "column=?" joined by AND, and adds the value to params in the same
   * iteration order. An empty map yields "" because of setEmptyValue, and one entry yields " WHERE
   * user_name=?". Column names are concatenated into the SQL, so only the fixed JsonMsgLabel names
   * used by the callers go in as keys.
   */
  private static String whereClause(Map<String, String> filters, JsonArray params) {
    StringJoiner joiner = new StringJoiner(" AND ", " WHERE ", "");
    joiner.setEmptyValue("");
    filters.forEach((column, value) -> {
      joiner.add(column + "=?");
      params.add(value);
    });
    return joiner.toString();
  }

  private void reinitOneServiceHandler(String userName, String userDomain, String serviceName,
      Message<JsonObject> message, Set<SessionKey> keys, boolean withCoa) {
    // The session value of one key (the only key in the single-session case) helps resolve the
    // tariff domain; with no keys, null is passed instead.
    UserSessionValue usv = (keys == null || keys.isEmpty()) ? null : userMap.get(keys.iterator().next());
    ServiceStorage.getInstance().rxGetServiceDomain(userName, userDomain, usv, mysql, logger)
        .subscribe(tariffDomain -> {
          if (tariffDomain == null) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.cantGetUserTariffDomain, message, null, logger, userName, userDomain);
            return;
          }
          // The service profile is looked up by name within the resolved tariff domain and
          // supplies the default quotas and cron.
          ServiceProfileObj serviceProfile = ServiceStorage.getInstance().getService(serviceName, tariffDomain);
          if (serviceProfile != null) {
            // Once the reinit callback has run, either the CoA results or a plain success status
            // are sent as the reply.
            reinitQuotas(userName, userDomain, serviceName, serviceProfile, (AsyncResult<Boolean> ur) -> {
              if (withCoa) {
                sendBrasCoa(keys, serviceName, (AsyncResult<JsonObject> br) -> {
                  if (br.succeeded() && br.result() != null) {
                    message.reply(br.result());
                  } else {
                    PcrfJsonTools.replyRxFail(PcrfErrorCode.internalServerError, message, br.cause(), logger);
                  }
                });
              } else {
                PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success);
              }
            });
          } else {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.serviceNotFound, message, null, logger, serviceName, tariffDomain);
          }
        }, e -> {
          PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, e, logger, "radius", e != null ? e.getMessage() : "UNKNOWN");
        });
  }

  /**
   * Сброс квот на дефолтные для услуги абонента
   *
   * @param message - request message:
   *                {
   *                "command" : "reinitOneServicePersonal",
   *                @fakeOption
   *                "user_name" : "user1",
   *                @fakeOption (или session, nas_ip и vrf)
   *                "user_domain" : "domain.example",
   *                @mandatory
   *                "service_name" : "ip_accounting"
   *                }
   */
  private void reinitOneServicePersonal(Message<JsonObject> message, boolean withCoa) {
    // Two ways to pick the user: a session triple (session, nas_ip, vrf) takes priority and limits
    // the CoA to that one session. Otherwise user_name and user_domain are used, and with CoA
    // every session of that user found in the map is targeted. Both ways require service_name.
    JsonObject request = message.body();
    String userName = request.getString(JsonMsgLabel.user_name.name());
    String userDomain = request.getString(JsonMsgLabel.user_domain.name());
    String session = request.getString(JsonMsgLabel.session.name());
    String nasIp = request.getString(JsonMsgLabel.nas_ip.name());
    String vrf = request.getString(JsonMsgLabel.vrf.name(), "1");
    String serviceName = request.getString(JsonMsgLabel.service_name.name());

    if (session != null && nasIp != null && vrf != null && serviceName != null) {
      SessionKey key = new SessionKey(nasIp, vrf, session);
      UserSessionValue value = userMap.get(key);
      // Only the name is checked here; the domain from the session value is passed on as it is.
      if (value != null && value.getName() != null) {
        reinitOneServiceHandler(value.getName(), value.getDomain(), serviceName,
            message, Collections.singleton(key), withCoa);
      } else {
        PcrfJsonTools.replyRxFail(PcrfErrorCode.userSessionNotFound, message, null, logger, session, vrf, nasIp);
      }
    } else if (userName != null && userDomain != null && serviceName != null) {
      Set<SessionKey> keys;
      if (withCoa) { // если нет CoA то зачем лишние выборки и полный хеш?
        // The helper builds a Hazelcast SQL predicate string, and keySet with it scans the
        // distributed map for all matching session keys.
        String sql = ServiceUtils.Companion.getSqlPredicateF(userName, userDomain);
        SqlPredicate predicate = new SqlPredicate(sql);
        keys = userMap.keySet(predicate);
        logger.debug("Search sessions by %s to CoA service '%s': %s".formatted(sql, serviceName, keys));
      } else {
        keys = null;
      }
      reinitOneServiceHandler(userName, userDomain, serviceName, message, keys, withCoa);
    } else {
      PcrfJsonTools.replyRxFail(PcrfErrorCode.incompletePacket, message, null, logger, "user_name, user_domain or service_name; session, nas_ip, vrf or service_name");
    }
  }

  /**
   * Sends a services-reauth CoA to the single session given by session, nas_ip and vrf. Every path
   * completes next with a succeeded future, and errors travel as status fields inside the JSON
   * result.
   */
  private void reauthOneServicePersonal(JsonObject request, Handler<AsyncResult<JsonObject>> next) {
    String session = request.getString(JsonMsgLabel.session.name());
    String nasIp = request.getString(JsonMsgLabel.nas_ip.name());
    String vrf = request.getString(JsonMsgLabel.vrf.name(), "1");
    String serviceName = request.getString(JsonMsgLabel.service_name.name());

    if (session != null && nasIp != null && vrf != null && serviceName != null) {
      SessionKey key = new SessionKey(nasIp, vrf, session);
      sendBrasCoa(Collections.singleton(key), serviceName, (AsyncResult<JsonObject> br) -> {
        if (br.succeeded() && br.result() != null) {
          next.handle(Future.succeededFuture(br.result()));
        } else {
          logger.error("Error while send CoA services-reauth", br.cause());
          // A CoA failure is logged, and the caller gets an internalServerError status object
          // instead of a failed future.
          next.handle(Future.succeededFuture(PcrfJsonTools.appendStatus(new JsonObject(), PcrfErrorCode.internalServerError, "services-reauth")));
        }
      });
    } else {
      String error = PcrfErrorCode.incompletePacket.getMsg(null, "session, nas_ip, vrf or service_name");
      logger.error(error);
      next.handle(Future.succeededFuture(PcrfJsonTools.appendStatus(new JsonObject(),
          PcrfErrorCode.incompletePacket, "session, nas_ip, vrf or service_name")));
    }
  }

  /**
   * Sends one servicesReauth request per session key and waits for all of them. Each promise
   * completes on success and on failure alike, so Future.all always succeeds and the result is a
   * success status even if every CoA failed; failures only show up in the log. A null or empty key
   * set gets a sessionToCoaNotFound status instead.
   */
  private void sendBrasCoa(Set<SessionKey> keys, String serviceName, Handler<AsyncResult<JsonObject>> next) {
    if (keys != null && !keys.isEmpty()) {
      List<Future<Void>> futures = new ArrayList<>();
      keys.forEach(sessionKey -> {
        final Promise<Void> promise = Promise.promise();
        futures.add(promise.future());
        JsonObject command = new JsonObject()
            .put(JsonMsgLabel.command.name(), PcrfCommand.sendBrasCoa.name())
            .put(JsonMsgLabel.subCommand.name(), CoaCmd.servicesReauth.name())
            .put(JsonMsgLabel.nas_ip.name(), sessionKey.getBrasIp())
            .put(JsonMsgLabel.vrf.name(), sessionKey.getVrf())
            .put(JsonMsgLabel.session.name(), sessionKey.getSessionId())
            .put(JsonMsgLabel.service_name.name(), serviceName);
        logger.debug("Send command: %s".formatted(command));
        // Each request uses the shared CoA delivery options, so a timeout from there counts as a
        // failure that is only logged.
        vertx.eventBus().request("bras.coa.executor.verticle", command, coaDeliveryOptions, r -> {
          if (r.succeeded()) {
            logger.debug("CoA command %s successfully response %s".formatted(command.encode(), r.result().body()));
          } else {
            logger.error("CoA command %s failed response %s".formatted(command.encode(), PcrfJsonTools.checkJsonMessage(r.cause()).encode()));
          }
          promise.complete();
        });
      });
      Future.all(futures).onComplete(r -> next.handle(Future.succeededFuture(PcrfJsonTools.toJsonObject(PcrfErrorCode.success))));
    } else {
      next.handle(Future.succeededFuture(PcrfJsonTools.appendStatus(new JsonObject(), PcrfErrorCode.sessionToCoaNotFound, "servicesReauth")));
    }
  }
}
