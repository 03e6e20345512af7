/*
 * Reads the BRAS cron update interval and time unit out of a Vert.x JSON config and keeps them as
 * a long and a ChronoUnit. load must run before timeUnit is read, since that field is lateinit.
 * Any missing or unparseable part is replaced from PcrfConst.BRAS_CRON_UPDATE_INTERVAL_DEFAULT,
 * with an error logged.
 */
package org.cyberix.softwlc.pcrf.vertx.periodictariffs

import io.vertx.core.json.JsonObject
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel

class ConfigBrasParser {
    private val logger: Logger = LogManager.getLogger(ConfigBrasParser::class.java)
    lateinit var timeUnit : ChronoUnit
    var interval = 0L
    fun load(config : JsonObject) {
        // The key is looked up literally, dots included, and the whole default object is used only
        // when that key is absent.
        val needfulConfig = config.getJsonObject("bras.cron.update.interval",PcrfConst.BRAS_CRON_UPDATE_INTERVAL_DEFAULT)
        // getInteger yields null when the label is missing, which drops to the default interval.
        interval = needfulConfig.getInteger(JsonMsgLabel.interval.name)?.toLong() ?: run {
            logger.error("Error loading config: Interval is absent, using default value")
            PcrfConst.BRAS_CRON_UPDATE_INTERVAL_DEFAULT.getInteger(JsonMsgLabel.interval.name)!!.toLong()
        }
        val stringUnit = needfulConfig.getString(JsonMsgLabel.unit.name)
        try {
            // Uppercasing lets a config value such as "minutes" match ChronoUnit.MINUTES.
            timeUnit = ChronoUnit.valueOf(stringUnit.uppercase(Locale.getDefault()))
        } catch (_ : IllegalArgumentException) {
            logger.error("Error loading config: Unknown time unit in config: $stringUnit. Using default")
            timeUnit = ChronoUnit.valueOf(PcrfConst.BRAS_CRON_UPDATE_INTERVAL_DEFAULT.getString(JsonMsgLabel.unit.name))
        } catch (_ : NullPointerException) {
            logger.error("Error loading config: Unknown time unit in config: $stringUnit. Using default")
            timeUnit = ChronoUnit.valueOf(PcrfConst.BRAS_CRON_UPDATE_INTERVAL_DEFAULT.getString(JsonMsgLabel.unit.name))
        }
    }
}
