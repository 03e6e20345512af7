/*
 * Runs multi-step RADIUS service scripts for users. A clustered AccessRequest names a script; the
 * user's tariff domain picks that script's ordered service list from a shared local map, and a
 * tracking table gives the user's current step, creating it at step 0 on first use. Each step is
 * sent as a service-auth AccessRequest to the service verticle. An exhausted quota moves to the
 * next step, wrapping at an "again" marker; otherwise the service's attributes come back in an
 * accept. Script bodies are loaded from PCRF_SCRIPTS at start and on reload commands, and JSON
 * commands also drop cached scripts, wipe tracking rows and page through tracking. start must set
 * the clients and map before any handler runs.
 */
package org.cyberix.softwlc.pcrf.vertx.script.verticle;

import io.reactivex.Maybe;
import io.vertx.core.AsyncResult;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.sql.SQLConnection;
import io.vertx.reactivex.core.RxHelper;
import io.vertx.reactivex.core.eventbus.Message;
import io.vertx.reactivex.core.shareddata.LocalMap;
import io.vertx.reactivex.ext.jdbc.JDBCClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.jradius.dictionary.Attr_UserName;
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixDomain;
import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.RadiusRequest;
import net.jradius.packet.RadiusResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.cisco.CiscoAvPairPrefix;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2;
import org.cyberix.softwlc.pcrf.common.utils.SqlTools;
import org.cyberix.softwlc.pcrf.pools.radius.ServiceStorage;
import org.cyberix.softwlc.pcrf.tools.JsonCollector;
import org.cyberix.softwlc.pcrf.vertx.radius.VertxRadiusC;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.RadiusVerticleVersion2;
import org.cyberix.softwlc.pcrf.vertx.script.handler.SelectScriptMode;
import org.cyberix.softwlc.pcrf.vertx.script.util.ScriptsUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The reject and accept packets built below come from createRawRejectPacket and
 * createAcceptPacket, which this class inherits rather than declares.
 */
@SuppressWarnings("DuplicatedCode")
public class ScriptRequestVerticle extends RadiusVerticleVersion2 {

/**
 * Reads one script's rows, ordered by exec_order. The trailing backslashes join the text block
 * into one line, so the leading spaces on the continued lines keep the SQL words apart.
 * reloadScript reads the columns by index: 0 title, 1 domain, 2 service, 3 exec_order.
 */
@NotNull
private static final String SELECT_NAMED_SQL = """
        SELECT title, domain, service, exec_order\
         FROM PCRF_SCRIPTS WHERE title = ? AND domain = ?\
         ORDER BY title, domain, exec_order""";

/**
 * Same columns and order as SELECT_NAMED_SQL, but for every script; used for the full reload.
 */
@NotNull
private static final String SELECT_ALL_SQL = """
        SELECT title, domain, service, exec_order FROM PCRF_SCRIPTS ORDER BY title, domain, exec_order""";

/**
 * Tracking-table query with no WHERE clause; buildQueryFilters appends one. Its column order
 * (title, user_name, domain, step) differs from PCRF_SCRIPTS, so step is index 3 and domain is
 * index 2 when rows are read.
 */
public static final @NotNull String SELECT_SCRIPTS_BASE_QUERY = """
        SELECT title, user_name, domain, step FROM scripts""";

/**
 * Removes the tracking rows of every user for one script title and domain.
 */
public static final @NotNull String DELETE_SCRIPT_BY_TITLE_DOMAIN = """
        DELETE FROM scripts WHERE title=? AND domain=?""";

/**
 * Parameters are bound in the order step, title, domain, user_name; updateStageId builds its array
 * in exactly that order.
 */
public static final @NotNull String UPDATE_SCRIPT_STEP = """
        UPDATE scripts SET step=? WHERE title=? AND domain=? AND user_name=?""";

/**
 * Parameters are bound in the order title, user_name, domain, step; searchScriptTrack inserts
 * DEFAULT_INDEX as the step.
 */
public static final @NotNull String INSERT_SCRIPT_PREPARED = """
        INSERT INTO scripts(title,user_name,domain,step) VALUES(?,?,?,?)""";

/**
 * Removes the tracking row of one user; the rollback in searchScriptTrack uses it after a failed
 * service initialisation.
 */
private static final @NotNull String DELETE_SCRIPT_TRACK = """
        DELETE FROM scripts WHERE title=? AND domain=? AND user_name=?""";

/**
 * Step index given to a user who has no tracking row yet, and the step every script starts at.
 */
public static final Integer DEFAULT_INDEX = 0;

/**
 * All three fields are assigned in start; the handlers depend on them being set first.
 */
private Logger logger = null;
/**
 * Used to resolve the user's tariff domain and to read PCRF_SCRIPTS on reload.
 */
private JDBCClient radiusMysqlClient = null;
/**
 * Used for the per-user tracking table: reads, inserts, step updates and deletes.
 */
private JDBCClient pcrfMysqlClient = null;

/**
 * Key is ScriptsUtils getKey(title, domain). Value is the script's service names in exec_order and
 * may contain the "again" marker. getScriptsList splits keys on '@' to filter by title and domain.
 */
private LocalMap<String, JsonArray> scriptsMap;

@Override
public void start(final @NotNull Promise<Void> startFuture) {
  // Set first, because every later step and callback logs through it.
  logger = LogManager.getLogger(ScriptRequestVerticle.class);

  //TODO Избавиться от создания пулов через MySqlClientFactoryVersion2
  pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, config()
      .getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf");
  // Configured from the "radius" section, or PcrfConst.RADIUS_DB_DEFAULT when that section is
  // absent.
  radiusMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, config()
      .getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT), "radius");
  // A Vert.x local map is shared by every verticle instance in this Vert.x instance, so a reload
  // on one instance is seen by all of them.
  scriptsMap = vertx.sharedData().getLocalMap("PCRF_SCRIPTS");
  // Full load (null message), scheduled on the context and not awaited. start can complete before
  // the map is filled, so early requests find no script and are rejected.
  vertx.runOnContext(ctx -> reloadScript(null));

  // Start succeeds only when all three consumer registrations succeed; each registration completes
  // its own promise.
  ArrayList<Future<Void>> futures = new ArrayList<>(3);
  Promise<Void> processPromise = Promise.promise();
  futures.add(processPromise.future());
  // Receives RADIUS request packets for script processing.
  vertx.eventBus().consumer("script.request.verticle", this::processMessage)
      .completionHandler(r -> {
        if (r.succeeded()) {
          processPromise.complete();
        } else {
          logger.error("Error while open consumer {}", r.cause(), "script.request.verticle");
          processPromise.fail(r.cause());
        }
      });

  Promise<Void> cmdPromise = Promise.promise();
  futures.add(cmdPromise.future());
  // Receives JSON administrative commands, dispatched in processCmdMessage.
  vertx.eventBus().consumer("script.request.verticle.cmd", this::processCmdMessage)
      .completionHandler(r -> {
        if (r.succeeded()) {
          cmdPromise.complete();
        } else {
          logger.error("Error while open consumer {}", r.cause(), "script.request.verticle.cmd");
          cmdPromise.fail(r.cause());
        }
      });

  Promise<Void> localPromise = Promise.promise();
  futures.add(localPromise.future());
  // Registered with localConsumer, so only senders on this node reach getScriptsList.
  vertx.eventBus().localConsumer("script.request.verticle.local", this::processLocal)
      .completionHandler(r -> {
        if (r.succeeded()) {
          localPromise.complete();
        } else {
          logger.error("Error while open consumer {}", r.cause(), "script.request.verticle.cmd");
          localPromise.fail(r.cause());
        }
      });

  // Future.all fails as soon as any registration fails, and startFuture then fails with that
  // cause.
  CompositeFuture composite = Future.all(futures);
  composite.onComplete(r -> {
    if (r.succeeded()) {
      logger.error("Started. Version: %s".formatted(getClass().getPackage().getImplementationVersion()));
      startFuture.complete();
    } else {
      startFuture.fail(r.cause());
    }
  });
}

