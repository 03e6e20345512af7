package org.cyberix.softwlc.pcrf.server

/** Starts the PCRF: PcrfServer's init reads /etc/cyberix-pcrf and runs the whole start-up. */
fun main() {
    PcrfServer()
}
