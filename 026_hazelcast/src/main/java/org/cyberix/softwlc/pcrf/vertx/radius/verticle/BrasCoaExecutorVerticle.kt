/*
 * Sends CoA and Disconnect requests to NAS devices, keeps their trail in the coalog table, and
 * serves ESR and VRF lookups. start merges the bras.coa config over defaults, opens the pcrf and
 * ems SQL clients, binds the Hazelcast NAS and vrf maps, schedules log cleanup, loads the ESR
 * list, then registers the cluster consumer and after it the local one. sendBrasCoa writes the log
 * row, runs a handler chosen by the subcommand, then closes that row with the handler's result.
 * The caller's reply comes from a separate promise that the handler completes.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import com.hazelcast.core.Hazelcast
import com.hazelcast.map.IMap
import io.vertx.core.Promise
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.core.eventbus.Message
import io.vertx.reactivex.ext.jdbc.JDBCClient
import java.net.InetAddress
import java.time.LocalDateTime
import org.apache.logging.log4j.LogManager
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.mysql.NasValue
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.ConfigTimeUnit
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.ems.EmsConst
import org.cyberix.softwlc.pcrf.common.ems.EsrObj
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.common.utils.CoaLogStorageTools
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.hazelcast.vrf.VrfValue
import org.cyberix.softwlc.pcrf.pools.ems.EmsTreeStorage
import org.cyberix.softwlc.pcrf.tools.JsonCollector
import org.cyberix.softwlc.pcrf.vertx.metrics.CoAMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.PcrfMeterRegistries
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.*

/**
 * bras.coa.executor.verticle: sendBrasCoa sends the CoA or Disconnect of its subCommand (a CoaCmd)
 * to the NAS nas_ip through the matching coa/handlers class, with the port and secret of the VRF
 * (map "vrf", default VRF "1"; bras.coa remote.coa.port/coa.secret when the VRF is unknown), and
 * keeps each request and its result in coalog; getCoaLog reads that log; reloadEsrList re-reads
 * the ESRs of the EMS tree. bras.coa.executor.verticle.local: getEsrList, getVrf, getLruVrfList.
 * Log rows older than log.store.period are deleted every log.clean.period.s.
 */
class BrasCoaExecutorVerticle : AbstractVerticle() {
    companion object {
        @JvmStatic
        val metrics = CoAMetrics(PcrfMeterRegistries.get())

        /**
         * Only the column list; getCoaLog appends WHERE, ORDER BY, LIMIT and OFFSET to it.
         */
        private const val SELECT_COALOG = "SELECT id, command, subCommand, coa_type, nas_ip, session, vrf, node_id, ap_ip, " +
                "filter_id, service_name, apps_id, queued_date, complete_date, message_key, message, code FROM coalog"
        /**
         * The LEFT JOIN gives one row per property, or one row with null property columns for an
         * object without any. All rows of an object share t.id in column 0, and columns 4 and 5
         * hold the property name and value.
         */
        private const val SELECT_ESR = "SELECT t.id, t.ename, t.etype, t.esubtype, p.ename, p.evalue " +
                "FROM CYBERIX_MAIN_TREE t LEFT JOIN CYBERIX_OBJ_PROP p ON p.pid = t.id WHERE t.etype = ?"
    }

    private val logger = LogManager.getLogger(BrasCoaExecutorVerticle::class.java)
    private lateinit var pcrfClient: JDBCClient
    private lateinit var emsClient: JDBCClient
    private lateinit var nasMap: IMap<String, NasValue>
    private lateinit var vrfMap: IMap<String, VrfValue>
    private lateinit var coaConfig: JsonObject
    private lateinit var nodeId: String