/**
 * Only AccessRequest packets are processed. The chain is: read the request fields, resolve the
 * tariff domain, look up the script body, read or create the user's step, then run
 * executeServiceSearch from that step.
 */
private void processMessage(Message<RadiusRequest> message) {
  final RadiusRequest packet = message.body();

  final String scriptTitle;
  final String userName;
  final String userDomain;
  if (packet instanceof AccessRequest) {
    // A missing user_name, service_name or user_domain in the parsed packet ends processing with a
    // reject reply.
    JsonObject jsonObj = PcrfJsonTools.parsePacketToJson(packet, logger);
    userName = jsonObj.getString(JsonMsgLabel.user_name.name());
    if (userName == null) {
      logger.error("User name is null in incoming AccessRequest packet {}", packet);
      message.reply(createRawRejectPacket(packet), VertxRadiusC.RADIUS_DELIV);
      return;
    }
    scriptTitle = jsonObj.getString(JsonMsgLabel.service_name.name());
    if (scriptTitle == null) {
      logger.error("Script name is null in incoming AccessRequest packet {}", packet);
      message.reply(createRawRejectPacket(packet), VertxRadiusC.RADIUS_DELIV);
      return;
    }
    userDomain = jsonObj.getString(JsonMsgLabel.user_domain.name());
    if (userDomain == null) {
      logger.error("User domain is null in incoming AccessRequest packet {}", packet);
      message.reply(createRawRejectPacket(packet), VertxRadiusC.RADIUS_DELIV);
      return;
    }

    // The tariff domain resolved here selects the script body, while tracking and the service
    // requests keep using the user's own domain.
    ServiceStorage.getInstance()
                  .getServiceDomain(userName, userDomain, null, radiusMysqlClient, logger, dr -> {
      if (dr.failed()) {
        PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileProcessAuth, message, dr.cause(), logger,
            "get service domain failed");
        return;
      }
      // A successful lookup with no domain is treated as "no tariff" and answered with a reject,
      // not a failure.
      if (dr.result() == null) {
        String error = PcrfErrorCode.cantGetUserTariffDomain.getMsg(null, userName, userDomain);
        logger.error("Error while process service request: {}", dr.cause(), error);
        message.reply(createRawRejectPacket(packet), VertxRadiusC.RADIUS_DELIV);
        return;
      }

      String tariffDomain = dr.result();
      // Built from the tariff domain, so users in different user domains that share a tariff
      // domain share one script.
      String key = ScriptsUtils.Companion.getKey(scriptTitle, tariffDomain);
      JsonArray scriptBody;
      scriptBody = scriptsMap != null ? scriptsMap.get(key) : null;

      if (scriptBody != null) {
        // The script title, user domain and user name together identify the tracking row.
        JsonObject trackRequest = new JsonObject().put(JsonMsgLabel.service_name.name(), scriptTitle)
                                                  .put(JsonMsgLabel.user_domain.name(), userDomain)
                                                  .put(JsonMsgLabel.user_name.name(), userName);
        searchScriptTrack(trackRequest, scriptBody, tr -> {
          if (tr.succeeded()) {
            // The stored step is passed unchecked; executeServiceSearch rejects it if it is
            // outside the script body.
            executeServiceSearch(message, jsonObj, scriptBody,
                tr.result().getInteger(JsonMsgLabel.step.name()));
          } else {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.getScriptTrackFailed, message, tr.cause(), logger,
                trackRequest, tr.cause().getMessage());
          }
        });
      } else {
        logger.debug(PcrfErrorCode.scriptDoesntExists.getMsg(null, scriptTitle, tariffDomain));
        message.reply(createRawRejectPacket(packet), VertxRadiusC.RADIUS_DELIV);
      }
    });
  }
}

