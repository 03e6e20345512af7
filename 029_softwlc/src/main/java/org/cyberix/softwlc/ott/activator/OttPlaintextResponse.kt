package org.cyberix.softwlc.ott.activator

/**
 * Passes null to the OttResponse constructor; the body lives only in content.
 */
class OttPlaintextResponse(val content: String) : OttResponse(null) {
    override fun toString(): String {
        return "OttPlaintextResponse(" +
                "content='" + content + '\'' +
                ')'
    }
}
