/*
 * Carries one IP address together with a list of EsrObj records.
 */
package org.cyberix.softwlc.pcrf.common.ems

data class TunnelPack(
        val ip: String,
        val esrs: List<EsrObj>
)