/**
 * PcrfCommand.valueOf throws NullPointerException for a missing command and
 * IllegalArgumentException for an unknown name; both end in an unknownCommand failure. The catch
 * covers the whole switch, so such exceptions thrown synchronously inside a branch are reported
 * the same way.
 */
private void processCmdMessage(Message<JsonObject> message) {
  JsonObject request = message.body();
  String commandStr = request.getString(JsonMsgLabel.command.name());
  try {
    PcrfCommand command = PcrfCommand.valueOf(commandStr);
    switch (command) {
      // A null script body means no tracking row is created; a user without a row gets step 0.
      case getScriptTrack -> searchScriptTrack(message.body(), null, gr -> {
        if (gr.succeeded()) {
          message.reply(gr.result());
        } else {
          PcrfJsonTools.replyRxFail(PcrfErrorCode.internalServerError, message, gr.cause(), logger, request);
        }
      });
      case reloadScript -> reloadScript(message);
      case deleteScript -> deleteScript(message);
      case wipeScriptContent -> deleteScriptInDB(message);
      case getScriptsTracking -> getScriptsTracking(message);
      default -> {
        JsonObject reply = new JsonObject();
        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unexpectedCommand, command.name(),
            "script.request.verticle.cmd");
        logger.error(reply.encodePrettily());
        message.fail(PcrfErrorCode.unexpectedCommand.getCode(), reply.encode());
      }
    }
  } catch (IllegalArgumentException | NullPointerException ie) {
    PcrfErrorCode err = PcrfErrorCode.unknownCommand;
    String errs = err.getMsg(null, commandStr);
    logger.error(errs, ie);
    message.fail(err.getCode(), errs);
  }
}

/**
 * Serves only getScriptsList; any other valid command is failed with unexpectedCommand, and a
 * missing or unknown one with unknownCommand.
 */
private void processLocal(Message<JsonObject> message) {
  final JsonObject request = message.body();
  final String commandStr = request.getString(JsonMsgLabel.command.name());
  try {
    final PcrfCommand command = PcrfCommand.valueOf(commandStr);
    if (command == PcrfCommand.getScriptsList) {
      getScriptsList(message);
    } else {
      final JsonObject reply = new JsonObject();
      PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unexpectedCommand, command.name(),
          "script.request.verticle.cmd");
      logger.error(reply.encodePrettily());
      message.fail(PcrfErrorCode.unexpectedCommand.getCode(), reply.encode());
    }
  } catch (final IllegalArgumentException | NullPointerException ie) {
    final PcrfErrorCode err = PcrfErrorCode.unknownCommand;
    final String errs = err.getMsg(null, commandStr);
    logger.error(errs, ie);
    message.fail(err.getCode(), errs);
  }
}

/**
 * Asks the service verticle about the service at step curId. If that service's quota is exhausted
 * it moves to the next step, persisting it and calling itself again, until a service still has
 * quota, the script ends or a reply is not an accept.
 */
