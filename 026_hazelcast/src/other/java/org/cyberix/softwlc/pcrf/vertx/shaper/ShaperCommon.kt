/*
 * Loads shaper settings for a domain from Mongo, merges the entries for that domain and its parent
 * domains, and turns them into a JSON array of "office:" and "vlan:" attribute strings. start must
 * run first, because it binds the Hazelcast SSID map, the Mongo client and the SQL client that the
 * other methods use. fillAttributes writes the office entries, then looks up each SSID with a
 * domain in the Hazelcast map, adds per-VLAN entries, and when node is above zero adds a GRE
 * location entry and asks the subnets verticle to create a subnet for each BRAS ESR found in SQL.
 * evictShaper only reports zero, since nothing is cached here.
 */
package org.cyberix.softwlc.pcrf.vertx.shaper

import com.hazelcast.core.ExecutionCallback
import com.hazelcast.core.Hazelcast
import com.hazelcast.core.IMap
import io.vertx.core.AsyncResult
import io.vertx.core.CompositeFuture
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.AbstractVerticle
import io.vertx.rxjava.ext.jdbc.JDBCClient
import io.vertx.rxjava.ext.mongo.MongoClient
import io.vertx.rxjava.ext.sql.SQLConnection
import java.util.StringTokenizer
import java.util.TreeMap
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.tools.DomainTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.cisco.CiscoAvPairPrefix
import org.cyberix.softwlc.pcrf.common.ems.EsrObj
import org.cyberix.softwlc.pcrf.common.ems.WlConst
import org.cyberix.softwlc.pcrf.common.mongo.PcrfCollection
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.common.subnet.SubnetType
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue
import org.cyberix.softwlc.pcrf.hazelcast.wireless.TrafficMode
import org.cyberix.softwlc.pcrf.hazelcast.wireless.VapStatus
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.EmsTreeStorageToolsVersion2
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.vertx.tools.MongoTools
import org.cyberix.softwlc.pcrf.vertx.tools.SqlTools

/**
 * Search data for shaper by domain name.
 */
@Deprecated("Use ShaperCached with hazelcast map of shapers")
class ShaperCommon : AbstractVerticle(), IShaperCommon {

    private val logger = LoggerFactory.getLogger(ShaperCommon::class.java)

    /**
     * Shared Mongo client for the "mongo.pcrf" config, set in start and read by loadShaper.
     */
    lateinit private var mongo: MongoClient

    /**
     * Hazelcast map of SSID values keyed by SSID name and SSID domain, read asynchronously for
     * each SSID in fillAttributes.
     */
    private lateinit var mysqlSsidMap: IMap<SsidKey, SsidValue>

    /**
     * SQL client used only to find the ESRs of an AP domain before auto-creating GRE subnets.
     */
    private lateinit var mysql: JDBCClient

    /**
     * startFuture is completed once the clients and the SSID map are set up.
     */
    override fun start(startFuture: Future<Void>) {
        // Uses the first Hazelcast instance already running in this JVM; next() throws
        // NoSuchElementException if there is none, and start then fails before completing.
        val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()
        this.mysqlSsidMap = hazelcast.getMap<SsidKey, SsidValue>(WlConst.MYSQL_SSID)

        val mongoConfig = config().getJsonObject("mongo.pcrf", PcrfConst.MONGO_PCRF_DEFAULT)
        // The shared-client name equals the config key, so verticles passing the same name share
        // one pool.
        mongo = MongoClient.createShared(vertx, mongoConfig, "mongo.pcrf")

        mysql = MySqlClientFactoryVersion2.createShared(vertx, config().getJsonObject("sql.ems", DbConst.EMS_DB_DEFAULT), "sql.ems")
        // Completed synchronously, because client creation here does not wait for any connection.
        startFuture.complete()
    }

