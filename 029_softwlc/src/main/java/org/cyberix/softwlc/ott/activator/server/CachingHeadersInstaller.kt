/*
 * Wires CacheOptionsProvider into Ktor's caching-headers plugin, so it decides each response's
 * cache headers.
 */
package org.cyberix.softwlc.ott.activator.server

import io.ktor.server.plugins.cachingheaders.CachingHeadersConfig

internal object CachingHeadersInstaller : (CachingHeadersConfig) -> Unit {

  override fun invoke(config: CachingHeadersConfig) {
    config.options(CacheOptionsProvider)
  }

}