private void executeServiceSearch(final @NotNull Message<RadiusRequest> message,
  final @NotNull JsonObject jsonRequest,
  final @NotNull JsonArray scriptBody, int curId) {
  RadiusRequest packet = message.body();

  // Valid steps run from 0 to size-1. A stored step can point past the end if the script was
  // reloaded shorter.
  if (!(curId >= 0 && curId < scriptBody.size())) {
    logger.error("Wrong script currServiceTitle Id index");
    message.reply(createRawRejectPacket(packet), VertxRadiusC.RADIUS_DELIV);
    return;
  }
  String currServiceName;
  // An "again" marker at the current step sends the user back to step 0, and the reset is saved
  // before the request.
  if ("again".equals(scriptBody.getString(curId))) {
    curId = 0;
    currServiceName = scriptBody.getString(curId);
    updateStageId(jsonRequest, curId);
    logger.debug("While requesting service '{}' marker was received. Go to first step of script {}",
        "again", currServiceName);
  } else {
    currServiceName = scriptBody.getString(curId);
  }

  // The service name goes into the user-name attribute and the real user into a Cisco AV pair. The
  // service verticle therefore sees a service-auth request for the service on behalf of that user.
  final AccessRequest request = new AccessRequest();
  request.addAttribute(new Attr_UserName(currServiceName));
  String domain = jsonRequest.getString(JsonMsgLabel.user_domain.name());
  request.addAttribute(new Attr_CyberixDomain(domain));
  request.addAttribute(new Attr_CiscoAVPair(CiscoAvPairPrefix.command.getMsg("service-auth")));
  final Attr_CiscoAVPair quotaAttr = new Attr_CiscoAVPair();
  // Attribute operator 8 is set on the user AV pair, and only on that pair.
  quotaAttr.setAttributeOp(8);
  String user = jsonRequest.getString(JsonMsgLabel.user_name.name());
  quotaAttr.setValue(CiscoAvPairPrefix.user.getMsg(user));
  request.addAttribute(quotaAttr);

  // Copied into an effectively final variable because curId may be reassigned above and the lambda
  // below must capture it.
  int step = curId;

  vertx.eventBus().request("service.request.verticle", request, VertxRadiusC.RADIUS_DELIV, serviceRes -> {
    int next = step + 1;
    if (serviceRes.failed()) {
      PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileRequestService, message, serviceRes.cause(), logger,
          currServiceName, user, domain);
      return;
    }

    // The service verticle is expected to answer with a RadiusResponse; the cast fails on anything
    // else.
    RadiusResponse response = (RadiusResponse) serviceRes.result().body();

    if (response instanceof AccessAccept) {
      JsonObject accessJson = PcrfJsonTools.parsePacketToJson(response, logger);
      logger.debug("Service reply on '{}' for {}: {}. parsed {}", currServiceName,
          jsonRequest, response, accessJson);
      Long quotaVolume = accessJson.getLong(JsonMsgLabel.quota_volume.name());
      Long quotaTime = accessJson.getLong(JsonMsgLabel.quota_time.name());
      String quotaCron = accessJson.getString(JsonMsgLabel.quota_cron.name());

      // With no quota fields at all the service counts as unlimited, and the user is accepted with
      // the service's attributes.
      if (quotaVolume == null && quotaTime == null && quotaCron == null) {
        logger.debug("Strange script without quotas - accept.");
        RadiusResponse resp = createAcceptPacket(packet);
        resp.addAttributes(response.getAttributes());
        message.reply(resp, VertxRadiusC.RADIUS_DELIV);
      } else if (quotaTime != null && quotaTime <= 0
          || quotaVolume != null && quotaVolume <= 0) {
        // Example: script [A, B, again] at step 1, and B replies quota_volume 0. next becomes 2,
        // which holds "again", so next becomes 0. B's quotas are reset, step 0 is saved and A is
        // tried. For script [A, B] the same reply gives next 2, which is not below 2, so the
        // request is rejected.
        if (next < scriptBody.size()) {
          if ("again".equals(scriptBody.getString(next))) {
            next = 0;
          }
          // Only services with 'again' command in scripts reset inner quotas
          if (scriptBody.contains("again")) {
            logger.debug("Quota expired. Re-init service on current step and get next [{}].", next);
            resetRealServiceQuotas(
                jsonRequest.getString(JsonMsgLabel.user_name.name()),
                jsonRequest.getString(JsonMsgLabel.user_domain.name()),
                currServiceName);
          }
          // Next script step
          updateStageId(jsonRequest, next);
          // updateStageId does not wait for its update, so this call can run before the new step
          // is stored.
          executeServiceSearch(message, jsonRequest, scriptBody, next);
        } else {
          logger.error("End of script was reached. Reject");
          message.reply(createRawRejectPacket(packet), VertxRadiusC.RADIUS_DELIV);
        }
      } else {
        // A quota_cron alone, or quotas that are still positive, keep the user on the current
        // step.
        logger.debug("Valid quoted service reply. Not expired yet.");
        RadiusResponse resp = createAcceptPacket(packet);
        resp.addAttributes(response.getAttributes());
        message.reply(resp, VertxRadiusC.RADIUS_DELIV);
      }
    } else {
      // Non-accept service replies, such as rejects, are passed straight back without the RADIUS
      // delivery options.
      message.reply(response);
    }
  });
}

/**
 * Saves the user's step without waiting for it. A failure is only logged, and the caller goes on
 * as if the step had been stored. If no row matches, nothing changes.
 */