    /**
     * Output order is the office name entry, then the office shaper entry if any, then the SSID
     * entries in the order their futures were created. For example, a shaper with only ap_domain
     * and average_up gives two "office:" entries and completes at once when there is no
     * ssid_shaper_list.
     */
    override fun fillAttributes(shaper: JsonObject, node: Int): io.vertx.rxjava.core.Future<JsonArray> {

        val future = io.vertx.rxjava.core.Future.future<JsonArray>()

        val summary = JsonArray()

        summary.add("office:" + CiscoAvPairPrefix.name.getMsg(shaper.getString(JsonMsgLabel.ap_domain.name)))

        val officeShaper = buildShaperString(shaper)
        if (officeShaper.isNotEmpty())
            summary.add("office:" + officeShaper)

        if (shaper.containsKey(JsonMsgLabel.ssid_shaper_list.name)) {
            val ssidListObj = shaper.getJsonObject(JsonMsgLabel.ssid_shaper_list.name)
            // The returned future is completed later by processSsidListObject, after every SSID
            // lookup has finished.
            processSsidListObject(summary, ssidListObj, shaper, node, future)
        } else {
            logger.debug("Return array. {}", summary)
            future.complete(summary)
        }

        return future
    }

    /**
     * Fans out one future per SSID and completes the caller's future once CompositeFuture.all has
     * seen all of them; with a null or empty list it completes at once with just the office
     * entries.
     */
    private fun processSsidListObject(summary: JsonArray, ssidListObj: JsonObject?, shaper: JsonObject, node: Int, future: io.vertx.rxjava.core.Future<JsonArray>) {
        if (ssidListObj != null && ssidListObj.fieldNames().size > 0) {

            val futures = ArrayList<Future<JsonArray>>()

            // Only SSID entries with a non-empty ssid_domain are used; the others add nothing,
            // because the map key needs both the name and the domain.
            val s = ssidListObj.fieldNames().filter {

                val ssidDomain = ssidListObj.getJsonObject(it).getString(JsonMsgLabel.ssid_domain.name)

                ssidDomain != null && !ssidDomain.isEmpty()
            }

            for (ssidName in s) {

                // Field names pass through MongoTools.unescape, and the result is the SSID name
                // used in the map key, in the output strings and in subnet creation.
                val unescaped = MongoTools.unescape(ssidName)

                // Each future is added to the list before the async lookup starts, so the
                // composite covers every SSID even if a lookup answers at once.
                val fut = Future.future<JsonArray>()
                futures.add(fut)

                val ssidDomain = ssidListObj.getJsonObject(ssidName).getString(JsonMsgLabel.ssid_domain.name)

                val key = SsidKey(unescaped, ssidDomain)

                val futureRx = io.vertx.rxjava.core.Future.future<SsidValue>()

                // Hazelcast calls the callback with the stored value or a failure, and
                // asyncGetSssid turns both outcomes into the Rx future.
                mysqlSsidMap.getAsync(key).andThen(asyncGetSssid(futureRx))

                futureRx.rxSetHandler().subscribe(
                        { ssid: SsidValue ->

                            val array = JsonArray()

                            logger.debug("SSID value for " + key + " = " + ssid)

                            // SSIDs in local traffic mode or with the VAP down give an empty array
                            // rather than a failure, so the composite still succeeds.
                            if (TrafficMode.local.number == ssid.tunnelMode) {
                                logger.debug("Skip SSID " + key + " due to " + TrafficMode.local.name + " mode")
                                fut.complete(array)
                                return@subscribe
                            }

                            if (VapStatus.down.number == ssid.vapStatus) {
                                logger.debug("Skip SSID " + key + " due to " + VapStatus.down.name + " ssid status")
                                fut.complete(array)
                                return@subscribe
                            }

                            val vlans = ssid.vlans
                            val bridge = ssid.bridgeLocation
                            val portal = ssid.portalName
                            val switchCommunity = ssid.isSwitchCommunity

                            // Only a vlans value that matches PcrfConst.VLAN_REG is split on
                            // commas and each token parsed with toInt; "10,20" yields two loop
                            // passes, each adding an optional shaper entry, a vlan-SSID entry and,
                            // for node above zero, a GRE entry.
                            if (vlans != null && PcrfConst.VLAN_REG.matcher(vlans).matches()) {

                                val tokenizer = StringTokenizer(vlans, ",")
                                while (tokenizer.hasMoreElements()) {

                                    val vlan = tokenizer.nextToken().toInt()

                                    // The SSID's own shaper fields are rebuilt on each pass, so
                                    // every VLAN of the SSID carries the same shaper string.
                                    val ssidShaper = buildShaperString(ssidListObj.getJsonObject(ssidName))
                                    if (ssidShaper.isNotEmpty())
                                        array.add("vlan:" + CiscoAvPairPrefix.id.getMsg(vlan) + ';' + ssidShaper)

                                    array.add(formVlanSsid(vlan, bridge, unescaped, switchCommunity))

                                    if (node > 0)
                                        ifNodeMoreZero(array, shaper, unescaped, ssidDomain, portal, vlan, node)
                                }
                                fut.complete(array)
                            } else {
                                val err = PcrfErrorCode.invalidVlanValue.getMsg(null, vlans, unescaped, ssidDomain)
                                logger.error(err)
                                fut.complete(array)
                            }
                        },
                        { it ->
                            logger.error(it.message)
                            // A failed or missing lookup is only logged; completing with an empty
                            // array keeps CompositeFuture.all from failing on one bad SSID.
                            fut.complete(JsonArray())
                        })
            }

            logger.debug("Awaiting for {} futures finished", futures.size)

            // Results are appended in list index order, not in the order the lookups finished, so
            // output order follows the filtered SSID names.
            CompositeFuture.all(futures).setHandler({ event: AsyncResult<CompositeFuture> ->

                collectEvent(summary, event)

                logger.debug("Return array. {}", summary)

                future.complete(summary)
            })

        } else {
            logger.debug("Return array. {}", summary)
            future.complete(summary)
        }
    }

