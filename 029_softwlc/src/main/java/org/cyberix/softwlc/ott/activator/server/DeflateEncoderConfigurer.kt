/*
 * Tunes the deflate encoder so it ranks above gzip, whose priority is 1.0, and leaves bodies under
 * 1024 bytes uncompressed.
 */
package org.cyberix.softwlc.ott.activator.server

import io.ktor.server.plugins.compression.CompressionEncoderBuilder
import io.ktor.server.plugins.compression.minimumSize

internal object DeflateEncoderConfigurer : (CompressionEncoderBuilder) -> Unit {

  override fun invoke(deflate: CompressionEncoderBuilder) {
    deflate.priority = 10.0
    deflate.minimumSize(1024)
  }

}
