package org.cyberix.softwlc.papaya.client.model

import com.squareup.moshi.Json

/**
 * 
 * Values: correct,incorrect,limit_reached,failed
 */

enum class SmsCodeCheckResponse(val value: kotlin.String){

    /**
     * Each Json name equals its value, so Moshi output and toString agree.
     */
    @Json(name = "correct")
    correct("correct"),

    @Json(name = "incorrect")
    incorrect("incorrect"),

    @Json(name = "limit_reached")
    limit_reached("limit_reached"),

    @Json(name = "failed")
    failed("failed");

    /**
    * Override [toString()] to avoid using the enum variable name as the value.
    */
    override fun toString(): String = value

    companion object {
        /**
        * Converts the provided [data] to a [String] on success, null otherwise.
        */
        fun encode(data: kotlin.Any?): kotlin.String? = if (data is SmsCodeCheckResponse) "$data" else null
        /**
         * Null or unmatched input gives null. Matching is by identity or by string form ignoring
         * case, so "LIMIT_REACHED" decodes to limit_reached.
         */
        fun decode(data: kotlin.Any?): SmsCodeCheckResponse? {
            if (data == null) return null
            return values().firstOrNull {
                it == data ||
                it.toString().lowercase() == data.toString().lowercase()
            }
        }
    }
}
