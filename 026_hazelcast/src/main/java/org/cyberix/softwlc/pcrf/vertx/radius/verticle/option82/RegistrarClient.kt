package org.cyberix.softwlc.pcrf.vertx.radius.verticle.option82

import io.reactivex.Single
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.client.WebClientOptions
import io.vertx.reactivex.core.Vertx
import io.vertx.reactivex.core.buffer.Buffer
import io.vertx.reactivex.ext.web.client.HttpResponse
import io.vertx.reactivex.ext.web.client.WebClient
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel

/**
 * HTTP client of the EMS northbound interface that registers generic APs found through option 82
 * (host and port of the generic.ap.registrar section), through its actions registerGenericAp and
 * updateGenericAp; EMS answers in XML with <code>0</code> on success.
 */
class RegistrarClient(options: JsonObject, vertx: Vertx) {

    private val client = WebClient.create(vertx, WebClientOptions()
        .setDefaultHost(options.getString("host", "localhost"))
        .setDefaultPort(options.getInteger("port", 8080)))

    fun registerGenericAp(genericAp: GenericAp): Single<HttpResponse<Buffer>> =
        client.get(REGISTER_PATH)
            .addQueryParam(JsonMsgLabel.option82.name, genericAp.option82)
            .addQueryParam(JsonMsgLabel.cell.name, genericAp.cell)
            .addQueryParam(JsonMsgLabel.nasMac.name, genericAp.nasMac)
            .addQueryParam(JsonMsgLabel.ap_domain.name, genericAp.apDomain)
            .rxSend()

    fun updateGenericAp(pid: Int, nasMac: String): Single<HttpResponse<Buffer>> =
        client.get(UPDATE_PATH)
            .addQueryParam(JsonMsgLabel.pid.name, pid.toString())
            .addQueryParam(JsonMsgLabel.nasMac.name, nasMac)
            .rxSend()

    companion object {
        const val REGISTER_PATH = "/northbound/registerGenericAp"
        const val UPDATE_PATH = "/northbound/updateGenericAp"
    }
}
