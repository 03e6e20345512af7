/*
 * Host and port of the password service, defaulting to localhost:8098; the Config constructor
 * requires both keys.
 */
package org.cyberix.softwlc.ott.activator.ems

import com.typesafe.config.Config

class PaulConfig(
    val host: String = "localhost",
    val port: Int = 8098
) {
    constructor(conf: Config) : this(
        conf.getString("host"),
        conf.getInt("port")
    )
}
