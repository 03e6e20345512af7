/*
 * kotlinx-serializable error body whose status, error and description strings are all required.
 */
package org.cyberix.softwlc.papaya.discovery.dto

import kotlinx.serialization.Serializable

@Serializable
data class DiscoveryErrorResponse(
    val status: String,
    val error: String,
    val description: String
)
