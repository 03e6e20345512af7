/*
 * Pairs an IP address string with a domain string.
 */
package org.cyberix.softwlc.pcrf.common.ems

data class IpPack(val ip: String, val domain: String)
