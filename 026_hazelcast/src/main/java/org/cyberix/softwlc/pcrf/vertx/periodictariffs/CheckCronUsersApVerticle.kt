/*
 * Periodically moves users on cron-driven tariffs to their next state and disconnects them. A
 * Vert.x timer calls selectTariffs, which reads each tariff's reset-period cron and state number
 * from the radius database, counts its state-on params and passes the list to selectUsers. Users
 * on that state who are not yet in the Hazelcast-shared list get a cron subscription and are added
 * to the list. When a cron fires, sendNBIStateUpdate asks the NBI verticle to set the next state.
 * If that succeeds, it starts a disconnect and, when APB is enabled, a session removal; a
 * successful disconnect drops the user from the list and disposes its cron.
 */
package org.cyberix.softwlc.pcrf.vertx.periodictariffs

import com.hazelcast.collection.IList
import com.hazelcast.core.Hazelcast
import com.hazelcast.core.HazelcastInstance
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.RxHelper
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.ext.jdbc.JDBCClient
import java.io.Serializable
import java.util.NoSuchElementException
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.vertx.periodictariffs.radiusnbi.commands.UpdateRadiusUserScenarioIndex
import org.intellij.lang.annotations.Language

class CheckCronUsersApVerticle : AbstractVerticle() {

    private val cronObservable = CronObservable()

    private lateinit var logger: Logger
    private lateinit var radiusMysqlClient: JDBCClient
    /**
     * Shared through Hazelcast, so other members see which users already have a cron, while
     * cronSubscriptions below lives only in this verticle instance.
     */
    private lateinit var userList: IList<User>
    /**
     * Stays null unless apb_enabled is true, and sendUserSessionRemove does nothing while it is
     * null.
     */
    private var apb: ApbClient? = null
    /**
     * Keyed by User value equality (name and domain), so at most one live subscription per user is
     * kept here.
     */
    private val cronSubscriptions = mutableMapOf<User, Disposable>()


