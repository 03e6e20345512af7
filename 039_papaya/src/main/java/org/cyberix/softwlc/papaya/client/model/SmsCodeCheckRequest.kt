package org.cyberix.softwlc.papaya.client.model

import com.squareup.moshi.Json

/**
 * 
 * @param authReqId Authentification request id
 * @param smsCode Code to check
 */
data class SmsCodeCheckRequest (

    /* Authentification request id */
    @Json(name = "auth_req_id")
    var authReqId: kotlin.String? = null,

    /* Code to check */
    @Json(name = "smsCode")
    var smsCode: kotlin.String? = null

)
