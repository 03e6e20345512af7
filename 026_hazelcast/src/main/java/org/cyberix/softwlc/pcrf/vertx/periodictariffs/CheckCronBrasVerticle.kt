/*
 * Periodically finds user services whose cron time has passed and advances the user's position in
 * a script of services. On each timer tick, selectCronUsers reads candidate rows from the PCRF
 * database. For each row, incrementScenarioStepVersion2 looks up the script title in the RADIUS
 * database and checks that the user's current step points at this service. If it does, it bumps
 * the step with wrap-around and asks the service verticle over the event bus to reinitialise the
 * user. The step counter lives in the PCRF scripts table, while script order and length come from
 * PCRF_SCRIPTS.
 */
package org.cyberix.softwlc.pcrf.vertx.periodictariffs

import com.hazelcast.core.Hazelcast
import com.hazelcast.map.IMap
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.vertx.core.Promise
import io.vertx.core.impl.NoStackTraceThrowable
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.ext.jdbc.JDBCClient
import java.io.Serializable
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.intellij.lang.annotations.Language

class CheckCronBrasVerticle : AbstractVerticle() {
    /**
     * Sessions map taken from the first Hazelcast instance found in this JVM.
     */
    private lateinit var userMap: IMap<SessionKey, UserSessionValue>
    /**
     * Client for the database that holds PCRF_SCRIPTS, which gives each script's titles, services
     * and exec_order.
     */
    private lateinit var radiusDb: JDBCClient
    /**
     * Client for the database that holds the services rows with quota_cron and the per-user
     * scripts step counter.
     */
    private lateinit var pcrfMysqlClient: JDBCClient
    private lateinit var logger: Logger

