/*
 * Checks that a session JsonObject is non-empty and that each known field, when present, holds the
 * expected type: integer, long, offset date-time or string. isValid chains four private checks,
 * and each check hands its fields to the matching ObjectUtils helper. A missing or null field
 * passes every check.
 */
package org.cyberix.softwlc.pcrf.common.validators

import io.vertx.core.json.JsonObject
import io.vertx.kotlin.core.json.get
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel

class SessionValidator {

    /**
     * Short-circuits, so an empty object fails at once and the first failing group skips the rest;
     * for example, an auth_status of "1" fails before any date is parsed.
     */
    fun isValid(json: JsonObject): Boolean {
        return !json.isEmpty && isValidIntegers(json) && isValidLongs(json) && isValidDates(json) && isValidStrings(
            json
        )
    }

    private fun isValidIntegers(json: JsonObject): Boolean {
        return ObjectUtils.isValidIntegers(
            json[JsonMsgLabel.auth_status.name], json[JsonMsgLabel.acct_status.name],
            json[JsonMsgLabel.acctinterval.name]
        )
    }

    private fun isValidLongs(json: JsonObject): Boolean {
        return ObjectUtils.isValidLongs(
            json[JsonMsgLabel.session_timeout.name],
            json[JsonMsgLabel.acctsessiontime.name]
        )
    }

    /**
     * An unparsable date in any of the four fields fails the whole session, while absent dates
     * pass.
     */
    private fun isValidDates(json: JsonObject): Boolean {
        return ObjectUtils.isValidDates(
            json[JsonMsgLabel.last_activity.name], json[JsonMsgLabel.start_date.name],
            json[JsonMsgLabel.stop_date.name], json[JsonMsgLabel.auth_date.name]
        )
    }

    private fun isValidStrings(json: JsonObject): Boolean {
        return ObjectUtils.isValidStrings(
            json[JsonMsgLabel.user_name.name], json[JsonMsgLabel.user_domain.name],
            json[JsonMsgLabel.l2interface.name], json[JsonMsgLabel.tariff.name],
            json[JsonMsgLabel.tariff_domain.name], json[JsonMsgLabel.ap_domain.name],
            json[JsonMsgLabel.mac.name], json[JsonMsgLabel.calledstationid.name],
            json[JsonMsgLabel.framedipaddress.name], json[JsonMsgLabel.framedprotocol.name],
            json[JsonMsgLabel.nasportid.name], json[JsonMsgLabel.nasporttype.name],
            json[JsonMsgLabel.acctssid.name],
            json[JsonMsgLabel.connectinfoStart.name], json[JsonMsgLabel.connectinfoStop.name]
        )
    }
}
