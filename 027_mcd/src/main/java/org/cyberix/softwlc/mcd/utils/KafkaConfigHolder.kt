package org.cyberix.softwlc.mcd.utils

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory

/**
 * Holder of kafka config
 */
object KafkaConfigHolder {

    /**
     * kafka config
     */
    val config: Config =
        ConfigFactory.defaultOverrides()
            .withFallback(ConfigFactory.defaultApplication())
            .resolve()
            .getConfig(Const.KAFKA_CONFIG)
}
