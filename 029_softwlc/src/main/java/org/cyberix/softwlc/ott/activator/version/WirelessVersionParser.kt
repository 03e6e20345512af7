/*
 * Parses text that is wholly "a.b.c build n", with optional spaces around it, into a four-part
 * dotted version; any other text goes to the inherited digit-run parsing.
 */
package org.cyberix.softwlc.ott.activator.version

class WirelessVersionParser : DefaultVersionParser() {

    private val fwRegex = "^[ ]*(\\d+)\\.(\\d+)\\.(\\d+)[ ]+build[ ]+(\\d+)[ ]*$".toRegex()

    override fun find(swVersion: String?): String {
        if (swVersion == null) {
            return IVersionParser.undefinedVersion
        }
        return if (fwRegex.matches(swVersion)) {
            (fwRegex.find(swVersion)?.groupValues?.drop(1))?.map { it.toIntOrNull() ?: 0 }
                ?.joinToString(".")
                ?: IVersionParser.undefinedVersion
        } else {
            super.find(swVersion)
        }
    }

    override fun contains(swVersion: String?): Boolean {
        return if (swVersion == null) {
            false
        } else if (fwRegex.matches(swVersion)) {
            fwRegex.containsMatchIn(swVersion)
        } else {
            super.contains(swVersion)
        }
    }
}
