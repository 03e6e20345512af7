/*
 * Advances users through numbered tariff states when a tariff's reset cron has fired. It runs on a
 * timer, or on request through a local event-bus address. Each run reads every reset-period
 * parameter from the radius database and checks whether that cron fired within the last configured
 * interval. For each row that passes, the users of that tariff currently in that state move to the
 * next state, wrapping to 1 after the last. Each state change goes to NBI as a request and is
 * followed by a disconnect request for that user. One connection is opened per run, used by every
 * query of the run, and closed at the end or on failure.
 */
package org.cyberix.softwlc.pcrf.vertx.periodictariffs;

import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import io.vertx.core.AsyncResult;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.sql.ResultSet;
import io.vertx.reactivex.core.AbstractVerticle;
import io.vertx.reactivex.core.eventbus.Message;
import io.vertx.reactivex.ext.jdbc.JDBCClient;
import io.vertx.reactivex.ext.sql.SQLConnection;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2;
import org.cyberix.softwlc.pcrf.vertx.periodictariffs.radiusnbi.commands.UpdateRadiusUserScenarioIndex;

@SuppressWarnings("DanglingJavadoc")
@Deprecated(since = "\u041d\u0435 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442\u0441\u044f. \u041a\u0430\u043d\u0434\u0438\u0434\u0430\u0442 \u043d\u0430 \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0435 \u043d\u043e \u043c\u043e\u0436\u0435\u0442 \u043f\u0440\u0438\u0433\u043e\u0434\u0438\u0442\u044c\u0441\u044f", forRemoval = true)
public class CheckStateVerticle extends AbstractVerticle {
    /**
     * One row per reset-period parameter of a tariff. The state number is the numeric suffix of
     * the parameter name, so 'Cyberix-State-Reset-Period-3' gives 3. totalStates counts only the
     * 'Cyberix-State-On-%' parameters set to 'true'.
     */
    private static final String SELECT_TARIFFS_RESET_PERIODS = "SELECT" +
            "   t.tariff_code \"tcode\"," +
            "  CONVERT(REPLACE(tpreset.param_name, 'Cyberix-State-Reset-Period-', ''), UNSIGNED INTEGER) \"stateno\"," +
            "  tpreset.param_value \"resetCron\"," +
            "  (SELECT count(*)" +
            "    FROM TARIFF_PARAMS tptotal" +
            "    WHERE tptotal.parent_id = t.id" +
            "          AND tptotal.param_name LIKE 'Cyberix-State-On-%'" +
            "          AND tptotal.param_value = 'true') \"totalStates\"" +
            " FROM TARIFF_PARAMS tpreset" +
            "   JOIN TARIFF t ON tpreset.parent_id = t.id" +
            "  WHERE" +
            "   tpreset.param_name LIKE 'Cyberix-State-Reset-Period-%'";

    /**
     * Selects users of the group given by the second parameter (the tariff code) whose radius
     * reply attribute holds the state value given by the first parameter; parameters bind in that
     * order, state first. The second column is the domain reversed by the query, and
     * incrementUsersState reads it as the domain.
     */
    private static final String SELECT_USERS_FOR_STATE = "SELECT" +
            "   rug.username," +
            "    reverse(rug.userdomain) " +
            " FROM radusergroup rug" +
            "    JOIN radreply rr ON rug.username = rr.username AND rug.userdomain = rr.domain" +
            "                        AND rr.attribute = 'Cyberix-User-State' AND rr.value = ?" +
            "  WHERE rug.groupname = ?";
    /**
     * Logger, cron parser and database client are all set in start before the timer and consumer
     * are registered, so the later methods rely on them being non-null.
     */
    protected Logger logger;
    private CronParser cronParser;
    private JDBCClient radiusDb;

    @Override
    public void start(Promise<Void> startPromise) throws Exception {
        logger = LogManager.getLogger(getClass());
        /** инициализация БД radius */
        JsonObject radc = config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT);
        this.radiusDb = MySqlClientFactoryVersion2.createShared(vertx, radc, "radius");

