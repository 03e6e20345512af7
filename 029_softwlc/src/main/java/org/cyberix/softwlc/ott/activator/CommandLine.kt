/*
 * Turns the process arguments into a configuration directory and a log directory, and parses both
 * as soon as the object is built.
 */
package org.cyberix.softwlc.ott.activator

import com.xenomachina.argparser.ArgParser
import com.xenomachina.argparser.default

class CommandLine(args: Array<String>) {
    private val parser = ArgParser(args)

    val configDir: String by parser.storing(
        "--config",
        help = "configuration directory (default is /etc/cyberix-wifi-sa)"
    ).default("/etc/cyberix-wifi-sa")

    val logDir: String by parser.storing(
        "--log-dir",
        help = "directory to store logs"
    ).default("")

    init {
        // This has to come after the delegated properties, because they register their options
        // first; it then parses at once, so bad arguments fail in the constructor.
        parser.force()
    }
}
