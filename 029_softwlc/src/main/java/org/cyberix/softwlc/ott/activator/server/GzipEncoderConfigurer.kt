/*
 * Gives gzip priority 1.0, below deflate's 10.0, so deflate is chosen when a client accepts both
 * equally.
 */
package org.cyberix.softwlc.ott.activator.server

import io.ktor.server.plugins.compression.CompressionEncoderBuilder

internal object GzipEncoderConfigurer : (CompressionEncoderBuilder) -> Unit {

  override fun invoke(gzip: CompressionEncoderBuilder) {
    gzip.priority = 1.0
  }

}