private void updateStageId(final @NotNull JsonObject jsonRequest, final int next) {
  String userDomain = jsonRequest.getString(JsonMsgLabel.user_domain.name());
  String title = jsonRequest.getString(JsonMsgLabel.service_name.name());
  String userName = jsonRequest.getString(JsonMsgLabel.user_name.name());
  logger.debug("Update script step for user: {}, title: {}, domain: {}, next step: {}",
      userName, title, userDomain, next);

  JsonArray sqlUpdateParams = new JsonArray();
  sqlUpdateParams.add(next).add(title).add(userDomain).add(userName);

  pcrfMysqlClient.updateWithParams(UPDATE_SCRIPT_STEP, sqlUpdateParams, ur -> {
    if (ur.failed()) {
      Throwable cause = ur.cause();
      logger.error(PcrfErrorCode.mysqlStorageError.getMsg(null, "cyberix_pcrf.scripts", cause.getMessage()), cause);
    }
  });
}

/**
 * @param message reload particular script if incoming message exists or all scripts if incoming param is null
 */
@SuppressWarnings("unchecked")
private void reloadScript(final @Nullable Message<JsonObject> message) {
  // Both title and domain select a strict one-script reload. Only one of them is logged as
  // incomplete and nothing is loaded. Neither reloads every script and replaces the whole map.
  final String scriptTitle;
  final String scriptDomain;
  if (message != null) {
    JsonObject request = message.body();
    scriptTitle = request.getString(JsonMsgLabel.title.name());
    scriptDomain = request.getString(JsonMsgLabel.domain.name());
  } else {
    scriptTitle = null;
    scriptDomain = null;
  }
  logger.debug("Reload script by title='{}', domain='{}'", scriptTitle, scriptDomain);

  final String sql;
  final JsonArray params = new JsonArray();
  final SelectScriptMode mode;
  if (scriptTitle != null && scriptDomain != null) {
    sql = SELECT_NAMED_SQL;
    params.add(scriptTitle).add(scriptDomain);
    mode = SelectScriptMode.STRICT_SEARCH;
  } else if (scriptTitle != null || scriptDomain != null) {
    String error = PcrfErrorCode.incompletePacket.getMsg(null, "title or domain");
    logger.error("Error while reload scripts: {}", error);
    return;
  } else {
    sql = SELECT_ALL_SQL;
    mode = SelectScriptMode.EVERYTHING;
  }

  // Script bodies are read through the radius client, not the PCRF client that holds the tracking
  // table.
  radiusMysqlClient.getConnection(ares -> {
    if (ares.failed() || ares.result() == null) {
      String error = PcrfErrorCode.mysqlStorageError.getMsg(null, "radius",
          ares.cause() != null ? ares.cause().getMessage() : "UNKNOWN");
      logger.error("Error while reload scripts: {}", ares.cause(), error);
      return;
    }

    // The delegate exposes the core callback API used for queryWithParams and closing. Every path
    // after the query closes the connection.
    SQLConnection conn = ares.result().getDelegate();
    logger.debug("SQL {}; PARAMS {}", sql, params);
    conn.queryWithParams(sql, params, selectRes -> {
      if (selectRes.failed()) {
        String error = PcrfErrorCode.mysqlStorageError.getMsg(null, "PCRF_SCRIPTS",
            selectRes.cause().getMessage());
        logger.error("Error while reload scripts: {}", selectRes.cause(), error);
        SqlTools.Companion.close(conn, logger);
        return;
      }
      List<JsonArray> content = selectRes.result().getResults();
      // In strict mode an empty result keeps the cached entry for that key unchanged.
      if (mode == SelectScriptMode.STRICT_SEARCH && content.isEmpty()) {
        String error = PcrfErrorCode.scriptDoesntExists.getMsg(null, scriptTitle, scriptDomain);
        logger.error("Error while reload scripts: {}", selectRes.cause(), error);
        SqlTools.Companion.close(conn, logger);
        return;
      }
      SqlTools.Companion.close(conn, logger);
      logger.debug("content {}", content);

      JsonObject reply = new JsonObject();
      // Rows are grouped by key, and each group is a TreeMap keyed by exec_order, so the values
      // come out in step order. For example, rows (s, d, A, 2) and (s, d, B, 1) give [B, A]. A
      // repeated exec_order keeps the later row's service.
      final TreeMap<String, TreeMap<Integer, String>> newMap = new TreeMap<>();
      for (JsonArray row : content) {
        final String key = ScriptsUtils.Companion.getKey(row.getString(0), row.getString(1));
        final TreeMap<Integer, String> value;
        if (!newMap.containsKey(key)) {
          value = new TreeMap<>();
          newMap.put(key, value);
        } else {
          value = newMap.get(key);
        }
        value.put(row.getInteger(3), row.getString(2));
      }
      for (Map.Entry<String, TreeMap<Integer, String>> entry : newMap.entrySet()) {
        reply.put(entry.getKey(), new JsonArray(new ArrayList<>(entry.getValue().values())));
      }
      // The full reload clears the map first, so scripts missing from the table disappear from the
      // cache, and an empty table leaves it empty.
      if (mode == SelectScriptMode.EVERYTHING) {
        scriptsMap.clear();
        for (String key : reply.fieldNames()) {
          scriptsMap.put(key, reply.getJsonArray(key));
        }
      } else {
        // The strict query returns a single title and domain, so the reply has exactly one key
        // here.
        final String key = reply.fieldNames().iterator().next();
        scriptsMap.put(key, reply.getJsonArray(key));
      }
    });
  });
}