    /**
     * Copies every succeeded JsonArray result of the composite into arrayOut by index; results
     * that failed or are not arrays are skipped.
     */
    private fun collectEvent(arrayOut: JsonArray, event: AsyncResult<CompositeFuture>) {
        for (i in 0..event.result().size() - 1) {
            if (event.result().succeeded(i)
                    && event.result().resultAt<Any>(i) != null
                    && event.result().resultAt<Any>(i) is JsonArray) {

                val array = event.result().resultAt<JsonArray>(i)

                logger.debug("Future {} array {}", i, array)

                arrayOut.addAll(array)
            }
        }
    }

    /**
     * Builds "vlan:<id>;<name>", where name is the bridge location or, when that is null or empty,
     * the SSID name, followed by ";" and a switch community value of 1 when the flag is set. For
     * example, vlan 10, empty bridge and SSID Guest give the id of 10 and the name Guest.
     */
    private fun formVlanSsid(vlan: Int, bridge: String?, unescaped: String, switchCommunity: Boolean): StringBuilder {
        val out = StringBuilder()

        out.append("vlan:").append(CiscoAvPairPrefix.id.getMsg(vlan)).append(';')

        if (bridge != null) {
            if (bridge.isNotEmpty()) {
                logger.debug("{} = {}", WlConst.SsidParameter.bridgeLocation, bridge)
                out.append(CiscoAvPairPrefix.name.getMsg(bridge))
            } else {
                logger.debug("use SSID '{}' as {}", unescaped, WlConst.SsidParameter.bridgeLocation)
                out.append(CiscoAvPairPrefix.name.getMsg(unescaped))
            }
        } else {
            logger.debug("use SSID '{}' as {}", unescaped, WlConst.SsidParameter.bridgeLocation)
            out.append(CiscoAvPairPrefix.name.getMsg(unescaped))
        }

        if (switchCommunity)
            out.append(';').append(CiscoAvPairPrefix.switchCommunity.getMsg(1))

        return out
    }

