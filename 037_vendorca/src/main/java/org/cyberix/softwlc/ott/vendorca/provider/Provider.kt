/*
 * Validates a provider identifier and host string, turning them into a lowercase id, a bare host
 * name and an https address.
 */
package org.cyberix.softwlc.ott.vendorca.provider

class Provider(
    id: String,
    host: String
) {
    val id: String
    val address: String
    val hostname: String

    init {
        require(id.isNotEmpty()) { "Empty identifier" }
        this.id = id.lowercase()
        // An empty host leaves both hostname and address empty, which is how the registry's
        // default provider is built.
        if (host.isEmpty()) {
            hostname = ""
            address = ""
        } else {
            val match = hostRegex.find(host) ?: throw IllegalArgumentException("Invalid host: $host")
            hostname = match.groupValues[2]
            val port = match.groupValues[4].let { if (it.isNotEmpty()) it else DEFAULT_PORT }
            address = "https://$hostname:$port"
        }
    }

    companion object {

        // Optional scheme, host name (group 2), optional port (group 4), optional path
        private val hostRegex = Regex("^(\\w+://)?([\\w.-]+?)(:(\\d+))?(/.*)?$")


        private const val DEFAULT_PORT = "8043"
    }
}
