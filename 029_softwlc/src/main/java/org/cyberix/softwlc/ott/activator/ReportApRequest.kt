/*
 * Carries an access point's status report and exposes its MAC and timeout through PeerIdentified
 * and TimeLimited.
 */
package org.cyberix.softwlc.ott.activator

import java.util.Arrays

class ReportApRequest(
    override val mac: MacAddress,
    val deviceType: String,
    val swVersion: String,
    val hwVersion: String,
    val serial: String,
    override val timeout: Int?,
    val error: Int?,
    val applyLog: Array<String>?
) : OttRequest(), PeerIdentified, TimeLimited {

    /**
     * Arrays.toString prints the applyLog entries, and a null log prints as null.
     */
    override fun toString(): String =
        "ReportApRequest(mac=$mac, deviceType='$deviceType', swVersion='$swVersion', hwVersion='$hwVersion', serial='$serial', timeout=$timeout, error=$error, applyLog=${applyLog?.let { Arrays.toString(it) }})"

}
