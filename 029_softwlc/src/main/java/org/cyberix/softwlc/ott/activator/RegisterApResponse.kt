/*
 * Holds the answer to an access point registration, which Jackson maps to JSON or to XML under a
 * registerOttAp root. The code and message go to the OttJsonResponse parent. The optional groups
 * are set after construction.
 */
package org.cyberix.softwlc.ott.activator

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement
import java.util.Arrays

@JacksonXmlRootElement(localName = "registerOttAp")
class RegisterApResponse(
    @JacksonXmlProperty @JsonProperty val ipsec: IpSecGroup? = null, code: Int = 0, msg: String? = null
) : OttJsonResponse(code, msg) {
    /**
     * The JSON name is hyphenated, so the Kotlin property name does not appear in the output.
     */
    @JsonProperty("ipsec-activator")
    var ipsecActivator: IpSecActivatorGroup? = null

    @JsonProperty("fw-check-crt")
    var fwCheckCrt: Boolean? = null

    @JsonProperty("system")
    var systemGroup: SystemGroup? = null

    @JsonProperty("cli")
    var cli: Array<String>? = null

    @JsonProperty("extension")
    var extension: JsonNode? = null

    /**
     * Arrays.toString lists the cli entries instead of printing the array's identity.
     */
    override fun toString(): String =
        "RegisterApResponse(${super.toString()}, ipsec=$ipsec, ipsecActivator=$ipsecActivator, fwCheckCrt=$fwCheckCrt, systemGroup=$systemGroup, cli=${cli?.let { Arrays.toString(it) }}, extension=$extension)"
}
