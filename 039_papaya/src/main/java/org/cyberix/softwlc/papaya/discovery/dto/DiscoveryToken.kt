/*
 * Pairs a client id with a client secret and renders the pair as Base64 when converted to text.
 */
package org.cyberix.softwlc.papaya.discovery.dto

import org.springframework.util.Base64Utils

data class DiscoveryToken(
    val clientId: String,
    val clientSecret: String
) {
    // Base64 of "clientId:clientSecret".
    override fun toString(): String {
        return Base64Utils.encodeToString("$clientId:$clientSecret".toByteArray())
    }
}
