/*
 * Maps an XML document with root element getApDomain to an object through JAXB, which fills each
 * nullable property through its annotated setter; elements missing from the XML leave their
 * property null.
 */
package org.cyberix.softwlc.ott.macchecker.client.models

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlEnum
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "getApDomain")
class EmsMacInfo {

    @set:XmlElement
    var code: Int? = null

    @set:XmlElement
    var msg: String? = null

    @set:XmlElement
    var time: Long? = null

    @set:XmlElement
    var macAddress: String? = null

    @set:XmlElement
    var status: EmsApStatus? = null

    @set:XmlElement
    var information: String? = null

    @set:XmlElement
    var error: EmsMacInfo_error? = null

    @XmlType(name = "Status")
    @XmlEnum
    enum class EmsApStatus(val value: String) {
        noMACDetected("No MAC detected"),
        noInitLink("No init link"),
        noOTTLink("No OTT link"),
        domain("domain"),
        inBlockList("In block list")
    }
}