    override fun start(startPromise: Promise<Void>) {
        logger = LogManager.getLogger(this::class.java)
        // A Hazelcast instance must already be running in this JVM; otherwise next() throws
        // NoSuchElementException and start fails before the promise completes.
        val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next() as HazelcastInstance

        userList = hazelcast.getList(PcrfDatabase.periodic.name)

        val radiusConfig = config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT)
        radiusMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, radiusConfig, "radius")

        val verticleConfig = config().getJsonObject("tariffs.update.interval", PcrfConst.TARIFFS_UPDATE_INTERVAL_DEFAULT)
        val apbEnabled = verticleConfig.getBoolean("apb_enabled", false)
        // An absent apb_enabled key leaves APB session removal disabled.
        if (apbEnabled) {
            logger.info("APB periodic tariff session removal is enabled. Initializing APB client")
            apb = ApbClient(verticleConfig, vertx)
        }


        logger.error("Started. Version: ${CheckCronUsersApVerticle::class.java.`package`.implementationVersion}")
        startPromise.complete()
        // The timer is set only after start has completed, and Vert.x fires a periodic timer first
        // after one full delay, not at once.
        scheduledUpdate()
    }


    private fun scheduledUpdate(): Future<Unit> {
        val promise = Promise.promise<Unit>()
        val config = Config.load(config())

        logger.debug("Unit = ${config.timeUnit()}, intrval = ${config.interval()}")

        // The delay is interval times the unit's length in milliseconds; for example, interval 5
        // with a one-minute unit gives 300000 ms, and a delay below 1 ms is rejected by Vert.x.
        vertx.setPeriodic(config.interval() * config.timeUnit().duration.toMillis()) {
            selectTariffs()
        }

        return promise.future()
    }

    /**
     * cron holds the param_value expression, state the number parsed from the param name, and max
     * the state-on count, which is filled in after the second query.
     */
    private data class CronTariff(
            val code: String,
            val cron: String,
            val state: Int,
            var max: Int?
    )

    /**
     * Each tariff row gets its own count query through flatMap, so list order can differ from row
     * order; an empty result is filtered out, toList emits an empty list, and selectUsers then
     * does nothing.
     */
    private fun selectTariffs() {
        radiusMysqlClient.rxQuery(SELECT_TARIFFS_CODE)
                .toObservable()
                .filter { it.results != null && it.results.isNotEmpty() }
                .flatMapIterable { it.results }
                .map { array ->
                    CronTariff(
                            array.getString(0),
                            array.getString(1),
                            array.getString(2).parseState(),
                            null
                    )
                }.flatMap { tariff ->
                    radiusMysqlClient
                            .rxQuerySingleWithParams(SELECT_MAXIMUM_STATE, JsonArray().add(tariff.code))
                            .map {
                                // count(*) always returns one row, so max is 0 when the tariff has
                                // no 'Cyberix-State-On' params rather than null.
                                tariff.max = (it.getInteger(0))
                                tariff
                            }.toObservable()
                }
                .toList()
                .subscribe(
                        { tariffs ->
                            logger.debug("Select tariffs $tariffs")

                            selectUsers(tariffs)

                        },
                        { throwable ->
                            if (throwable is NoSuchElementException) {
                                // This case is logged at debug level as not found rather than as
                                // an error.
                                logger.debug("Not found $throwable")
                            } else {
                                logger.error("Error while prepare cron tariffs $throwable")
                            }
                        }
                )
    }

    private fun selectUsers(tariffs: List<CronTariff>) {
        // Queries run independently per tariff, so a failure for one tariff is only logged and the
        // others still proceed.
        tariffs.forEach { tariff ->
            radiusMysqlClient.rxQueryWithParams(
                    SELECT_USERS_ON_CRON_STATE,
                    JsonArray().add(tariff.code).add(tariff.state)
            ).map { res ->
                res.results.map {
                    // The second column is the domain as reversed by the query.
                    User(it.getString(0), it.getString(1))
                }
            }.subscribe(
                    { users ->
                        logger.debug("Users on $tariff found: $users")
                        users.forEach { user ->
                            if (!userList.contains(user)) {
                                logger.debug("Scheduling cron for $user on $tariff")

                                scheduleCron(user, tariff)
                                userList.add(user)
                            }
                        }
                    },
                    {
                        logger.error("error while get tariff's users tariff=${tariff.code}")
                    }
            )
        }
    }

    private fun scheduleCron(user: User, tariff: CronTariff) {
        // The scheduler is built on Vert.x timers, so the cron callbacks below are driven by this
        // Vert.x instance.
        val scheduler = RxHelper.scheduler(vertx.delegate)
        // Each cron subscription is disposed once the user is disconnected; until then it keeps
        // firing with the state captured at scheduling time.
        cronSubscriptions.remove(user)?.dispose()
        // An older subscription for the same user is disposed first, so two crons never stay live
        // for one user in this map.
        cronSubscriptions[user] = cronObservable.cronspec(scheduler, tariff.cron).subscribe(
                {
                    // After the last state the cycle starts again from the first one
                    val state = when (tariff.max) {
                        // Wraps to state 1 only when this tariff's state equals the count of
                        // 'Cyberix-State-On%' params; a null max never matches, so the state just
                        // increments.
                        tariff.state -> 1
                        else -> tariff.state + 1
                    }

                    logger.debug("Cron for $user with $tariff exceeded. Going next state: $state")
                    // For example, with max 3, state 1 goes to 2 and state 3 goes back to 1.
                    sendNBIStateUpdate(user, state)
                },
                {
                    logger.error("Can't schedule cron for this user $user", user)
                }
        )
    }

    private fun sendNBIStateUpdate(user: User, nextState: Int) {
        logger.debug("Will send to NBI $user, state $nextState")
        val message = UpdateRadiusUserScenarioIndex.buildMessage(user.name, user.domain, nextState)
        // The reply body is ignored; if the request fails, nothing else happens and the cron fires
        // again on its next tick.
        vertx.eventBus().rxRequest<Any>("radius.nbi.verticle.local", message).subscribe(
                {
                    logger.debug("Successfully send to nbi verticle, start to send disconnect")
                    // Both calls start at once without waiting for each other, so session removal
                    // does not depend on the disconnect succeeding.
                    sendUserDisconnect(user)
                    sendUserSessionRemove(user)
                },
                { throwable ->
                    logger.error("Can't delivery message to nbi verticle $throwable")
                }
        )
    }

    private fun sendUserSessionRemove(user: User) {
        val client = apb
        if (client != null) {
            client.getSessions(user.name, user.domain)
                    .flatMapObservable {
                        Observable.fromIterable(it)
                    }
                    .concatMap {
                        // concatMap removes the sessions one after another in the order returned;
                        // an error ends the chain, and the remaining sessions are not attempted.
                        client.removeUser(it).toObservable()
                    }
                    .subscribe(
                            { response ->
                                if (response.statusCode() >= 400) {
                                    logger.error("Can't disconnect user session (${user}). Details: ${response.statusMessage()}")
                                } else {
                                    logger.debug("Successfully disconnected user session: $user")
                                }
                            },
                            { throwable ->
                                logger.error("Can't disconnect user session (${user}). Details: ${throwable.message}")
                            }
                    )
        }
    }

    private fun sendUserDisconnect(user: User) {
        val msg = JsonObject().apply {
            put(JsonMsgLabel.command.name, PcrfCommand.accountDisconnect.name)
            put(JsonMsgLabel.user_name.name, user.name)
            put(JsonMsgLabel.user_domain.name, user.domain)
        }

        vertx.eventBus().rxRequest<Any>("account.disconnect.verticle", msg).subscribe(
                {
                    logger.debug("Successfully send message to disconnect verticle ${msg.encode()}")
                    // Removing the user from the shared list lets a later timer run schedule them
                    // again if they are still on a cron tariff's state.
                    userList.remove(user)
                    cronSubscriptions.remove(user)?.dispose()
                },
                { throwable ->
                    logger.error("Error while delivery message to accountDisconnect verticle $throwable")
                }
        )
    }

    private fun String.parseState(): Int {
        // Takes the number after the 'Cyberix-State-Reset-Period-' prefix, e.g.
        // "Cyberix-State-Reset-Period-2" gives 2; a name without the prefix is kept whole and toInt
        // throws, failing the whole tariff query.
        return this.substringAfter("Cyberix-State-Reset-Period-").toInt()
    }

    /**
     * Serializable because instances are stored in the Hazelcast list; equality comes from the
     * data class fields name and domain.
     */
    private data class User(
            val name: String,
            val domain: String
    ) : Serializable

    companion object {
        /**
         * The column order (code, cron value, param name) matches the indexes read in
         * selectTariffs.
         */
        @Language("Sql")
        private const val SELECT_TARIFFS_CODE =
                """
            SELECT TARIFF.tariff_code, Par.param_value, Par.param_name from TARIFF_PARAMS Par left join TARIFF on Par.parent_id=TARIFF.id
            where Par.param_name like 'Cyberix-State-Reset-Period%'
        """

        /**
         * Counts the tariff's params whose names start with 'Cyberix-State-On', and this count
         * becomes CronTariff.max.
         */
        @Language("Sql")
        private const val SELECT_MAXIMUM_STATE =
                """
        Select count(*) from TARIFF_PARAMS left join TARIFF  on TARIFF_PARAMS.parent_id=TARIFF.id where TARIFF.tariff_code = ? and
        TARIFF_PARAMS.param_name like 'Cyberix-State-On%'
        """

        /**
         * Bound with the tariff code as groupname and the state number as the 'Cyberix-User-State'
         * reply value.
         */
        @Language("Sql")
        private const val SELECT_USERS_ON_CRON_STATE =
                """
        SELECT radreply.username, REVERSE(radreply.domain) from radusergroup  left join radreply on radusergroup.username = radreply.username
        and radusergroup.userdomain = radreply.domain and radreply.attribute = 'Cyberix-User-State' where groupname=? and radreply.value=?
        """

    }
}