        // Quartz cron syntax is expected in the tariff parameters, so the expressions carry a
        // seconds field.
        CronDefinition cronDef = CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ);
        this.cronParser = new CronParser(cronDef);

        // Start completes only after the first timer is armed and the local consumer is
        // registered; if either fails, the deployment fails.
        Promise<Void> timersStarted = Promise.promise();
        scheduleTimers(timersStarted);
        Promise<Void> consumerComplete = Promise.promise();
        vertx.eventBus().localConsumer("tariffs.verticle.periodic.check.local", this::immediateUpdate)
                .completionHandler(consumerComplete);

        Future.all(timersStarted.future(), consumerComplete.future()).onComplete(res -> {
            if (res.succeeded()) {
                logger.error("Started." + " Version: %s".formatted(
                        this.getClass().getPackage().getImplementationVersion()
                ));
                startPromise.complete();
            } else {
                logger.error("Failed to start {}", this.getClass().getName(), res.cause());
                startPromise.fail(res.cause());
            }
        });
    }


    /**
     * Arms a one-shot timer for the next boundary and re-arms itself after each run, on success or
     * failure, so timer runs follow one another and never overlap. The boundary is the current
     * time truncated to the configured unit plus the interval: for 15 MINUTES at 12:07:30 it is
     * 12:22:00, a delay of 14.5 minutes. The handler succeeds as soon as the timer is set.
     */
    protected void scheduleTimers(Handler<AsyncResult<Void>> handler) {
        Config config = Config.load(config());

        ZonedDateTime now = ZonedDateTime.now();
        long nextUnit = now.truncatedTo(config.timeUnit())
                .plus(config.interval(), config.timeUnit())
                .toInstant().toEpochMilli();
        long startSchedulingDelay = nextUnit - now.toInstant().toEpochMilli();
        vertx.setTimer(startSchedulingDelay, timerID -> {
            logger.debug("Start updating tariff quotas");
            // The time is taken when the timer fires, not when it is armed, so the cron window in
            // findLastExecution ends at the actual run time.
            ZonedDateTime nowScheduled = ZonedDateTime.now();
            scheduledUpdate(nowScheduled, res -> {
                if (res.succeeded()) {
                    logger.debug("Tariffs quotas updated.");
                } else {
                    logger.error("Error during scheduled tariffs quotas updating: {}", res.cause());
                }

                scheduleTimers(v -> {
                    if (v.failed()) {
                        logger.error("Error during scheduled tariffs quotas updating: {}", v.cause());
                    }
                });
            });
        });
        logger.debug("Timer started. Waiting for next time point: {}", now.plus(startSchedulingDelay, ChronoUnit.MILLIS));
        handler.handle(Future.succeededFuture());
    }

    /**
     * Обновление состояний пользователей по таймеру
     */
    private void scheduledUpdate(ZonedDateTime nowSnapshot, Handler<AsyncResult<Void>> handler) {
        checkStates(nowSnapshot, handler);
    }

    /**
     * Обновление по команде из шины событий
     */
    protected void immediateUpdate(Message<JsonObject> message) {
        // Replies success once every tariff row has been processed, or a failure carrying the
        // cause; the message body is not read.
        ZonedDateTime now = ZonedDateTime.now();
        checkStates(now, res -> {
            if (res.succeeded()) PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success);
            else PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileUpdatingTariffQuotas, message, res.cause(), logger);
        });
    }

    /**
     * Общий метод для обновления состояний
     * вызывается по команде и по таймеру
     */
    private void checkStates(ZonedDateTime now, Handler<AsyncResult<Void>> handler) {
        // The chain gets a connection, runs the reset-period query, processes all rows, then
        // closes the connection. ConnectionWith carries the unwrapped core connection, taken with
        // getDelegate, for the core-API queries made later.
        Promise<SQLConnection> getConn = Promise.promise();
        Promise<Void> closeConn = Promise.promise();
        radiusDb.getConnection(getConn);

        getConn.future()
                .compose(conn -> Future.<ResultSet>future(f -> selectStates(conn, f))
                        .map(rs -> ConnectionWith.newData(conn.getDelegate(), rs)))
                .compose(rs -> Future.<Void>future(f -> processStates(now, rs, f))
                        .map(ConnectionWith.nothing(rs.connection())))
                .map(ConnectionWith::connection)
                .compose(conn -> {
                    logger.debug("Closing connection");
                    conn.close(closeConn);
                    return closeConn.future();
                })
                .recover(err -> {
                    // On any failure in the chain, this closes the connection if one was obtained
                    // and passes the original error on, without waiting for the close to finish.
                    logger.debug("Trying to close connection");
                    if (getConn.future().succeeded()) {
                        getConn.future().result().close(res -> {
                            if (res.succeeded()) {
                                logger.debug("Connection closed");
                            } else {
                                logger.error("Unable to close connection");
                            }
                        });
                    }
                    return Future.failedFuture(err);
                }).onComplete(handler);
    }

    /**
     * Checks every result row concurrently over the same connection. The combined future fails
     * with the first failing row, and an empty result succeeds at once.
     */
    private void processStates(ZonedDateTime now, ConnectionWith<ResultSet> resultSet, Handler<AsyncResult<Void>> handler) {
        CompositeFuture.all(
                resultSet.data().getResults().stream().map(stateJSON ->
                        checkState(now, resultSet.keepConnection(stateJSON))
                ).collect(Collectors.toList())
        ).<Void>mapEmpty().onComplete(handler);
    }


    /**
     * Each row is a JsonArray in select order: tariff code, state number, cron expression, count
     * of enabled states.
     */
    protected void selectStates(SQLConnection conn, Handler<AsyncResult<ResultSet>> handler) {
        conn.query(SELECT_TARIFFS_RESET_PERIODS, handler);
    }

    /**
     * The next state wraps to 1 when the following number would exceed the enabled-state count:
     * state 3 of 3 goes to 1, state 2 of 3 goes to 3. Users are selected and updated only if the
     * cron fired within the window; otherwise the row succeeds with no change.
     */
    private Future<CompositeFuture> checkState(ZonedDateTime now, ConnectionWith<JsonArray> state) {
        JsonArray stateJSON = state.data();
        String tariffCode = stateJSON.getString(0);
        Integer stateNo = stateJSON.getInteger(1);
        String resetCron = stateJSON.getString(2);
        Integer statesCount = stateJSON.getInteger(3);

        logger.debug("Tariff {}, state {}, cron '{}', total states {}", tariffCode, stateNo, resetCron, statesCount);
        int nextState = (stateNo + 1) > statesCount ? 1 : stateNo + 1;

        return findLastExecution(now, resetCron).map(lastExecTime -> Future.<CompositeFuture>future(done ->
                selectUsers(state, stateNo, tariffCode)
                        .compose(users -> incrementUsersState(users, nextState))
                        .onComplete(done)
        )).orElseGet(() -> {
            logger.debug("Skip updating for {} (state #{})", tariffCode, stateNo);
            return Future.succeededFuture();
        });
    }

    /**
     * Returns the cron's last execution relative to now only if it lies after the window start; an
     * empty result means no reset for this row in this cycle.
     */
    protected Optional<ZonedDateTime> findLastExecution(ZonedDateTime now, String resetCron) {
        Config config = Config.load(config());
        // The window runs from now minus one interval, truncated to whole seconds, up to now. For
        // 1 HOURS at 12:00:00.4 it is 11:00:00 to 12:00:00.4; the start is excluded and the end included.
        ZonedDateTime prevCheckTime = now.minus(config.interval(), config.timeUnit()).truncatedTo(ChronoUnit.SECONDS);

        // A malformed expression throws from parse or validate rather than yielding an empty
        // result.
        Cron cron = cronParser.parse(resetCron).validate();
        ExecutionTime execTime = ExecutionTime.forCron(cron);
        Optional<ZonedDateTime> lastExecutionExists = execTime.lastExecution(now);
        logger.debug("prev {} lastExecution {}", prevCheckTime, lastExecutionExists);
        return lastExecutionExists.filter(t -> t.isAfter(prevCheckTime));
    }


    /**
     * On failure the promise carries a fixed message rather than the query's own error.
     */
    protected Future<List<JsonArray>> selectUsers(ConnectionWith<?> conn, Integer stateNo, String tariffCode) {
        Promise<List<JsonArray>> promise = Promise.promise();
        conn.connection().queryWithParams(SELECT_USERS_FOR_STATE, new JsonArray().add(stateNo).add(tariffCode),
                event -> {
                    if (event.succeeded()) promise.complete(event.result().getResults());
                    else promise.fail(new Throwable("can't select users"));
                });
        return promise.future();
    }

    /**
     * Users are handled in parallel; for each one, the disconnect is sent only after the state
     * update request succeeds. An empty list succeeds at once, and one failed user fails the whole
     * result.
     */
    private Future<CompositeFuture> incrementUsersState(List<JsonArray> users, int nextState) {
        return Future.all(
                users.stream().map(json -> {
                    String user = json.getString(0);
                    String domain = json.getString(1);
                    return sendNBIStateUpdate(user, domain, nextState)
                            .compose(v -> sendUserDisconnect(user, domain));
                }).collect(Collectors.toList())
        );
    }

    /**
     * Uses request-reply on the local NBI address; the reply body is discarded, and a failed or
     * missing reply fails the future.
     */
    private Future<Void> sendNBIStateUpdate(String user, String domain, int nextState) {
        logger.debug("Will send to NBI {}:{}, state {}", user, domain, nextState);
        JsonObject message = UpdateRadiusUserScenarioIndex.buildMessage(user, domain, nextState);
        return Future.<Message<JsonObject>>future(future -> vertx.eventBus().request("radius.nbi.verticle.local", message, future)).mapEmpty();
    }

    /**
     * Builds the disconnect command from the label and command enum names; only the success of the
     * reply matters to the caller.
     */
    private Future<Void> sendUserDisconnect(String user, String domain) {
        JsonObject command = new JsonObject();
        command.put(JsonMsgLabel.command.name(), PcrfCommand.accountDisconnect.name());
        command.put(JsonMsgLabel.user_name.name(), user);
        command.put(JsonMsgLabel.user_domain.name(), domain);
        logger.debug("Sending user disconnect: {}", command.encode());
        Promise<Message<JsonObject>> sendPromise = Promise.promise();
        vertx.eventBus().request("account.disconnect.verticle", command, sendPromise);
        return sendPromise.future().mapEmpty();
    }
}