    override fun start(startPromise: Promise<Void>) {
        // Copying first keeps the shared default object unchanged; configured keys override
        // defaults and absent keys keep them.
        coaConfig = PcrfConst.BRAS_COA_DEFAULT.copy().mergeIn(config().getJsonObject(PcrfConst.BRAS_COA, JsonObject()))
        pcrfClient = MySqlClientFactoryVersion2.createShared(vertx, config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf")
        emsClient = MySqlClientFactoryVersion2.createShared(vertx, config().getJsonObject("sql.ems", DbConst.EMS_DB_DEFAULT), "sql.ems")
        // The first Hazelcast instance of this JVM; with none, next() throws and start fails.
        val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()
        nasMap = hazelcast.getMap(DbConst.MYSQL_NAS)
        vrfMap = hazelcast.getMap("vrf")
        // the member address: a UUID-shaped string would be bound as a java.util.UUID by the JDBC client
        nodeId = hazelcast.cluster.localMember.address.toString()

        val storePeriod = config().getJsonObject(PcrfConst.LOG_STORE_PERIOD, PcrfConst.LOG_STORE_PERIOD_DEFAULT)
        // Retention in minutes is period times the unit's min, the unit defaulting to D; for a
        // unit whose min is 1440, period 7 gives 10080 minutes.
        val storeMinutes = storePeriod.getLong(PcrfConst.PERIOD, PcrfConst.PERIOD_DEFAULT.toLong()) *
                ConfigTimeUnit.valueOf(storePeriod.getString(PcrfConst.UNIT, ConfigTimeUnit.D.name)).min
        val cleanPeriodS = config().getLong(PcrfConst.LOG_CLEAN_PERIOD, PcrfConst.LOG_CLEAN_PERIOD_DEFAULT.toLong())
        // The clean interval is configured in seconds and multiplied by PcrfConst.MS before
        // setPeriodic, which takes milliseconds.
        vertx.setPeriodic(cleanPeriodS * PcrfConst.MS) {
            // The cutoff is recomputed on each tick, so the window slides with time; the same ISO
            // text is bound to both parameters of CLEAR_COALOG.
            val cutoff = LocalDateTime.now().minusMinutes(storeMinutes).toString()
            pcrfClient.rxUpdateWithParams(CoaLogStorageTools.CLEAR_COALOG, JsonArray().add(cutoff).add(cutoff))
                .subscribe({}, { logger.error("Failed to clean coalog", it) })
        }
        // Called without a message at start, so a failure here is only logged; later reloads come
        // as reloadEsrList messages.
        reloadEsrList(null)

        // The local consumer is registered only after the cluster one completes, and startPromise
        // completes only after both; a failure of either fails start.
        vertx.eventBus().consumer<JsonObject>(PcrfConst.BRAS_COA_EXECUTOR_VERTICLE, ::process).rxCompletionHandler()
            .andThen(vertx.eventBus().localConsumer<JsonObject>(PcrfConst.BRAS_COA_EXECUTOR_VERTICLE_LOCAL, ::processLocal).rxCompletionHandler())
            .subscribe({
                logger.error("Started. Version: ${javaClass.`package`.implementationVersion}")
                startPromise.complete()
            }, { startPromise.fail(it) })
    }

    private fun process(message: Message<JsonObject>) {
        when (message.body().getString(JsonMsgLabel.command.name)) {
            PcrfCommand.sendBrasCoa.name -> sendBrasCoa(message)
            PcrfCommand.getCoaLog.name -> getCoaLog(message)
            PcrfCommand.reloadEsrList.name -> reloadEsrList(message)
            else -> unexpected(message, PcrfConst.BRAS_COA_EXECUTOR_VERTICLE)
        }
    }

    // Reached only on this node's local address; answers come from this node's ESR storage and
    // from the vrf map.
    private fun processLocal(message: Message<JsonObject>) {
        when (message.body().getString(JsonMsgLabel.command.name)) {
            PcrfCommand.getEsrList.name -> {
                // JsonCollector gathers the JSON of each ESR into one array, and amount is its
                // size.
                val array = EmsTreeStorage.getInstance().esrList.stream().map { it.toJson() }.collect(JsonCollector())
                message.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.success)
                    .put(JsonMsgLabel.amount.name, array.size()).put(JsonMsgLabel.data.name, array))
            }
            PcrfCommand.getVrf.name -> {
                val name = message.body().getString(JsonMsgLabel.name.name)
                // A failed lookup and an unknown name both reply invalidValue; t is null in the
                // unknown-name case.
                vrfMap.getAsync(name).whenComplete { vrf, t ->
                    if (vrf != null) message.reply(vrfJson(name, vrf).mergeIn(PcrfJsonTools.toJsonObject(PcrfErrorCode.success)))
                    else PcrfJsonTools.replyRxFail(PcrfErrorCode.invalidValue, message, t, logger, JsonMsgLabel.vrf.name, name)
                }
            }
            PcrfCommand.getLruVrfList.name -> {
                // Lists every entry of the vrf map in the same shape as getVrf.
                val array = vrfMap.entries.stream().map { vrfJson(it.key, it.value) }.collect(JsonCollector())
                message.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.success)
                    .put(JsonMsgLabel.amount.name, array.size()).put(JsonMsgLabel.data.name, array))
            }
            else -> unexpected(message, PcrfConst.BRAS_COA_EXECUTOR_VERTICLE_LOCAL)
        }
    }

    // The secret goes out under the key label and the port under a literal "port" field.
    private fun vrfJson(name: String, vrf: VrfValue) = JsonObject().put(JsonMsgLabel.name.name, name)
        .put(JsonMsgLabel.key.name, vrf.secret).put("port", vrf.port)

    // Unlike the other errors, an unknown command fails the message with the code and the encoded
    // reply as its text, and it is counted in metrics.
    private fun unexpected(message: Message<JsonObject>, address: String) {
        val command = message.body().getString(JsonMsgLabel.command.name)
        metrics.commandUnsupported()
        val reply = PcrfJsonTools.toJsonObject(PcrfErrorCode.unexpectedCommand, command, address)
        logger.error(reply.encode())
        message.fail(PcrfErrorCode.unexpectedCommand.code, reply.encode())
    }

    // The when must cover every CoaCmd, so a new constant does not compile until it gets a handler
    // here. Each call builds a new handler, and only DisconnectHandler also receives the event
    // bus.
    private fun createHandler(cmd: CoaCmd): BrasCoaHandler = when (cmd) {
        CoaCmd.accountLoggon -> AccountLoggonHandler(vertx.delegate)
        CoaCmd.activateService -> ServiceActivateHandler(vertx.delegate)
        CoaCmd.appsReauth -> AppsReauthHandler(vertx.delegate)
        CoaCmd.dataTunnelCreate -> DataTunnelCreateHandler(vertx.delegate)
        CoaCmd.dataTunnelUpLocation -> DataTunnelUpdateLocationHandler(vertx.delegate)
        CoaCmd.deactivateService -> ServiceDeactivateHandler(vertx.delegate)
        CoaCmd.disconnect -> DisconnectHandler(vertx.eventBus(), vertx.delegate)
        CoaCmd.domainUpdate -> DomainUpdateHandler(vertx.delegate)
        CoaCmd.filtersReauth -> FiltersReauthHandler(vertx.delegate)
        CoaCmd.servicesReauth -> ServicesReauthHandler(vertx.delegate)
        CoaCmd.sessionQuery -> SessionQueryHandler(vertx.delegate)
    }

    private fun sendBrasCoa(message: Message<JsonObject>) {
        val body = message.body()
        // A missing or unknown subCommand gives null; when both fields are missing, subCommand is
        // the one reported.
        val cmd = CoaCmd.values().firstOrNull { it.name == body.getString(JsonMsgLabel.subCommand.name) }
        val nasIp = body.getString(JsonMsgLabel.nas_ip.name)
        if (cmd == null || nasIp == null) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger,
                if (cmd == null) JsonMsgLabel.subCommand.name else JsonMsgLabel.nas_ip.name)
            return
        }
        // Counted only once both mandatory fields are present.
        metrics.commandReceived()
        metrics.typeAccepted(cmd)
        val nas = nasMap.get(nasIp)
        // An unknown NAS stops the request before any coalog row is written.
        if (nas == null) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.nasSecretNotFound, message, null, logger, nasIp)
            return
        }
        // When the VRF is not in the map, or its field is null, port and secret each fall back to
        // the bras.coa config.
        val vrf: VrfValue? = vrfMap.get(body.getString(JsonMsgLabel.vrf.name, "1"))
        val port = vrf?.port ?: coaConfig.getInteger(PcrfConst.REMOTE_COA_PORT)
        val secret = vrf?.secret ?: coaConfig.getString(PcrfConst.COA_SECRET)
        // storeResult later uses the node_id, subCommand, session and nas_ip of logJson to find
        // this row again.
        val logJson = body.copy().put(JsonMsgLabel.node_id.name, nodeId)
            .put(JsonMsgLabel.queued_date.name, LocalDateTime.now().toString())

        // the request is logged first, so its result row exists when the answer comes
        CoaLogStorageTools.insertFullCoalog(pcrfClient, logJson).ignoreElements()
            .doOnError { logger.error("Failed to log CoA", it) }.onErrorComplete().subscribe {
                // An insert error has already been logged and swallowed above, so the CoA is still
                // sent when its log row could not be written.
                val promise = Promise.promise<JsonObject>()
                val handler = createHandler(cmd)
                // A literal IP is parsed without a lookup, while a host name would be resolved
                // here; timeout and attempts come from the merged config.
                handler.setParams(promise, body, InetAddress.getByName(nasIp), port, secret,
                    coaConfig.getInteger(PcrfConst.COA_TIMEOUT), coaConfig.getInteger(PcrfConst.COA_ATTEMPTS), nas)
                // This callback only records the result in coalog; the caller is answered through
                // the promise.
                handler.handle { res -> storeResult(logJson, res.result()) }
                promise.future().onComplete {
                    // On success the reply is the handler's JSON; on failure the message fails
                    // with coaRequestFailed and the cause's text.
                    if (it.succeeded()) message.reply(it.result()) else message.fail(PcrfErrorCode.coaRequestFailed.code, it.cause().message)
                }
            }
    }

    private fun storeResult(logJson: JsonObject, result: JsonObject?) {
        // With no result the row keeps complete_date null and stays open.
        if (result == null) return
        // The parameters follow the placeholders: four SET values, then the four WHERE keys.
        val params = JsonArray().add(LocalDateTime.now().toString()).add(result.getString(JsonMsgLabel.key.name))
            .add(result.getString(JsonMsgLabel.message.name)).add(result.getInteger(JsonMsgLabel.code.name))
            .add(logJson.getString(JsonMsgLabel.node_id.name)).add(logJson.getString(JsonMsgLabel.subCommand.name))
            .add(logJson.getString(JsonMsgLabel.session.name)).add(logJson.getString(JsonMsgLabel.nas_ip.name))
        // the open row of this request (insertFullCoalog keeps no id for the caller)
        pcrfClient.rxUpdateWithParams("UPDATE coalog SET complete_date=TIMESTAMP(?), message_key=?, message=?, code=? " +
                "WHERE node_id=? AND subCommand=? AND session <=> ? AND nas_ip=? AND complete_date IS NULL ORDER BY id DESC LIMIT 1", params)
            .subscribe({}, { logger.error("Failed to log CoA result", it) })
    }

    // Each present filter adds one condition and one parameter in the same order, and limit and
    // offset always come last, so the placeholders and parameters stay aligned.
    private fun getCoaLog(message: Message<JsonObject>) {
        val body = message.body()
        val where = mutableListOf<String>()
        val params = JsonArray()
        // getValue gives null for an absent key or a JSON null, and such a filter adds nothing.
        fun filter(label: String, sql: String) = body.getValue(label)?.let { where.add(sql); params.add(it) }
        filter(JsonMsgLabel._id.name, "id = ?")
        filter(JsonMsgLabel.nas_ip.name, "nas_ip = ?")
        filter(JsonMsgLabel.subCommand.name, "subCommand = ?")
        filter(JsonMsgLabel.node_id.name, "node_id = ?")
        // queued_date selects a whole day, while queued_start and queued_finish bound a range; all
        // of them can be combined.
        filter(JsonMsgLabel.queued_date.name, "DATE(queued_date) = DATE(?)")
        filter("queued_start", "queued_date >= TIMESTAMP(?)")
        filter("queued_finish", "queued_date <= TIMESTAMP(?)")
        params.add(body.getInteger(JsonMsgLabel.limit.name, DbConst.DEF_LIMIT)).add(body.getInteger(JsonMsgLabel.offset.name, DbConst.DEF_OFFSET))
        // With only nas_ip the query ends "WHERE nas_ip = ? ORDER BY id DESC LIMIT ? OFFSET ?" and
        // the parameters are nas_ip, limit, offset; newest rows come first.
        val sql = SELECT_COALOG + (if (where.isEmpty()) "" else " WHERE " + where.joinToString(" AND ")) +
                " ORDER BY id DESC LIMIT ? OFFSET ?"
        pcrfClient.rxQueryWithParams(sql, params).subscribe({ rs ->
            val data = JsonArray(rs.rows.map { it.put(JsonMsgLabel._id.name, it.remove("id")) })
            message.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.success)
                .put(JsonMsgLabel.amount.name, data.size()).put(JsonMsgLabel.data.name, data))
        }, { PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, it, logger, "coalog") })
    }

    /** Reads the ESR objects of the EMS tree with their properties; the Domain property is the ESR's domain. */
    private fun reloadEsrList(message: Message<JsonObject>?) {
        // Only objects whose etype is ESR are read.
        emsClient.rxQueryWithParams(SELECT_ESR, JsonArray().add(EmsConst.ObjType.ESR.name)).subscribe({ rs ->
            val list = rs.results.groupBy { it.getValue(0) }.values.map { rows ->
                val domain = rows.firstOrNull { it.getValue(4) == EmsConst.AccessProp.Domain.name }?.getString(5)
                // EsrObj.fromSql builds the object from all rows of one id; domain is then set
                // from the first Domain property row, or null if there is none.
                EsrObj.fromSql(rows).also { it.domain = domain }
            }
            // The whole list is swapped in only after all rows are read; on a query error the
            // previous list stays.
            EmsTreeStorage.getInstance().replaceEsrList(list)
            // message is null at start, so only bus requests get a reply.
            message?.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.success))
        }, {
            logger.error("Failed to load ESR list", it)
            message?.let { m -> PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, m, it, logger, "esr") }
        })
    }
}
