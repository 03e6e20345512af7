/*
 * Describes one IPsec peer configuration as a flat set of optional values that Jackson can map to
 * and from both XML and JSON under the same hyphenated names. Every property defaults to null when
 * the object is constructed without it. Numeric settings are typed Int?, while switch-like values
 * such as nat, status or force-establish stay as raw strings, so callers must read their text
 * themselves.
 */
package org.cyberix.softwlc.ott.activator

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * Each XML local name and each JSON property name is written out separately. Renaming a Kotlin
 * property therefore leaves the wire format unchanged, but changing an element name means editing
 * both annotations to keep the two formats matching. As a plain class rather than a data class, it
 * gets no generated equals, hashCode or copy. Two instances holding identical values compare
 * unequal unless they are the same object.
 */
class IpSecGroup(
        @JacksonXmlProperty(localName = "remote-gateway")
        @JsonProperty("remote-gateway")
        val remoteGateway: String? = null,
        @JacksonXmlProperty(localName = "xauth-password")
        @JsonProperty("xauth-password")
        val xauthPassword: String? = null,
        @JacksonXmlProperty(localName = "xauth-user")
        @JsonProperty("xauth-user")
        val xauthUser: String? = null,
        @JacksonXmlProperty(localName = "auth-alg")
        @JsonProperty("auth-alg")
        val authAlg: String? = null,
        @JacksonXmlProperty(localName = "dh-group")
        @JsonProperty("dh-group")
        val dhGroup: Int? = null,
        @JacksonXmlProperty(localName = "dpd-delay")
        @JsonProperty("dpd-delay")
        val dpdDelay: Int? = null,
        @JacksonXmlProperty(localName = "encrypt-alg")
        @JsonProperty("encrypt-alg")
        val encryptAlg: String? = null,
        @JacksonXmlProperty(localName = "force-establish")
        @JsonProperty("force-establish")
        val forceEstablish: String? = null,
        @JacksonXmlProperty(localName = "gre-mode")
        @JsonProperty("gre-mode")
        val greMode: String? = null,
        @JacksonXmlProperty(localName = "gre-mtu-offset")
        @JsonProperty("gre-mtu-offset")
        val greMtuOffset: Int? = null,
        @JacksonXmlProperty(localName = "lifetime")
        @JsonProperty("lifetime")
        val lifetime: Int? = null,
        @JacksonXmlProperty(localName = "mode-cfg")
        @JsonProperty("mode-cfg")
        val modeCfg: String? = null,
        @JacksonXmlProperty(localName = "nat")
        @JsonProperty("nat")
        val nat: String? = null,
        @JacksonXmlProperty(localName = "nat-keepalive")
        @JsonProperty("nat-keepalive")
        val natKeepalive: Int? = null,
        @JacksonXmlProperty(localName = "password")
        @JsonProperty("password")
        val password: String? = null,
        @JacksonXmlProperty(localName = "pfs-group")
        @JsonProperty("pfs-group")
        val pfsGroup: Int? = null,
        @JacksonXmlProperty(localName = "sa-auth-alg")
        @JsonProperty("sa-auth-alg")
        val saAuthAlg: String? = null,
        @JacksonXmlProperty(localName = "sa-encrypt-alg")
        @JsonProperty("sa-encrypt-alg")
        val saEncryptAlg: String? = null,
        @JacksonXmlProperty(localName = "sa-lifetime")
        @JsonProperty("sa-lifetime")
        val saLifetime: Int? = null,
        @JacksonXmlProperty(localName = "status")
        @JsonProperty("status")
        val status: String? = null,
        @JacksonXmlProperty(localName = "use-xauth-passwd")
        @JsonProperty("use-xauth-passwd")
        val useXauthPasswd: String? = null,
        @JacksonXmlProperty(localName = "gre-ping-counter")
        @JsonProperty("gre-ping-counter")
        val grePingCounter: Int? = null
) {
    // Prints every constructor property in declaration order, and a null value appears as the text
    // null. A new constructor property only shows up here once it is added to this string as well.
    override fun toString(): String {
        return "IpSecGroup(remoteGateway=$remoteGateway, xauthPassword=$xauthPassword, xauthUser=$xauthUser, " +
                "authAlg=$authAlg, dhGroup=$dhGroup, dpdDelay=$dpdDelay, encryptAlg=$encryptAlg, " +
                "forceEstablish=$forceEstablish, greMode=$greMode, greMtuOffset=$greMtuOffset, " +
                "lifetime=$lifetime, modeCfg=$modeCfg, nat=$nat, natKeepalive=$natKeepalive, " +
                "password=$password, pfsGroup=$pfsGroup, saAuthAlg=$saAuthAlg, saEncryptAlg=$saEncryptAlg, " +
                "saLifetime=$saLifetime, status=$status, useXauthPasswd=$useXauthPasswd, " +
                "grePingCounter=$grePingCounter)"
    }
}