    /**
     * Adds "vlan:<id>;<GRE location>" to arrayOut synchronously; the SQL lookup and subnet
     * creation run afterwards and are not awaited, so their outcome only reaches the log.
     */
    private fun ifNodeMoreZero(arrayOut: JsonArray, shaper: JsonObject, unescaped: String, ssidDomain: String, portal: String?, vlan: Int,
                               node: Int) {

        val vlanGre = StringBuilder()
        vlanGre.append("vlan:")
        vlanGre.append(CiscoAvPairPrefix.id.getMsg(vlan))

        val greLocation = getGRELocation(node, vlan)

        vlanGre.append(';').append(CiscoAvPairPrefix.greLocation.getMsg(greLocation))

        // The ESR lookup uses tree_obj_domain from the merged shaper, not ap_domain.
        val apDomain = shaper.getString(JsonMsgLabel.tree_obj_domain.name)

        mysql.rxGetConnection().subscribe(
                { conn: SQLConnection ->

                    val set = HashSet<String>()

                    EmsTreeStorageToolsVersion2.getEsrForDomain(apDomain, set, conn,
                            Handler<AsyncResult<List<EsrObj>>> { esrs: AsyncResult<List<EsrObj>> ->
                                if (esrs.succeeded()) {
                                    // On success the connection is closed before the ESRs are
                                    // processed; on failure the error is logged from the close
                                    // handler.
                                    SqlTools.closeRx(conn, logger)
                                    logger.debug("ESR found for " + apDomain + ": " + esrs)
                                    for (esr in esrs.result()) {
                                        // Each ESR gets its own creation request with vrf "1" and
                                        // the portal name from the SSID value;
                                        // autoCreateGreLocation sends nothing for ESRs that are
                                        // not BRAS.
                                        autoCreateGreLocation(unescaped, ssidDomain, greLocation, apDomain, portal, "1", esr)
                                                .setHandler { if (it.failed()) logger.error("Subnet $greLocation not created", it.cause()) }
                                    }
                                } else {
                                    SqlTools.closeRx(conn, logger, Handler<AsyncResult<Void>> {
                                        logger.error(PcrfErrorCode.mysqlStorageError.getMsg(null, "cyberix_ems", esrs.cause()?.message ?: "UNKNOWN"))
                                    })
                                }
                            })
                }, {
            // Reached when no SQL connection could be obtained; the GRE entry is still added to
            // the output.
            logger.error(PcrfErrorCode.mysqlStorageError.getMsg(null, "cyberix_ems", it?.message ?: "UNKNOWN"))
        })

        arrayOut.add(vlanGre.toString())
    }

    /**
     * Adapts the Hazelcast callback to an Rx future; a null response, the result for a key absent
     * from the map, becomes a failure, so missing SSIDs take the error branch in
     * processSsidListObject.
     */
    private fun asyncGetSssid(future: io.vertx.rxjava.core.Future<SsidValue>): ExecutionCallback<SsidValue> {
        return object : ExecutionCallback<SsidValue> {
            override fun onFailure(t: Throwable?) {
                future.fail("Error while load SSID value by " + t)
            }

            override fun onResponse(response: SsidValue?) {
                if (response == null) future.fail("ssid is null")
                else future.complete(response)
            }
        }
    }

    /**
     * Returns a future that is already completed or failed, so the caller can test failed() right
     * away. Missing SSID, SSID domain or GRE location is reported before a missing tree object
     * domain.
     */
    private fun validateCreateGreLocation(ssid: String?,
                                          ssidDomain: String?,
                                          greLocation: String?,
                                          treeObjDomain: String?): io.vertx.rxjava.core.Future<Unit> {
        val future = io.vertx.rxjava.core.Future.future<Unit>()

        if (ssid == null
                || ssidDomain == null
                || greLocation == null) {
            future.fail("Incomplete parameters for auto-create subnet. SSID = {" + ssid + "}/{" + ssidDomain + "}, GRE = {" + greLocation + '}')
        } else if (treeObjDomain == null) {
            future.fail(JsonMsgLabel.tree_obj_domain.name + "not found. skip auto-create subnet.")
        } else {
            future.complete()
        }

        return future
    }

