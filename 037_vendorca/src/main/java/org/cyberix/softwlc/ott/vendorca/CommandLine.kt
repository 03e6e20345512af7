/*
 * Parses the command-line options eagerly in the constructor, so help requests and bad arguments
 * surface there as SystemExitException.
 */
package org.cyberix.softwlc.ott.vendorca

import com.xenomachina.argparser.ArgParser

internal class CommandLine(args: Array<String>) {
    private val parser = ArgParser(args)

    val isProduction by parser.flagging("--production", help = "whether to use production config")
    val configDir by parser.storing("--config-dir", help = "directory with configuration files")
    val extraConfigs by parser.adding("--extra", "-e", help = "extra configuration files to use")

    init {
        parser.force()
    }
}