/**
 * A null title or domain matches everything. Keys that do not split into exactly two parts on '@'
 * are always included. The reply carries a success status, the matched scripts in data and their
 * count in amount.
 */
private void getScriptsList(final @NotNull Message<JsonObject> message) {
  final JsonObject request = message.body();
  final JsonObject data = new JsonObject();

  String scriptTitle = (String) request.getMap().get(JsonMsgLabel.title.name());
  String scriptDomain = (String) request.getMap().get(JsonMsgLabel.domain.name());
  // The delegate key set is read raw and cast to Set<String>, which is why the method needs the
  // unchecked cast.
  for (String key : (Set<String>) scriptsMap.getDelegate().keySet()) {
    String[] part = key.split("[@]");
    if ((scriptTitle != null && part.length == 2 && !part[0].equals(scriptTitle))
        || (scriptDomain != null && part.length == 2 && !part[1].equals(scriptDomain))) {
      continue;
    }
    data.put(key, scriptsMap.get(key));
  }
  final JsonObject reply = new JsonObject();
  PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);
  reply.put(JsonMsgLabel.data.name(), data);
  reply.put(JsonMsgLabel.amount.name(), data.size());
  message.reply(reply);

}

/**
 * Removes only the cached entry; the PCRF_SCRIPTS rows stay, so the next full reload brings the
 * script back.
 */
private void deleteScript(final @NotNull Message<JsonObject> message) {
  JsonObject request = message.body();
  String scriptTitle = request.getString(JsonMsgLabel.title.name());
  String scriptDomain = request.getString(JsonMsgLabel.domain.name());

  logger.debug("Remove cached script by title='{}', domain='{}'", scriptTitle, scriptDomain);
  if (scriptTitle != null && scriptDomain != null) {
    String key = ScriptsUtils.Companion.getKey(scriptTitle, scriptDomain);
    scriptsMap.remove(key);
  } else {
    logger.error("Incomplete {} packet: {}", PcrfCommand.deleteScript.name(), request);
  }
}

/**
 * delete whole row from script table
 *
 * @param  message message containing two params: script title and domain
 */
private void deleteScriptInDB(final @NotNull Message<JsonObject> message) {
  final JsonObject request = message.body();
  final String scriptTitle = request.getString(JsonMsgLabel.title.name());
  final String scriptDomain = request.getString(JsonMsgLabel.domain.name());
  logger.debug("Wipe script by title='{}', domain='{}'", scriptTitle, scriptDomain);
  if (scriptTitle == null || scriptDomain == null) {
    PcrfJsonTools.replyRxFail(PcrfErrorCode.incompletePacket, message, null, logger, "title or domain");
    return;
  }
  final JsonArray sqlParams = new JsonArray().add(scriptTitle).add(scriptDomain);

  pcrfMysqlClient.rxUpdateWithParams(DELETE_SCRIPT_BY_TITLE_DOMAIN, sqlParams)
                 .ignoreElement()
                 .subscribe(
                     () -> PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success),
                     throwable -> PcrfJsonTools.replyRxFail(PcrfErrorCode.scriptContentDeleteFailed, message,
                         throwable, logger, scriptTitle, scriptDomain, throwable.getMessage())
                 );
}

/**
 * Looks up the user's current step of a script; creates the tracking row at step 0
 * and initializes the script services if no row exists yet.
 */
