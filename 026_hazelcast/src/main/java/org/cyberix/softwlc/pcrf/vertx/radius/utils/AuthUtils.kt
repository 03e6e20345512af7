/*
 * Decides whether an SSID may serve a RADIUS request by checking its lock flag and, when the SSID
 * requires it, whether both option 82 attributes are in the request. The first checkSsidStatus
 * writes the outcome as a status into a JSON object supplied by the caller. The overload builds
 * its own response object, runs the same check, and turns any non-success code into a failed
 * Future that carries the encoded response.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.utils

import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonObject
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue
import org.cyberix.softwlc.pcrf.vertx.radius.state.InvalidSsidState

object AuthUtils {

    fun option82IsNotPresent(radiusAttributes: JsonObject): Boolean {
        // Returns true when either the circuit id or the remote id is missing, so option 82 counts
        // as present only when both keys exist.
        return !radiusAttributes.containsKey(JsonMsgLabel.adslCircuitId.name) || !radiusAttributes.containsKey(JsonMsgLabel.adslRemoteId.name)
    }

    fun checkSsidStatus(ssidKey: SsidKey, ssidValue: SsidValue, response: JsonObject, request: JsonObject, logger: Logger? = null) {
        // The lock check comes first, so a locked SSID reports ssidIsLocked even when option 82 is
        // also missing. Only a lockStatus of exactly 1 counts as locked.
        if (ssidValue.lockStatus == 1) {
            logger?.debug("SSID is in locked status $ssidValue")
            PcrfJsonTools.appendStatus(response, PcrfErrorCode.ssidIsLocked, ssidKey.ssid, ssidKey.domain)
        } else if (ssidValue.isOpt82Require() && option82IsNotPresent(request)) {
            logger?.debug("SSID requires opt82, but it's not present in request. SSID: $ssidValue, Request: $request")
            PcrfJsonTools.appendStatus(response, PcrfErrorCode.ssidRequireOpt82, ssidKey.ssid, ssidKey.domain)
        } else {
            logger?.debug("SSID is not locked, Option 82 is present or not required ${request.encode()}")
            PcrfJsonTools.appendStatus(response, PcrfErrorCode.success)
        }
    }

    fun checkSsidStatus(ssidKey: SsidKey, ssidValue: SsidValue, request: JsonObject, logger: Logger? = null): Future<Unit> {
        val promise = Promise.promise<Unit>()
        val response = JsonObject()
        checkSsidStatus(ssidKey, ssidValue, response, request, logger)
        // If no code was written, the default is the success code, so the promise completes rather
        // than fails.
        if (response.getInteger(JsonMsgLabel.code.name, PcrfErrorCode.success.code) != PcrfErrorCode.success.code)
            promise.fail(InvalidSsidState(response.encode()))
        else
            promise.complete()
        return promise.future()
    }
}
