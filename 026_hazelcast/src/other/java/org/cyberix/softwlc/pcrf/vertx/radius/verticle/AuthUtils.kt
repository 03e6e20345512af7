/*
 * Decides whether an SSID may authenticate a RADIUS request. The three-way check writes exactly
 * one status into a caller's response JSON. The Future overload runs that check on a fresh object
 * and turns any non-success code into a failed future carrying the encoded response. The lock test
 * is checked first, so a locked SSID that also lacks option 82 reports only the lock.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import io.vertx.core.Future
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue
import org.cyberix.softwlc.pcrf.vertx.radius.state.InvalidSsidState

object AuthUtils {
    fun option82IsNotPresent (radiusAttributes: JsonObject) : Boolean{
        // Returns true when either the circuit id key or the remote id key is absent, so option 82
        // counts as present only if both keys exist; a key holding null still counts as present.
        return (!radiusAttributes.containsKey(JsonMsgLabel.adslCircuitId.name) ||
                !radiusAttributes.containsKey(JsonMsgLabel.adslRemoteId.name ))
    }

    fun checkSsidStatus(ssidKey: SsidKey, ssidValue: SsidValue, response: JsonObject, request: JsonObject, logger: Logger? = null) {
        // Only the exact value 1 means locked; any other lockStatus falls through to the option 82
        // check.
        if (ssidValue.lockStatus == 1) {
            logger?.debug("SSID is in locked status {}", ssidValue)
            PcrfJsonTools.appendStatus(response, PcrfErrorCode.ssidIsLocked, ssidKey.ssid, ssidKey.domain)
        } else if (ssidValue.isOpt82Require && option82IsNotPresent(request)) {
            logger?.debug("SSID requires opt82, but it's not present in request. SSID: {}, Request: {}",  ssidValue, request)
            PcrfJsonTools.appendStatus(response, PcrfErrorCode.ssidRequireOpt82, ssidKey.ssid, ssidKey.domain)
        } else {
            logger?.debug("SSID is not locked, Option 82 is present or not required {}", request.encode())
            PcrfJsonTools.appendStatus(response, PcrfErrorCode.success)
        }
    }

    fun checkSsidStatus(ssidKey: SsidKey, ssidValue: SsidValue, request: JsonObject, logger: Logger? = null) : Future<Unit> {
        val future = Future.future<Unit>()
        val response = JsonObject()
        checkSsidStatus(ssidKey, ssidValue, response, request, logger)
        // A response without a code field reads as success through the default, so the future then
        // completes.
        if (response.getInteger(JsonMsgLabel.code.name, PcrfErrorCode.success.code) != PcrfErrorCode.success.code) {
            future.fail(InvalidSsidState(response.encode()))
        } else {
            future.complete()
        }

        return future
    }

}
