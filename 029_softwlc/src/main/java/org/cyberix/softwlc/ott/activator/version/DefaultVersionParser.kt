/*
 * Extracts the first run of digits joined by dots or hyphens from a version string; null or no
 * match gives the shared undefined version.
 */
package org.cyberix.softwlc.ott.activator.version

open class DefaultVersionParser : IVersionParser {

    private val fwRegex = "(\\d+[.-])*\\d+".toRegex()

    override fun find(swVersion: String?): String {
        if (swVersion == null) {
            return IVersionParser.undefinedVersion
        }
        // Group 0 is the whole match, so "fw v2.1-7 rc" yields "2.1-7" with separators kept.
        return fwRegex.find(swVersion)?.groupValues?.get(0)
            ?: IVersionParser.undefinedVersion
    }

    override fun contains(swVersion: String?): Boolean {
        return swVersion != null && fwRegex.containsMatchIn(swVersion)
    }
}