    /**
     * Only BRAS ESRs send an autoAddSubnet command; for other ESRs the future completes with no
     * request sent.
     */
    override fun autoCreateGreLocation(ssid: String?,
                                       ssidDomain: String?,
                                       greLocation: String?,
                                       treeObjDomain: String?,
                                       portalId: String?,
                                       vrf: String?,
                                       esr: EsrObj): io.vertx.rxjava.core.Future<Unit> {
        val future = io.vertx.rxjava.core.Future.future<Unit>()

        if (esr.isBras) {
            val command = JsonObject()
            command.put(JsonMsgLabel.command.name, PcrfCommand.autoAddSubnet.name)

            // validateCreateGreLocation rejects null values first, so these assertions only
            // narrow the types.
            val check = validateCreateGreLocation(ssid, ssidDomain, greLocation, treeObjDomain)
            if (check.failed()) {
                future.fail(check.cause())
                return future
            }
            greLocation!!
            ssid!!
            ssidDomain!!
            treeObjDomain!!
            
            val subnet = formSubnet(greLocation, ssid, ssidDomain, treeObjDomain, portalId, vrf, esr)

            command.put(JsonMsgLabel.subnet.name, subnet)

            logger.debug("Send command to create subnet {}", command)

            // rxSend waits for a reply from the "subnets.verticle" address; no handler, a timeout
            // or a failure reply fails the returned future.
            vertx
                    .eventBus()
                    .rxSend<JsonObject>("subnets.verticle", command)
                    .subscribe(
                            { future.complete() },
                            { st -> future.fail(st) })
        } else {
            future.complete()
        }
        
        return future
    }

    /**
     * The GRE location serves as subnet name, location and AP id; the NAS IP comes from the ESR,
     * and portal_id is set only when non-empty.
     */
    private fun formSubnet(greLocation: String, ssid: String, ssidDomain: String,
                           treeObjDomain: String, portalId: String?, vrf: String?, esr: EsrObj): JsonObject {
        val obj = JsonObject()

        obj.put(JsonMsgLabel.subnet_name.name, greLocation)
        obj.put(JsonMsgLabel.location.name, greLocation)
        obj.put(JsonMsgLabel.nas_ip.name, esr.ip)
        obj.put(JsonMsgLabel.subnet_type.name, SubnetType.AP_DYNAMIC.number)
        obj.put(JsonMsgLabel.ssid_name.name, ssid)
        obj.put(JsonMsgLabel.user_domain.name, ssidDomain)
        obj.put(JsonMsgLabel.ap_domain.name, treeObjDomain)
        obj.put(JsonMsgLabel.ap_id.name, greLocation)
        // vrf "1" when none is given.
        obj.put(JsonMsgLabel.vrf.name, vrf ?: "1")
        if (portalId != null && !portalId.isEmpty())
            obj.put(JsonMsgLabel.portal_id.name, portalId)

        return obj
    }

    /**
     * Joins the present values in the fixed order average_up, average_down, peak_up, peak_down
     * with ";" between them; missing keys are skipped, and with none present the result is empty,
     * which callers treat as no entry.
     */
    private fun buildShaperString(shaper: JsonObject): String {
        val builder = StringBuilder()

        shaper.getInteger(JsonMsgLabel.average_up.name)?.let {
            builder.append(CiscoAvPairPrefix.shaperAverageUp.getMsg(it))
        }

        shaper.getInteger(JsonMsgLabel.average_down.name)?.let {
            if (builder.isNotEmpty()) builder.append(';')
            builder.append(CiscoAvPairPrefix.shaperAverageDown.getMsg(it))
        }

        shaper.getInteger(JsonMsgLabel.peak_up.name)?.let {
            if (builder.isNotEmpty()) builder.append(';')
            builder.append(CiscoAvPairPrefix.shaperPeakUp.getMsg(it))
        }

        shaper.getInteger(JsonMsgLabel.peak_down.name)?.let{
            if (builder.isNotEmpty()) builder.append(';')
            builder.append(CiscoAvPairPrefix.shaperPeakDown.getMsg(it))
        }

        return builder.toString()
    }