    override fun start(startPromise: Promise<Void>) {
        logger = LogManager.getLogger(javaClass)
        // next() throws if no Hazelcast instance is running yet, so start fails before the promise
        // completes.
        val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()
        userMap = hazelcast.getMap(PcrfDatabase.sessions.name)
        val radiusConfig = config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT)
        radiusDb = MySqlClientFactoryVersion2.createShared(vertx, radiusConfig, "radius")
        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf")
        // Logged at error level, so the version line appears even under a restrictive log
        // configuration.
        logger.error("Started Version ${javaClass.`package`.implementationVersion}")
        // Deployment is reported complete before the timer exists; scheduleUpdate runs
        // synchronously right after.
        startPromise.complete()
        scheduleUpdate()
    }

    private fun scheduleUpdate(): io.vertx.reactivex.core.Promise<Unit> {
        val promise = io.vertx.reactivex.core.Promise.promise<Unit>()
        val parser = ConfigBrasParser()
        parser.load(config())
        logger.debug("Unit=${parser.timeUnit}, interval=${parser.interval}")
        // The period in milliseconds is interval times the unit's length; for example, interval 5
        // with a one-minute unit gives 300000. The timer does not wait for the previous tick's
        // queries to finish.
        vertx.setPeriodic(parser.interval * parser.timeUnit.duration.toMillis()) {
            // Each tick builds and subscribes a fresh pipeline, so one tick's failure does not
            // stop later ticks.
            selectCronUsers().subscribe({
                logger.debug("Successfully all checked")
            }, {
                // Any error from any row ends the current tick's stream, and remaining rows wait
                // for the next tick.
                logger.error("Error to get lock for cron quota $it", it)
            })
        }
        return promise
    }

    private fun selectCronUsers(): Observable<JsonObject> {
        // A single reference time is used for every row in this tick.
        val now = LocalDateTime.now()
        logger.debug("Current time $now")
        return pcrfMysqlClient
                .rxQuery(SELECT_CRON_USERS)
                .filter { it.results != null && it.results.isNotEmpty() }
                .flatMapObservable { Observable.fromIterable(it.results) }
                .map { arr ->
                    val userName = arr.getString(0)
                    // Columns are read by position, so they must match the column order of
                    // SELECT_CRON_USERS.
                    val userDomain = arr.getString(1)
                    val serviceName = arr.getString(2)
                    val serviceDomain = arr.getString(3)
                    val quotaCron = arr.getString(4)
                    // quota_cron must be ISO-8601 local date-time text; a parse failure errors the
                    // whole tick.
                    val cronTime = LocalDateTime.parse(quotaCron)
                    BrasCron(userName, userDomain, serviceName, cronTime, serviceDomain)
                }
                .filter {
                    // Both times are treated as UTC only to log the gap in seconds.
                    logger.debug("Difference ${now.toEpochSecond(ZoneOffset.UTC) - it.date.toEpochSecond(ZoneOffset.UTC)}")
                    // Strictly earlier cron times pass; a time equal to now waits for the next
                    // tick.
                    now.isAfter(it.date)
                }
                .flatMapSingle {
                    logger.debug("Start to cron $it")
                    // flatMapSingle runs the per-row chains concurrently and merges their results
                    // in completion order.
                    incrementScenarioStepVersion2(it)
                }
    }

    /**
     * One services row with a parsed cron time; date is compared against the tick's reference
     * time.
     */
    data class BrasCron(
            val userName: String,
            val userDomain: String,
            val serviceName: String,
            val date: LocalDateTime,
            val serviceDomain: String
    ) : Serializable

    /**
     * Yields the first column of the first matching row and fails with NoStackTraceThrowable when
     * no script row exists for the domain and service.
     */
    private fun selectTitle(service: BrasCron): Single<String> =
            radiusDb.rxQuerySingleWithParams(SELECT_TITLE_SCRIPT, JsonArray().add(service.serviceDomain).add(service.serviceName))
                    .switchIfEmpty(Single.error(NoStackTraceThrowable("Empty service title found for ${service.serviceName} and ${service.serviceDomain}")))
                    .map { it.getString(0) }

    /**
     * The result is the reply body from the service verticle when the step advanced, otherwise an
     * empty JsonObject. A failed or timed-out event-bus request fails this row.
     */
    private fun incrementScenarioStepVersion2(service: BrasCron) =
            selectTitle(service)
                    .flatMap { isCurrentServiceCronService(service, it) }
                    .flatMap { if (it) updateStepInDb(service).map { true } else Single.just(false) }
                    .flatMap { advanced ->
                        if (!advanced) Single.just(JsonObject()) else vertx
                                .eventBus()
                                .rxRequest<JsonObject>("service.request.verticle.json", JsonObject().apply {
                                    put(JsonMsgLabel.command.name, PcrfCommand.reinitAllServicePersonalExceptCron.name)
                                    put(JsonMsgLabel.user_name.name, service.userName)
                                    put(JsonMsgLabel.user_domain.name, service.userDomain)
                                    put(JsonMsgLabel.service_name.name, service.serviceName)
                                    put(JsonMsgLabel.service_domain.name, service.serviceDomain)
                                })
                                .map { it.body() }
                    }

    /**
     * Answers whether the script entry at the user's current step is this same service.
     */
    private fun isCurrentServiceCronService(service: BrasCron, title: String): Single<Boolean> {
        val sqlParams = JsonArray()
                .add(service.userName)
                .add(service.userDomain)
                .add(title)
        return pcrfMysqlClient.rxQuerySingleWithParams(SELECT_SCRIPT_STEP, sqlParams)
                .switchIfEmpty(Maybe.just(JsonArray()))
                .flatMapSingle { arr ->
                    if (!arr.isEmpty) {
                        // The stored step is used directly as the exec_order to look up.
                        val step = arr.getInteger(0)
                        val scriptParams = JsonArray()
                                .add(title)
                                .add(service.serviceDomain)
                                .add(step)
                        // A missing script row becomes an empty name, which is logged and normally
                        // compares unequal. For example, step 2 whose exec_order-2 service equals
                        // serviceName yields true.
                        radiusDb.rxQuerySingleWithParams(SELECT_SERVICE_BY_STEP, scriptParams)
                                .switchIfEmpty(Maybe.just(JsonArray().add("")))
                                .flatMapSingle {
                                    val serviceName = it.getString(0)
                                    // isNullOrEmpty also covers a row whose service column is SQL
                                    // null.
                                    if (serviceName.isNullOrEmpty()) {
                                        logger.error("Service by step not found in DB: $title:${service.serviceDomain}:${step}")
                                    }
                                    Single.just(serviceName == service.serviceName)
                                }
                    } else {
                        Single.just(false)
                    }
                }
    }

    /**
     * Re-reads the title and the current step rather than reusing the values from the check, then
     * writes the new step. The emitted value is always an empty JsonObject.
     */
    private fun updateStepInDb(service: BrasCron): Single<JsonObject> =
            selectTitle(service)
                    .flatMap { title ->
                        incrementStep(service, title)
                                .flatMap { newStep ->
                                    val sqlParams = JsonArray()
                                            .add(newStep)
                                            .add(service.userName)
                                            .add(service.userDomain)
                                            .add(title)
                                    // Parameter order must follow UPDATE_SCRIPT_STEP: the new step
                                    // first, then the user, domain and title.
                                    pcrfMysqlClient.rxUpdateWithParams(UPDATE_SCRIPT_STEP, sqlParams)
                                }
                    }.map { JsonObject() }

    // Next script step, wrapping back to 0 after the last one
    private fun incrementStep(service: BrasCron, title: String): Single<Int> =
            getSize(service).map { size -> getCurrentStep(service, title).map { current -> if (current == size - 1) 0 else current + 1 } }.flatMap { it }

    /**
     * Unlike isCurrentServiceCronService, a missing step row here is an error rather than false.
     */
    private fun getCurrentStep(service: BrasCron, title: String): Single<Int> =
            JsonArray().add(service.userName)
                    .add(service.userDomain)
                    .add(title)
                    .let {
                        pcrfMysqlClient
                                .rxQuerySingleWithParams(SELECT_SCRIPT_STEP, it)
                                .switchIfEmpty(Maybe.error<JsonArray>(NoStackTraceThrowable("Script step not found for ${service.userName}:${service.userDomain}:$title")))
                                .map { res -> res.getInteger(0) }
                    }.toSingle()

    /**
     * With 3 rows for a title, the size is 3. incrementStep then maps step 2 to 0 and step 1 to 2.
     */
    private fun getSize(service: BrasCron): Single<Int> =
            selectTitle(service)
                    .flatMap {
                        // The count filters only by title, so rows of every domain sharing that
                        // title are counted.
                        radiusDb.rxQueryWithParams(COUNT_SERVICES, JsonArray().add(it))
                    }.map {
                        // count(*) always returns exactly one row, so index 0 is present.
                        it.results[0].getInteger(0)
                    }

    companion object {
        /**
         * The annotations only drive IDE SQL checking and have no effect at runtime.
         */
        @Suppress("SqlResolve")
        @Language("Sql")
        private val SELECT_TITLE_SCRIPT =
                """
            select title from PCRF_SCRIPTS where domain=? and service=?
        """

        /**
         * Its count defines the script length that incrementStep wraps on.
         */
        @Language("Sql")
        @Suppress("SqlResolve")
        private val COUNT_SERVICES =
                """
            select count(*) from PCRF_SCRIPTS where title=?
        """

        /**
         * Parameters are bound as title, domain, exec_order.
         */
        @Suppress("SqlResolve")
        @Language("Sql")
        private val SELECT_SERVICE_BY_STEP = "select service from PCRF_SCRIPTS where title=? and domain=? and exec_order=?"

        /**
         * It is read both by the current-service check and by getCurrentStep.
         */
        @Suppress("SqlResolve")
        @Language("Sql")
        private val SELECT_SCRIPT_STEP = "SELECT step FROM scripts WHERE user_name=? AND domain=? AND title=?"

        @Suppress("SqlResolve")
        @Language("Sql")
        private val UPDATE_SCRIPT_STEP = "UPDATE scripts SET step=? WHERE user_name=? AND domain=? AND title=?"

        /**
         * Only rows with a non-null quota_cron are ever considered for a step advance.
         */
        @Suppress("SqlResolve")
        @Language("Sql")
        private val SELECT_CRON_USERS = "SELECT user_name, user_domain, service_name, service_domain, quota_cron FROM services WHERE quota_cron IS NOT NULL"
    }
}
