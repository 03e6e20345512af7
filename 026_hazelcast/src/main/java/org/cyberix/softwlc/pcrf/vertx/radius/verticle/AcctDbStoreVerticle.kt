/*
 * Takes accounting messages from the event bus and hands the rows of Stop-status sessions to one
 * AccountingWriter per enabled store. start builds the writers, looks up the Hazelcast sessions
 * map, schedules a periodic flush and then registers the consumer. processMessage resolves the
 * session value, builds the query arguments once and pushes them to every writer; the reply is
 * success only when every push completes. stop flushes what is still queued.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import com.hazelcast.core.Hazelcast
import com.hazelcast.map.IMap
import io.reactivex.Completable
import io.reactivex.Single
import io.vertx.core.Promise
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.core.eventbus.Message
import org.apache.logging.log4j.LogManager
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.accounting.writer.AccountingWriter
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.clickhouse.ClickHouseClientFactory
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.tools.RadAcctBuildQuery

/**
 * acct.db.store.verticle: stores closed sessions (acct_status 2, a RADIUS Stop or an expired
 * session, storeExpiredSession, or a stale one, storeCachedSession) as radacct rows in MySQL and, when use_clickhouse, in ClickHouse (section "clickhouse").
 * Rows are batched by AccountingWriter: flushed at max_queue_load rows and every batch_interval_ms.
 * Other packets are only acknowledged. A stopped session is removed from the sessions map once
 * queued; an expired one is removed by its listener.
 */
class AcctDbStoreVerticle(private val radAcctBuildQuery: RadAcctBuildQuery) : AbstractVerticle() {
    private val logger = LogManager.getLogger(AcctDbStoreVerticle::class.java)
    private val writers = mutableListOf<AccountingWriter>()
    private lateinit var userMap: IMap<SessionKey, UserSessionValue>

    override fun start(startPromise: Promise<Void>) {
        val options = config().getJsonObject(PcrfConst.ACCOUNTING_OPTIONS, PcrfConst.ACCOUNTING_OPTIONS_DEFAULT)
        val defaults = PcrfConst.ACCOUNTING_OPTIONS_DEFAULT
        // The same limit is given to each writer; the defaults section supplies it when the
        // configured section lacks the key.
        val queueLimit = options.getInteger(JsonMsgLabel.max_queue_load.name, defaults.getInteger(JsonMsgLabel.max_queue_load.name))
        // Both stores count as enabled when their flag is absent. With both disabled the writer
        // list is empty, Completable.merge of nothing completes at once, and messages still get
        // success.
        if (options.getBoolean(JsonMsgLabel.use_mysql.name, true)) {
            val client = MySqlClientFactoryVersion2.createShared(vertx,
                config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT), "radius")
            writers.add(AccountingWriter(radAcctBuildQuery, client, "mysql", queueLimit))
        }
        if (options.getBoolean(JsonMsgLabel.use_clickhouse.name, true)) {
            val client = ClickHouseClientFactory.createNonShared(vertx,
                config().getJsonObject("clickhouse", PcrfConst.CLICKHOUSE_CONFIG_DEFAULT))
            writers.add(AccountingWriter(radAcctBuildQuery, client, "clickhouse", queueLimit))
        }
        // Uses the first Hazelcast instance running in this JVM; with none, next() throws and
        // start fails.
        userMap = Hazelcast.getAllHazelcastInstances().iterator().next().getMap(PcrfDatabase.sessions.name)

        val interval = options.getLong(JsonMsgLabel.batch_interval_ms.name, defaults.getLong(JsonMsgLabel.batch_interval_ms.name))
        // The timer flushes partial batches too, so rows under max_queue_load still get written
        // within about one interval.
        vertx.setPeriodic(interval) { flush() }

        vertx.eventBus().consumer<JsonObject>(PcrfConst.ACCT_DB_STORE_VERTICLE, ::processMessage)
            .rxCompletionHandler()
            .subscribe({
                logger.error("Started. Version: ${javaClass.`package`.implementationVersion}")
                startPromise.complete()
            }, { startPromise.fail(it) })
    }

    override fun stop() {
        // flush only starts the writes; their failures are logged asynchronously, after stop has
        // returned.
        flush()
    }

    private fun flush() {
        writers.forEach { w ->
            w.write().subscribe({}, { logger.error("Failed to write accounting batch in ${w.name}", it) })
        }
    }

    private fun processMessage(message: Message<JsonObject>) {
        val json = message.body()
        // Any other status, including a missing one (null), is acknowledged without storing
        // anything.
        if (json.getInteger(JsonMsgLabel.acct_status.name) != 2) {
            PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
            return
        }
        // an expired or cached session comes whole in the message, and its sender removes it
        val expired = json.getString(JsonMsgLabel.command.name) in
                setOf(PcrfCommand.storeExpiredSession.name, PcrfCommand.storeCachedSession.name)
        // The key must equal the one the session was stored under; vrf falls back to "1" when
        // absent.
        val key = SessionKey(json.getString(JsonMsgLabel.nas_ip.name), json.getString(JsonMsgLabel.vrf.name, "1"),
            json.getString(JsonMsgLabel.session.name))
        val session = if (expired) {
            Single.just(UserSessionValue().also { it.setFromJson(json, logger) })
        } else {
            // The lookup error is ignored and a missing entry becomes an empty UserSessionValue,
            // so the row is then built from the message fields alone.
            Single.create<UserSessionValue> { e ->
                userMap.getAsync(key).whenComplete { v, _ -> e.onSuccess(v ?: UserSessionValue()) }
            }
        }
        // appendArgs merges message fields with the session value; the same argument list goes to
        // every writer.
        session.flatMapCompletable { usv ->
            val args = radAcctBuildQuery.appendArgs(json, usv)
            // The map entry is removed only after every writer accepted the row. If any push fails
            // the entry stays, and the reply is mysqlStorageError whichever store failed.
            Completable.merge(writers.map { it.push(args) }).doOnComplete { if (!expired) userMap.removeAsync(key) }
        }.subscribe(
            { PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success) },
            { PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, it, logger, "radacct") })
    }
}
