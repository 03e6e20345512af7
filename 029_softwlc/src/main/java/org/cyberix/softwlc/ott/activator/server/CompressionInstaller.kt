/*
 * Turns on response compression with both gzip and deflate, each encoder tuned by its own
 * configurer object.
 */
package org.cyberix.softwlc.ott.activator.server

import io.ktor.server.plugins.compression.CompressionConfig
import io.ktor.server.plugins.compression.deflate
import io.ktor.server.plugins.compression.gzip

internal object CompressionInstaller : (CompressionConfig) -> Unit {

  override fun invoke(config: CompressionConfig) {
    config.gzip(GzipEncoderConfigurer)
    config.deflate(DeflateEncoderConfigurer)
  }

}