private void searchScriptTrack(final JsonObject request, final @Nullable JsonArray scriptBody,
  final Handler<AsyncResult<JsonObject>> handler) {
  // A missing request fails the handler rather than throwing.
  if (request == null) {
    String error = PcrfErrorCode.incomingParamIsNull.getMsg(null, PcrfCommand.getScriptTrack.name());
    logger.error("Error while get script track: {}", error);
    handler.handle(Future.failedFuture(error));
    return;
  }
  logger.debug("searchScriptTrack request: {}", request);

  String scriptTitle = request.getString(JsonMsgLabel.service_name.name());
  String scriptDomain = request.getString(JsonMsgLabel.user_domain.name());
  String scriptUser = request.getString(JsonMsgLabel.user_name.name());
  // Null values are skipped by buildQueryFilters, so a request without user_name matches any
  // user's row, and the single-row query returns the first one.
  Map<String, String> filtersMap = new HashMap<>();
  filtersMap.put(JsonMsgLabel.title.name(), scriptTitle);
  filtersMap.put(JsonMsgLabel.domain.name(), scriptDomain);
  filtersMap.put(JsonMsgLabel.user_name.name(), scriptUser);
  JsonArray searchParams = new JsonArray();
  // The WHERE order follows the HashMap's iteration order. buildQueryFilters adds the values in
  // the same loop, so the placeholders and parameters stay aligned.
  String searchQuery = SELECT_SCRIPTS_BASE_QUERY + buildQueryFilters(filtersMap, searchParams);

  pcrfMysqlClient.rxQuerySingleWithParams(searchQuery, searchParams)
                 .switchIfEmpty(Maybe.just(new JsonArray())) // no row yields an empty array
                 .subscribeOn(RxHelper.blockingScheduler(vertx))
                 .observeOn(RxHelper.blockingScheduler(vertx))
                 .subscribe(
                     scriptArray -> {
                       // A first request creates the tracking row at step 0 and then initialises
                       // every service of the script for this user. The caller gets step 0 only
                       // after both succeed. If initialisation fails, the row is removed again, so
                       // the next request repeats initialisation. Without a script body, step 0 is
                       // returned and no row is created.
                       if (scriptArray == null || scriptArray.isEmpty()) {
                         // getScriptTrack commands reach this branch, because they pass no script
                         // body.
                         if (scriptBody == null) {
                           handler.handle(Future.succeededFuture(
                               new JsonObject().put(JsonMsgLabel.step.name(), DEFAULT_INDEX)));
                           return;
                         }
                         JsonArray sqlInsertParams = new JsonArray()
                             .add(scriptTitle)
                             .add(scriptUser)
                             .add(scriptDomain)
                             .add(DEFAULT_INDEX);
                         logger.debug("Insert script tracking: {}", sqlInsertParams);
                         // Inserted at DEFAULT_INDEX; the handler is not called until service
                         // initialisation also finishes.
                         pcrfMysqlClient.rxUpdateWithParams(INSERT_SCRIPT_PREPARED, sqlInsertParams)
                                        .subscribe(
                                            updateResult -> {
                                              //initAllServicesPersonal
                                              JsonObject initRequest = new JsonObject()
                                                  .put(JsonMsgLabel.command.name(), PcrfCommand.initAllServicesPersonal)
                                                  .put(JsonMsgLabel.service_list.name(), scriptBody)
                                                  .put(JsonMsgLabel.user_name.name(), scriptUser)
                                                  .put(JsonMsgLabel.user_domain.name(), scriptDomain);
                                              // Sends the whole script body, including any "again"
                                              // marker, as the service list to initialise for this
                                              // user.
                                              vertx.eventBus()
                                                   .rxRequest("service.request.verticle.json", initRequest)
                                                   .ignoreElement()
                                                   .subscribe(
                                                       () -> {
                                                         logger.debug("Init all succesfully");
                                                         JsonObject reply = new JsonObject().put(JsonMsgLabel.step.name(), DEFAULT_INDEX);
                                                         handler.handle(Future.succeededFuture(reply));
                                                       },
                                                       throwable -> {
                                                         logger.error("Error while send initAllServicesPersonal command {}", throwable);
                                                         // The rollback delete is not awaited; the handler
                                                         // fails at once, and a failed delete is only logged.
                                                         pcrfMysqlClient.rxUpdateWithParams(DELETE_SCRIPT_TRACK, new JsonArray()
                                                             .add(scriptTitle).add(scriptDomain).add(scriptUser))
                                                                        .subscribe(dr -> { }, de -> logger.error(
                                                                            PcrfErrorCode.mysqlStorageError.getMsg(null,
                                                                                "cyberix_pcrf.scripts", de.getMessage()), de));
                                                         handler.handle(Future.failedFuture(throwable.getMessage()));
                                                       }
                                                   );
                                            },
                                            throwable -> {
                                              String error = PcrfErrorCode.mysqlStorageError.getMsg(null,
                                                  "cyberix_pcrf.scripts", throwable.getMessage());
                                              logger.error("Error while get script track: {}", throwable, error);
                                              handler.handle(Future.failedFuture(error));
                                            }
                                        );
                       } else {
                         // Column 3 of SELECT_SCRIPTS_BASE_QUERY is step.
                         Integer step = scriptArray.getInteger(3);
                         logger.debug("searchScriptTrack result: {}", step);
                         JsonObject reply = new JsonObject().put(JsonMsgLabel.step.name(), step);
                         handler.handle(Future.succeededFuture(reply));
                       }
                     },
                     throwable -> {
                       String error = PcrfErrorCode.mysqlStorageError.getMsg(null,
                           "cyberix_pcrf.scripts", throwable.getMessage());
                       logger.error("Error while get script track: {}", throwable, error);
                       handler.handle(Future.failedFuture(error));
                     }
                 );
}

/**
 * Builds a WHERE clause with placeholders for the non-null filters and adds their values to params.
 */
private static String buildQueryFilters(final Map<String, String> filters, final JsonArray params) {
  // Example: filters {title: "s", domain: null, user_name: "u"} give " WHERE title = ? AND
  // user_name = ?", in map iteration order, and params ["s", "u"]. An empty or all-null map gives
  // "". Keys are put into the SQL as written, so they must be column names; callers pass the
  // title, domain and user_name labels.
  StringBuilder clause = new StringBuilder();
  for (Map.Entry<String, String> entry : filters.entrySet()) {
    if (entry.getValue() == null) {
      continue;
    }
    clause.append(clause.length() == 0 ? " WHERE " : " AND ").append(entry.getKey()).append(" = ?");
    params.add(entry.getValue());
  }
  return clause.toString();
}

