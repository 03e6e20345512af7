/*
 * Talks to an APB service over HTTP to find a user's sessions and to ask for one session's
 * removal. The constructor builds a Vert.x WebClient bound to apb_host and apb_port, so the
 * relative paths used later go there. getSessions sends a GET filtered by domain and user name,
 * unwraps each users entry's sta-info, keeps those with a non-empty ssid-association and turns
 * them into ApbUserSession values, which removeUser can post back as a form.
 */
package org.cyberix.softwlc.pcrf.vertx.periodictariffs

import io.reactivex.Single
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.client.WebClientOptions
import io.vertx.reactivex.core.MultiMap
import io.vertx.reactivex.core.Vertx
import io.vertx.reactivex.core.buffer.Buffer
import io.vertx.reactivex.ext.web.client.HttpResponse
import io.vertx.reactivex.ext.web.client.WebClient
import org.apache.http.client.utils.URIBuilder
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

class ApbClient(val configuration: JsonObject, val vertx: Vertx) {
    data class ApbUserSession(
            val ssid: String,
            val radiusDomain: String,
            val mobilityDomain: String,
            val userMac: String,
            val userName: String
    )

    /**
     * Camel-case keys are read from APB responses; the hyphenated *_REQUEST keys and user-name are
     * sent as query or form fields.
     */
    companion object {
        const val USERS_TOTAL = "users-total"
        const val USERS = "users"
        const val STA_INFO = "sta-info"
        const val STA_MAC = "sta-mac"
        const val SSID_ASSOCIATION = "ssid-association"
        const val SSID = "ssid"
        const val MOBILITY_DOMAIN = "mobilityDomain"
        const val MOBILITY_DOMAIN_REQUEST = "mobility-domain"
        const val RADIUS_DOMAIN = "radiusDomain"
        const val RADIUS_DOMAIN_REQUEST = "radius-domain"
        const val USER_NAME = "user-name"
        const val APB_API_USERS_PATH = "/apb/api/users"
        const val APB_API_REMOVE_USERS_PATH = "/apb/api/manage/remove-user"
        /**
         * Default for a missing users array, shared by all instances and only iterated.
         */
        private val empty = JsonArray()
    }
    private val logger: Logger = LogManager.getLogger(ApbClient::class.java)
    private val client: WebClient

    init {
        val host = configuration.getString("apb_host")
        // apb_port must be present, since a null cannot be unboxed into setDefaultPort's int.
        val port = configuration.getInteger("apb_port")
        val options = WebClientOptions()
                .setDefaultHost(host)
                .setDefaultPort(port)
        client = WebClient.create(vertx, options)
        logger.info("APB Client is initialized at $host:$port")
    }

    fun getSessions(username: String, domain: String): Single<List<ApbUserSession>> {
        logger.debug("Sending users query to APB: $username@$domain")
        // Builds path and query only, e.g. /apb/api/users?radius-domain=corp&user-name=alice with
        // values percent-encoded, so the client's default host and port apply.
        val builder = URIBuilder()
        builder.path = APB_API_USERS_PATH
        builder.setParameter(RADIUS_DOMAIN_REQUEST, domain)
        builder.setParameter(USER_NAME, username)
        val request = builder.build()

        // Nothing is sent until subscription; a body is parsed whatever the HTTP status, and
        // doOnError only logs, so send and decode failures still reach the subscriber.
        return client.get(request.toString())
                .rxSend()
                .map { response: HttpResponse<io.vertx.reactivex.core.buffer.Buffer> -> response.bodyAsJsonObject() }
                .doOnError { logger.error("Can't cast APB session list to JsonObject: " + it.message) }
                .toObservable()
                .flatMapIterable { json: JsonObject ->
                    val count = json.getInteger(USERS_TOTAL)
                    logger.debug("Found $count APB sessions for user $username@$domain")
                    // A missing users array yields an empty list rather than an error; users-total
                    // is only logged.
                    json.getJsonArray(USERS, empty)
                }
                // Non-object entries become empty objects and are dropped by the next filter
                .map { if (it is JsonObject) it.getJsonObject(STA_INFO) ?: JsonObject() else JsonObject() }
                .filter { !it.isEmpty }
                .filter { it.getJsonObject(SSID_ASSOCIATION)?.isEmpty == false }
                .map { session ->
                    val ssidAssociation = session.getJsonObject(SSID_ASSOCIATION)
                    // A missing field makes getString return null, which the non-null
                    // ApbUserSession parameters reject, failing the whole Single.
                    val userMac = session.getString(STA_MAC)
                    val userName = session.getString(USER_NAME)
                    val ssid = ssidAssociation.getString(SSID)
                    val mobilityDomain = ssidAssociation.getString(MOBILITY_DOMAIN)
                    val radiusDomain = ssidAssociation.getString(RADIUS_DOMAIN)
                    ApbUserSession(ssid, radiusDomain, mobilityDomain, userMac, userName)
                            .also { logger.debug("Session read from APB: $it") }
                }
                .toList()
    }

    fun removeUser(session: ApbUserSession): Single<HttpResponse<Buffer>> {
        logger.debug("Posting $session to APB for deletion")
        // The relative path sends the request to the configured APB host and port.
        var request = client.post(APB_API_REMOVE_USERS_PATH)
        val map = MultiMap.caseInsensitiveMultiMap()
        map.add(SSID, session.ssid)
        map.add(RADIUS_DOMAIN_REQUEST, session.radiusDomain)
        map.add(MOBILITY_DOMAIN_REQUEST, session.mobilityDomain)
        map.add(STA_MAC, session.userMac)
        map.add(USER_NAME, session.userName)
        // The response is returned as is, so callers must check its status themselves.
        return  request.rxSendForm(map)
    }
}
