/*
 * Queues and sends access-point registrations built from RADIUS option 82 data. Each JSON request
 * on the event bus is checked, its NAS IP and L2 interface are resolved to a subnet, and the
 * subnet's SSID says whether option 82 is required. If it is, an AP whose cell is already cached
 * gets an update request with its NAS MAC. An AP with no cached cell goes into a pending set,
 * which is flushed on a periodic timer or once it reaches a size limit. A self-evicting set of APs
 * handled recently keeps the same AP from being sent again until its TTL runs out, and a local
 * consumer returns paged lists of the pending set, the recent set and the cell cache.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.option82

import com.hazelcast.core.Hazelcast
import com.hazelcast.map.IMap
import io.reactivex.Observable
import io.reactivex.Single
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.core.eventbus.Message
import java.util.concurrent.ConcurrentHashMap
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.mysql.SubnetKey
import org.cyberix.softwlc.hazelcast.mysql.SubnetValue
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.cell.CellKey
import org.cyberix.softwlc.pcrf.hazelcast.cell.CellPair
import org.cyberix.softwlc.pcrf.hazelcast.cell.CellValue
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue
import org.cyberix.softwlc.pcrf.vertx.metrics.GenericAPRegistrarMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.PcrfMeterRegistries
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils

class GenericAPRegistrarVerticle : AbstractVerticle() {

    private lateinit var logger: Logger

    private lateinit var subnetMap: IMap<SubnetKey, SubnetValue>
    private lateinit var ssidMap: IMap<SsidKey, SsidValue>
    private lateinit var cellMap: IMap<CellKey, CellValue>

    private lateinit var metrics: GenericAPRegistrarMetrics

    /**
     * APs waiting for the next batch registration; as a set, an AP equal to one already queued is
     * not added a second time.
     */
    private lateinit var apSetToRegister: MutableSet<GenericAp>
    /**
     * APs handled recently; each entry is removed by its own timer addedApCacheTtlMs after it was
     * added, and while it is present the same AP is neither queued nor updated again.
     */
    private lateinit var registeredApSelfEvictingCache: MutableSet<GenericAp>

    /**
     * Queue size that triggers an immediate flush, without waiting for the timer.
     */
    private var maxApsInQueue: Int = 0
    private var apRegisterIntervalMs: Long = 0
    private var addedApCacheTtlMs: Long = 0

    private lateinit var registrarClient: RegistrarClient

    override fun start(startPromise: Promise<Void>) {
        logger = LogManager.getLogger(GenericAPRegistrarVerticle::class.java)
        metrics = GenericAPRegistrarMetrics(PcrfMeterRegistries.get())

        val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()
        subnetMap = hazelcast.getMap(PcrfDatabase.subnets.name)
        ssidMap = hazelcast.getMap("mysqlSsid")
        cellMap = hazelcast.getMap(DbConst.MYSQL_CELL)
        apSetToRegister = ConcurrentHashMap.newKeySet<GenericAp>()
        registeredApSelfEvictingCache = ConcurrentHashMap.newKeySet<GenericAp>()


        val registrarOptions = config()
            .getJsonObject("generic.ap.registrar", PcrfConst.GENERIC_AP_REGISTRAR_OPTIONS_DEFAULT)

        logger.info("generic.ap.registrar.verticle configuration: ${registrarOptions.encodePrettily()}")

        // The registrar options object must hold all three keys; if one is missing, getInteger or
        // getLong returns null and assigning it to these non-null fields throws, so start fails.
        maxApsInQueue = registrarOptions.getInteger("max_aps_in_queue")
        apRegisterIntervalMs = registrarOptions.getLong("ap_register_interval_ms")
        addedApCacheTtlMs = registrarOptions.getLong("added_ap_cache_ttl_ms")

        registrarClient = RegistrarClient(registrarOptions, vertx)

        // Register APs to EMS by time period
        registerByTimer()

        // start succeeds only after both consumer registrations have completed.
        val promiseConsumer = Promise.promise<Void>()
        // Requests use a cluster-wide consumer, so senders on other nodes can reach it; the cache
        // commands below use a local consumer and are answered only on this node.
        vertx.eventBus()
            .consumer<JsonObject>("generic.ap.registrar.verticle") { m -> executeRequest(m) }
            .completionHandler(promiseConsumer)

        val promiseCachesConsumer = Promise.promise<Void>()
        vertx.eventBus()
            .localConsumer<JsonObject>("generic.ap.registrar.verticle.caches") { m -> executeCommand(m) }
            .completionHandler(promiseCachesConsumer)

        // Future.all fails as soon as either registration fails, and start fails with that cause.
        Future.all(promiseConsumer.future(), promiseCachesConsumer.future())
            .onComplete {
                if (it.succeeded()) {
                    startPromise.complete()
                    logger.error("Started. Version: ${javaClass.`package`.implementationVersion}")
                } else {
                    logger.error("Error while open consumer for generic.ap.registrar.verticle", it.cause())
                    startPromise.fail(it.cause())
                }
            }
    }

    /**
     * A body without a command gives a null string, which falls through to the unknown-command
     * reply with failure code 1.
     */
    private fun executeCommand(message: Message<JsonObject>) {
        when (message.body().getString(JsonMsgLabel.command.name)) {
            PcrfCommand.getCellList.name -> getCellList(message)
            PcrfCommand.getAPQueueList.name -> getAPQueueList(message)
            PcrfCommand.getRegisteredAPList.name -> getRegisteredAPList(message)
            else -> {
                unknownCommand(message)
            }
        }
    }

    private fun unknownCommand(message: Message<JsonObject>) {
        logger.error("Unknown command passed")
        message.fail(1, "Unknown command passed")
    }

    /**
     * Pages over a sorted snapshot of the recent set. For example, with 7 entries, offset 5 and
     * limit 10, skip leaves 2 items, so amount is 2. amount is the size of the page, not the
     * total. sorted() needs the elements to be comparable; otherwise the error callback fails the
     * message.
     */
    private fun getRegisteredAPList(message: Message<JsonObject>) {

        val jsonIn: JsonObject = message.body()
        val offset = jsonIn.getInteger(JsonMsgLabel.offset.name, 0)
        val limit = jsonIn.getInteger(JsonMsgLabel.limit.name, DbConst.DEF_LIMIT)

        val jsonOut = JsonObject()

        PcrfJsonTools.appendStatus(jsonOut, PcrfErrorCode.success)

        Observable.fromIterable(registeredApSelfEvictingCache)
            .sorted()
            .skip(offset.toLong())
            .take(limit.toLong())
            .map(GenericAp::toJson)
            .collect({ JsonArray() }, { obj: JsonArray, value: JsonObject -> obj.add(value) })
            .subscribe({ array ->
                jsonOut.put(JsonMsgLabel.amount.name, array.size())
                    .put(JsonMsgLabel.data.name, array)
                    .put(JsonMsgLabel.limit.name, limit)
                    .put(JsonMsgLabel.offset.name, offset)
                logger.debug("getRegisteredAPList Reply: $jsonOut")
                message.reply(jsonOut)
            }, {
                logger.error("getRegisteredAPList Error: $it")
                message.fail(1, it.message)
            })
    }

    /**
     * Same paging as the recent-AP list, but over the APs still waiting for registration.
     */
    private fun getAPQueueList(message: Message<JsonObject>) {

        val jsonIn: JsonObject = message.body()
        val offset = jsonIn.getInteger(JsonMsgLabel.offset.name, 0)
        val limit = jsonIn.getInteger(JsonMsgLabel.limit.name, DbConst.DEF_LIMIT)

        val jsonOut = JsonObject()

        PcrfJsonTools.appendStatus(jsonOut, PcrfErrorCode.success)

        Observable.fromIterable(apSetToRegister)
            .sorted()
            .skip(offset.toLong())
            .take(limit.toLong())
            .map(GenericAp::toJson)
            .collect({ JsonArray() }, { obj: JsonArray, value: JsonObject -> obj.add(value) })
            .subscribe({ array ->
                jsonOut.put(JsonMsgLabel.amount.name, array.size())
                    .put(JsonMsgLabel.data.name, array)
                    .put(JsonMsgLabel.limit.name, limit)
                    .put(JsonMsgLabel.offset.name, offset)
                logger.debug("getAPQueueList Reply: $jsonOut")
                message.reply(jsonOut)
            }, {
                logger.error("getAPQueueList Error: $it")
                message.fail(1, it.message)
            })
    }

    /**
     * Here skip and take run before sorted, so the page is cut in the map's iteration order and
     * only that page is sorted. Pages are not slices of one sorted list of all cells.
     */
    private fun getCellList(message: Message<JsonObject>) {

        val jsonIn: JsonObject = message.body()
        val offset = jsonIn.getInteger(JsonMsgLabel.offset.name, 0)
        val limit = jsonIn.getInteger(JsonMsgLabel.limit.name, DbConst.DEF_LIMIT)

        val jsonOut = JsonObject()

        PcrfJsonTools.appendStatus(jsonOut, PcrfErrorCode.success)

        // entries copies every entry of the distributed map before paging, so the cost grows with
        // the whole cell cache and not with limit.
        Observable.fromIterable(cellMap.entries)
            .skip(offset.toLong())
            .take(limit.toLong())
            .map { CellPair(it.key, it.value) }
            .sorted()
            .map(CellPair::toJson)
            .collect({ JsonArray() }, { obj: JsonArray, value: JsonObject -> obj.add(value) })
            .subscribe({ array ->
                jsonOut.put(JsonMsgLabel.amount.name, array.size())
                    .put(JsonMsgLabel.data.name, array)
                    .put(JsonMsgLabel.limit.name, limit)
                    .put(JsonMsgLabel.offset.name, offset)
                logger.debug("getCellList Reply: $jsonOut")
                message.reply(jsonOut)
            }, {
                logger.error("getCellList Error: $it")
                message.fail(1, it.message)
            })
    }

    /**
     * The timer is never cancelled here, so it fires every apRegisterIntervalMs for as long as the
     * verticle runs. Vert.x rejects a delay below 1 ms.
     */
    private fun registerByTimer() {
        logger.info("Setting register AP periodic timer: $apRegisterIntervalMs ms.")
        vertx.setPeriodic(apRegisterIntervalMs) { registerGenericAps() }
    }


    /**
     * Takes everything queued so far and sends one request per AP. Each AP goes into the TTL set
     * before its request is sent, so an AP whose registration fails is still not queued again
     * until its TTL runs out.
     */
    private fun registerGenericAps() {
        val set = mutableSetOf<GenericAp>()
        // Whatever addAll copied is removed from the queue. An AP added between the two steps is
        // not in set, so it stays queued for the next flush.
        apSetToRegister.drainTo(set)
        if (set.size > 0) {
            val list = set.map {
                addGenericApToTtlCache(it)
                registrarClient.registerGenericAp(it)
            }

            // concat subscribes to the requests one after another, in list order. The first error
            // ends the stream, so the failure metric is counted once and no request after the
            // failing one is subscribed.
            Single.concat(list)
                .subscribe({ response ->
                    metrics.apRegistered()
                    logger.debug("Successfully sent request to add GenericAP")
                    val s = response.bodyAsString()
                    handleEmsNbiResponse(s)
                }, {
                    metrics.apFailedToRegister()
                    logger.error("Error occurred while trying to request registerGenericAp", it)
                })
        } else {
            logger.debug("No GenericAP's to register")
        }
    }

    /**
     * The future completes with null when the cell has no cache entry.
     * scheduleGenericAPRegistration reads that null as an unknown cell that must be registered.
     */
    private fun lookupCellCache(genericAp: GenericAp): Promise<CellValue> {
        val p: Promise<CellValue> = Promise.promise()
        val key = CellKey(genericAp.cell, genericAp.apDomain)
        cellMap.getAsync(key)
            .whenComplete { t, u ->
                if (u == null) p.complete(t) else p.fail(u)
            }
        return p
    }

    /**
     * An update is sent only when the cell does not yet list this NAS MAC and the AP was not
     * handled within the TTL.
     */
    private fun isNeedToUpdateGenericAp(nasMacSet: Set<String>, genericAp: GenericAp) =
        !nasMacSet.contains(genericAp.nasMac) && !(registeredApSelfEvictingCache.contains(genericAp))

    private fun isNeedToRegisterGenericAp(genericAp: GenericAp): Boolean {
        return !(registeredApSelfEvictingCache.contains(genericAp))
    }

    /**
     * add returns false for an AP already in the set, so no second timer starts and the TTL runs
     * from the first add. If the set is cleared and the AP is added again before the old timer
     * fires, that old timer removes the new entry early.
     */
    private fun addGenericApToTtlCache(genericAp: GenericAp) {
        if (registeredApSelfEvictingCache.add(genericAp)) {
            metrics.setCachedCount(registeredApSelfEvictingCache.size)
            vertx.setTimer(addedApCacheTtlMs) {
                registeredApSelfEvictingCache.remove(genericAp)
                metrics.setCachedCount(registeredApSelfEvictingCache.size)
            }
        }
    }

    /**
     * Replies with an empty object at once, so the sender does not wait for the cache lookups; the
     * outcome is only logged.
     */
    private fun executeRequest(message: Message<JsonObject>) {
        message.reply(JsonObject())
        logger.debug("Received RADIUS packet in JSON: ${message.body()}")
        getParametersFromRequest(message).future()
            .onComplete { paramsResult ->
                if (paramsResult.succeeded()) {
                    val parameters = paramsResult.result()
                    logger.debug("Trying to register/update AP with following parameters: $parameters")
                    // Subnet, then SSID, then scheduling; a failure at any step skips the steps
                    // after it and ends in the error log.
                    findSubnet(parameters.nasIp, parameters.l2Interface).future()
                        .compose { subnetValue -> isOpt82Required(subnetValue).future() }
                        .compose { pair -> scheduleGenericAPRegistration(pair.first, pair.second, parameters).future() }
                        .onComplete {
                            if (it.succeeded()) {
                                logger.debug("GenericAP params successfully processed: $parameters")
                            } else {
                                logger.error("Failed to schedule GenericAP registration/update: ${it.cause().message}")
                            }
                        }
                } else {
                    logger.warn(paramsResult.cause().message + ". Request: " + message.body())
                }
            }

    }

    /**
     * Every missing or invalid field is collected before failing, so one message names them all.
     * For example, with no cell and a bad nas_ip the failure reads "Some parameters are invalid:
     * [cell, nas_ip]". The NAS MAC kept is the value returned by getValidMac, not the raw
     * called-station id.
     */
    private fun getParametersFromRequest(message: Message<JsonObject>): Promise<GenericApParameters> {
        val p: Promise<GenericApParameters> = Promise.promise()

        val parameters = message.body()
        if (parameters != null) {
            val invalids: MutableList<String> = mutableListOf()
            if (parameters.getString(JsonMsgLabel.adslCircuitId.name) == null) invalids.add(JsonMsgLabel.adslCircuitId.name)
            if (parameters.getString(JsonMsgLabel.adslRemoteId.name) == null) invalids.add(JsonMsgLabel.adslRemoteId.name)
            if (parameters.getString(JsonMsgLabel.cell.name) == null) invalids.add(JsonMsgLabel.cell.name)
            if (parameters.getString(JsonMsgLabel.l2interface.name) == null) invalids.add(JsonMsgLabel.l2interface.name)
            val optNasMac = MacUtils.getValidMac(parameters.getString(JsonMsgLabel.calledstationid.name))
            if (!optNasMac.isPresent) invalids.add(JsonMsgLabel.calledstationid.name)
            if (!MacUtils.isValidIp(parameters.getString(JsonMsgLabel.nas_ip.name))) invalids.add(JsonMsgLabel.nas_ip.name)
            if (invalids.isNotEmpty()) {
                p.fail(Throwable("Some parameters are invalid: $invalids"))
                return p
            }

            val adslCircuitId = parameters.getString(JsonMsgLabel.adslCircuitId.name)
            val adslRemoteId = parameters.getString(JsonMsgLabel.adslRemoteId.name)
            val cell = parameters.getString(JsonMsgLabel.cell.name)
            val l2interface = parameters.getString(JsonMsgLabel.l2interface.name)
            val nasMac = optNasMac.get()
            val nasIp = parameters.getString(JsonMsgLabel.nas_ip.name)

            p.complete(GenericApParameters(adslCircuitId, adslRemoteId, cell, l2interface, nasMac, nasIp))
        } else {
            p.fail(Throwable("Null JsonObject parameters passed. All parameters invalid."))
        }
        return p
    }

    /**
     * A missing subnet entry is turned into a failure, so a NAS IP and interface pair that is not
     * cached ends processing here.
     */
    private fun findSubnet(nasIp: String, l2Interface: String): Promise<SubnetValue> {
        val p: Promise<SubnetValue> = Promise.promise()
        val key = SubnetKey(nasIp, l2Interface)
        subnetMap.getAsync(key)
            .whenComplete { t, u ->
                if (u == null) {
                    if (t != null) {
                        p.complete(t)
                    } else {
                        p.fail(Throwable("SubnetValue is null. Can't queue up GenericAP. SubnetKey: $key"))
                    }
                } else p.fail(u)
            }
        return p
    }

    /**
     * Completes with the SSID's option 82 flag and the subnet's AP domain; the domain later
     * becomes part of the AP's identity and its cell key.
     */
    private fun isOpt82Required(subnetValue: SubnetValue): Promise<Pair<Boolean, String>> {
        val p: Promise<Pair<Boolean, String>> = Promise.promise()

        val key = SsidKey(subnetValue.ssid, subnetValue.userDomain, subnetValue.apDomain)
        ssidMap.getAsync(key)
            .whenComplete { t, u ->
                if (u == null) {
                    if (t != null) {
                        p.complete(Pair(t.isOpt82Require(), subnetValue.apDomain))
                    } else {
                        p.fail(Throwable("SsidValue is null. Can't queue up GenericAP. SsidKey: $key"))
                    }
                } else p.fail(u)
            }
        return p
    }

    private fun scheduleGenericAPRegistration(
        isOpt82Required: Boolean,
        apDomain: String,
        parameters: GenericApParameters
    ): Promise<Unit> {
        val p: Promise<Unit> = Promise.promise()
        // If option 82 is not required, the promise completes successfully without touching the
        // queue or the caches.
        if (!isOpt82Required) {
            logger.debug("GenericAP registration is not required by SSID params")
            p.complete()
        } else {
            // Circuit and remote ids joined with a dash; for example, circuit "c1" and remote "r1"
            // give "c1-r1".
            val option = "${parameters.adslCircuitId}-${parameters.adslRemoteId}"
            val genericAp = GenericAp(option, parameters.cell, parameters.nasMac, apDomain)
            lookupCellCache(genericAp).future()
                .onComplete { cacheResult ->
                    if (cacheResult.succeeded()) {
                        val cellValue = cacheResult.result()
                        // A cached cell means the AP is already known, so only the NAS MAC is
                        // added through an update. With no cell, the AP is queued for
                        // registration.
                        if (cellValue != null) {
                            val nasMacSet = cellValue.nasMacSet
                            if (isNeedToUpdateGenericAp(nasMacSet, genericAp)) {
                                logger.debug("Trying to update GenericAP: $genericAp, pid: ${cellValue.pid}")
                                updateGenericAp(cellValue.pid, genericAp)
                            }
                        } else {
                            if (isNeedToRegisterGenericAp(genericAp)) {
                                logger.debug("Scheduling GenericAP for register: $genericAp")
                                apSetToRegister.add(genericAp)
                                // For example, with maxApsInQueue 100, the 100th distinct AP
                                // flushes the whole queue at once, without waiting for the timer.
                                if (apSetToRegister.size >= maxApsInQueue) {
                                    logger.debug("Registering all GenericAP's by Set size")
                                    registerGenericAps()
                                }
                            }
                        }
                        // Completes when the choice is made, not when the update or registration
                        // request finishes; those results reach only the metrics and the log.
                        p.complete()
                    } else {
                        p.fail(cacheResult.cause())
                    }
                }
        }
        return p
    }

    /**
     * Sends update GenericAP request to EMS-NBI
     * @param pid pid of the cell from the cell cache
     */
    private fun updateGenericAp(pid: Int, genericAp: GenericAp) {
        // Unlike the registration path, the AP enters the TTL set only after the update succeeds,
        // so a failed update can be retried by the next request for the same AP.
        registrarClient.updateGenericAp(pid, genericAp.nasMac)
            .subscribe({ response ->
                metrics.apUpdated()
                logger.debug("Update GenericAP command successfully send for pid: $pid, nasMac: ${genericAp.nasMac}")
                val s = response.bodyAsString()
                handleEmsNbiResponse(s)
                addGenericApToTtlCache(genericAp)
            }, {
                metrics.apFailedToUpdate()
                logger.error("Error while sending update GenericAP command to EMS-NBI: ", it)
            })
    }

    /**
     * Success is judged by a substring match on "<code>0</code>"; any other body is logged at
     * error level, but no metric or retry depends on it.
     */
    private fun handleEmsNbiResponse(response: String) {
        val logged = "Response from EMS-NBI: $response"
        if (response.contains("<code>0</code>"))
            logger.debug(logged)
        else
            logger.error(logged)
    }

    /**
     * Empties the recent set, so every AP can be queued or updated again; the timers already
     * running still fire and remove their entries.
     */
    fun clearAddedApsCache() {
        registeredApSelfEvictingCache.clear()
    }

    /**
     * Request fields after validation; all are non-null, and nasMac holds the MAC as getValidMac
     * returned it.
     */
    data class GenericApParameters(
        val adslCircuitId: String,
        val adslRemoteId: String,
        val cell: String,
        val l2Interface: String,
        val nasMac: String,
        val nasIp: String
    )

}

/**
 * Moves every element into set. Removing exactly what was copied, instead of clearing, keeps
 * elements added to the receiver in between.
 */
private fun <E> MutableSet<E>.drainTo(set: MutableSet<E>) {
    set.addAll(this)
    this.removeAll(set)
}
