package org.cyberix.softwlc.ott.activator

/**
 * Should implement in all request, which send from peers (AP on this project)
 */
interface PeerIdentified {
    /**
     * Not nullable, so every identified request carries a MAC.
     */
    val mac: MacAddress
}
