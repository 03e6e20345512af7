/*
 * One-field phone number payload; unlike the data classes here, instances compare by identity.
 */
package org.cyberix.softwlc.papaya.portal.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class MobileIDAuthenticationRequest(
    @SerialName("phoneNumber") val phoneNumber: String
)
