/*
 * Enumerates the values for caching.interfaceBindingMethod, which HazelcastProperties defaults to
 * IP_ADDRESS.
 */
package org.cyberix.softwlc.papaya.cache

enum class InterfaceBindingMode {
  HOSTNAME,
  IP_ADDRESS,
  BIND_TO_ALL
}