/**
 * Asks the service accounting verticle to reset the user's personal service quotas.
 */
private void resetRealServiceQuotas(
  final Object userName,
  final Object userDomain,
  final Object serviceName
) {
  // Sent to the accounting verticle, and executeServiceSearch does not wait for it; a failure is
  // only logged.
  final JsonObject reInitCmd = new JsonObject()
      .put(JsonMsgLabel.command.name(), PcrfCommand.resetOneServicePersonal.name());
  reInitCmd.put(JsonMsgLabel.user_name.name(), userName);
  reInitCmd.put(JsonMsgLabel.user_domain.name(), userDomain);
  reInitCmd.put(JsonMsgLabel.service_name.name(), serviceName);
  vertx.eventBus().request("service.acct.verticle.json", reInitCmd, ar -> {
    if (ar.failed()) {
      logger.error("Failed to re-init personal service for {}:{}@{}: {}",
          ar.cause(), serviceName, userName, userDomain, ar.cause().getMessage());
    }
  });
}

/**
 * Pages through the tracking table. A missing limit or offset falls back to DbConst.DEF_LIMIT or
 * DbConst.DEF_OFFSET, and each present user_name, title or domain narrows the result.
 */
private void getScriptsTracking(final @NotNull Message<JsonObject> message) {
  JsonObject request = message.body();
  Integer limit = request.getInteger(JsonMsgLabel.limit.name(), DbConst.DEF_LIMIT);
  Integer offset = request.getInteger(JsonMsgLabel.offset.name(), DbConst.DEF_OFFSET);
  Map<String, String> filtersMap = new HashMap<>();
  String userName = request.getString(JsonMsgLabel.user_name.name());
  if (userName != null) {
    filtersMap.put(JsonMsgLabel.user_name.name(), userName);
  }
  String title = request.getString(JsonMsgLabel.title.name());
  if (title != null) {
    filtersMap.put(JsonMsgLabel.title.name(), title);
  }
  String domain = request.getString(JsonMsgLabel.domain.name());
  if (domain != null) {
    filtersMap.put(JsonMsgLabel.domain.name(), domain);
  }
  JsonArray queryParams = new JsonArray();
  String queryFiltersFromMap = buildQueryFilters(filtersMap, queryParams);
  // limit and offset are Integers added as text after the filters, so LIMIT and OFFSET follow any
  // WHERE clause.
  String query = new StringBuilder(SELECT_SCRIPTS_BASE_QUERY)
      .append(queryFiltersFromMap)
      .append(" LIMIT ").append(limit)
      .append(" OFFSET ").append(offset)
      .toString();
  pcrfMysqlClient.rxQueryWithParams(query, queryParams)
                 .subscribeOn(RxHelper.blockingScheduler(vertx))
                 .observeOn(RxHelper.blockingScheduler(vertx))
                 .subscribe(
                     resultSet -> {
                       JsonObject reply = new JsonObject();
                       PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);
                       reply.put(JsonMsgLabel.limit.name(), limit);
                       reply.put(JsonMsgLabel.offset.name(), offset);
                       if (resultSet != null && resultSet.getResults() != null && !resultSet.getResults().isEmpty()) {
                         // Each row is read by index in SELECT_SCRIPTS_BASE_QUERY order (title,
                         // user_name, domain, step) and turned into a JSON object. JsonCollector
                         // gathers the objects into a JsonArray.
                         JsonArray scripts = resultSet.getResults().stream()
                                                      .map(scriptArray -> {
                                                        String scriptTitle = scriptArray.getString(0);
                                                        String scriptUserName = scriptArray.getString(1);
                                                        String scriptDomain = scriptArray.getString(2);
                                                        Integer scriptStep = scriptArray.getInteger(3);
                                                        JsonObject scriptJson = new JsonObject();
                                                        scriptJson.put(JsonMsgLabel.title.name(), scriptTitle);
                                                        scriptJson.put(JsonMsgLabel.user_name.name(), scriptUserName);
                                                        scriptJson.put(JsonMsgLabel.domain.name(), scriptDomain);
                                                        scriptJson.put(JsonMsgLabel.step.name(), scriptStep);
                                                        return scriptJson;
                                                      })
                                                      .collect(new JsonCollector());
                         // amount is the size of this page, not the total number of matching rows.
                         reply.put(JsonMsgLabel.amount.name(), scripts.size());
                         reply.put(JsonMsgLabel.data.name(), scripts);
                       } else {
                         // No rows still gives a success reply with amount 0 and an empty data
                         // array.
                         reply.put(JsonMsgLabel.amount.name(), 0);
                         reply.put(JsonMsgLabel.data.name(), new JsonArray());
                       }
                       message.reply(reply);
                     },
                     throwable -> {
                       PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, throwable, logger,
                           "cyberix_pcrf.scripts", throwable.getMessage());
                     }
                 );
}
}