    /**
     * Completes with the merged shaper of the domain and its parents, with null when Mongo finds
     * none, and fails when the query fails.
     */
    override fun loadShaper(domain: String): io.vertx.rxjava.core.Future<JsonObject> {
        val future = io.vertx.rxjava.core.Future.future<JsonObject>()

        val regex = DomainTools.getDomainAndParentRegex(domain)
        logger.debug("Search shapers by domain regexp '{}'", regex)

        // The regex is placed between slashes, so a JavaScript $where test runs on the server
        // against each document's ap_domain.
        val q = "/" + regex + "/.exec(this.ap_domain)!=null"
        val query = JsonObject().put("\$where", q)

        logger.debug("Query {}", query)

        mongo.rxFind(PcrfCollection.shapers.name, query).subscribe(
                { shaperRes: List<JsonObject>? ->

                    if (shaperRes != null && !shaperRes.isEmpty()) {
                        logger.debug("Domain shaper found. {}", shaperRes)
                        future.complete(mergeShaper(shaperRes))
                    } else {
                        logger.debug("No shaper found for '{}'", domain)
                        future.complete(null)
                    }
                },
                { it -> future.fail(it) })

        return future
    }

    /**
     * The TreeMap key is minus the domain length, so ascending iteration visits longer domains
     * first: "a.b.c" (-5) comes before "b.c" (-3). Documents without ap_domain are dropped, and of
     * two domains with equal length only the later one in the list is kept.
     */
    fun mergeShaper(shapers: List<JsonObject>): JsonObject {
        // keyed by negative domain length, so the most specific domain comes first
        val map = TreeMap<Int, JsonObject>()

        for (obj in shapers) {
            obj.getString(JsonMsgLabel.ap_domain.name)?.let {
                map[-it.length] = obj
            }
        }

        logger.debug("Sorted shapers: {}", map)

        return merge(map)
    }

    /**
     * The first non-null value for a key wins; later calls neither overwrite it nor add nulls.
     */
    private fun <T: Any> JsonObject.putIfNotContainsKey(name: String, value: T?) {
        if(!containsKey(name) && value != null) put(name, value)
    }

    /**
     * Because more specific domains come first, each shaper field comes from the most specific
     * shaper that sets it. SSID lists are merged by SSID name, and the most specific entry for a
     * name is kept whole, not merged field by field.
     */
    private fun merge(map: TreeMap<Int, JsonObject>): JsonObject {

        val obj = JsonObject()

        for (shaper in map.values) {

            logger.debug("Merge shaper: {}", shaper)

            obj.putIfNotContainsKey(JsonMsgLabel.ap_domain.name, shaper.getString(JsonMsgLabel.ap_domain.name))
            obj.putIfNotContainsKey(JsonMsgLabel.average_down.name, shaper.getInteger(JsonMsgLabel.average_down.name))
            obj.putIfNotContainsKey(JsonMsgLabel.average_up.name, shaper.getInteger(JsonMsgLabel.average_up.name))
            obj.putIfNotContainsKey(JsonMsgLabel.peak_down.name, shaper.getInteger(JsonMsgLabel.peak_down.name))
            obj.putIfNotContainsKey(JsonMsgLabel.peak_up.name, shaper.getInteger(JsonMsgLabel.peak_up.name))

            val s = shaper.getJsonObject(JsonMsgLabel.ssid_shaper_list.name)
            if (s != null && !s.isEmpty) {
                // resultSsid is the same object stored in obj, so the puts below change the merged
                // result directly.
                var resultSsid = obj.getJsonObject(JsonMsgLabel.ssid_shaper_list.name)
                if (resultSsid == null) {
                    resultSsid = JsonObject()
                    obj.put(JsonMsgLabel.ssid_shaper_list.name, resultSsid)
                }

                for (ssid in s.fieldNames()) {
                    if (!resultSsid.containsKey(ssid)) {
                        resultSsid.put(ssid, s.getJsonObject(ssid))
                    }
                }
            }
        }

        return obj
    }

    /**
     * For example, node 3 and vlan 10 give "NODE.3.10", used both in the GRE attribute and as the
     * auto-created subnet's name.
     */
    private fun getGRELocation(node: Int, vlan: Int): String {
        return "NODE." + node + '.' + vlan
    }

    /**
     * Nothing is cached in this class, so the future completes at once with a count of 0.
     */
    override fun evictShaper(domain: String): io.vertx.rxjava.core.Future<Int> {
        val future = io.vertx.rxjava.core.Future.future<Int>()
        
        logger.debug("No cache at ShaperCommon")

        future.complete(0)

        return future
    }
}
