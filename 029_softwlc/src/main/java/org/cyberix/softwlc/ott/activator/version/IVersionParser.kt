package org.cyberix.softwlc.ott.activator.version

interface IVersionParser {
    fun find(swVersion: String?): String
    fun contains(swVersion: String?): Boolean

    companion object {
        private val esrRegex = "^ESR".toRegex()
        private val wirelessRegex = "^(WEP|WOP|WB)".toRegex()
        const val undefinedVersion = "0.0.0.0"

        /**
         * The ESR prefix is tested first; a type like "WOP12" gets the wireless parser, and
         * anything else gets the default parser.
         */
        fun createByType(type: String): IVersionParser {
            return if (esrRegex.containsMatchIn(type)) {
                EsrVersionParser()
            } else if (wirelessRegex.containsMatchIn(type)) {
                WirelessVersionParser()
            } else {
                DefaultVersionParser()
            }
        }
    }
}
