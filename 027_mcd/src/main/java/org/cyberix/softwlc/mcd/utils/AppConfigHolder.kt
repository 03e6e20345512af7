package org.cyberix.softwlc.mcd.utils

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory

/**
 * Object for loading app configs
 */
object AppConfigHolder {

    /**
     * Config containing app settings
     */
    val config: Config =
        ConfigFactory.defaultOverrides()
            .withFallback(ConfigFactory.defaultApplication())
            .resolve()
            .getConfig(Const.MCD_CONFIG)
}
