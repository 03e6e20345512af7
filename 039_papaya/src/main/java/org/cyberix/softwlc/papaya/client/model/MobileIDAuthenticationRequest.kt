package org.cyberix.softwlc.papaya.client.model

import com.squareup.moshi.Json

/**
 * 
 * @param phoneNumber mobile id phone number
 */
data class MobileIDAuthenticationRequest (

    /* mobile id phone number */
    @Json(name = "phoneNumber")
    var phoneNumber: kotlin.String? = null

)
