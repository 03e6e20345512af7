/*
 * Turns text of the form major.minor.word build N into a four-part dotted version; null or
 * unmatched input gives the undefined version.
 */
package org.cyberix.softwlc.ott.activator.version

class EsrVersionParser : IVersionParser {

    private val fwRegex = "(\\d+)\\.(\\d+)\\.(\\w+) build (\\d+)".toRegex()

    override fun find(swVersion: String?): String {
        if (swVersion == null) {
            return IVersionParser.undefinedVersion
        }
        return (fwRegex.find(swVersion)?.groupValues?.drop(1))?.map { it.toIntOrNull() ?: 0 }
            ?.joinToString(".")
            ?: IVersionParser.undefinedVersion
    }

    override fun contains(swVersion: String?): Boolean {
        return swVersion != null && fwRegex.containsMatchIn(swVersion)
    }
}
