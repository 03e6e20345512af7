package org.cyberix.softwlc.papaya.cache

import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

/**
 * Хранилище конфигурации Hazelcast.
 */
@Component
@ConfigurationProperties(prefix = "caching")
data class HazelcastProperties(
  var replicationEnabled: Boolean = false,
  var interfaceBindingMethod: InterfaceBindingMode = InterfaceBindingMode.IP_ADDRESS,
  var publicAddress: String = "",
  var port: Int = 5703,
  var portAutoIncrement: Boolean = false,
  var portCount: Int = 1,
  var interfaceIp: String = "127.0.0.1",
  var servers: List<String> = emptyList(),
  @Value("#{systemEnvironment['HOSTNAME']}")
  var hostName: String? = null
)
