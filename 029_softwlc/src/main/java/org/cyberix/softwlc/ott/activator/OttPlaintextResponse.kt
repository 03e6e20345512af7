package org.cyberix.softwlc.ott.activator

/**
 * The body lives only in content.
 */
class OttPlaintextResponse(val content: String) : OttResponse() {
    override fun toString(): String {
        return "OttPlaintextResponse(" +
                "content='" + content + '\'' +
                ')'
    }
}
