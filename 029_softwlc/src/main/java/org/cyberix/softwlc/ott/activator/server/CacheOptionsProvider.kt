package org.cyberix.softwlc.ott.activator.server

import io.ktor.http.CacheControl
import io.ktor.http.ContentType
import io.ktor.http.content.CachingOptions
import io.ktor.http.content.OutgoingContent
import io.ktor.server.application.ApplicationCall

internal object CacheOptionsProvider : (ApplicationCall, OutgoingContent) -> CachingOptions? {

  override fun invoke(call: ApplicationCall, outgoingContent: OutgoingContent): CachingOptions? {
    val contentType = outgoingContent.contentType?.withoutParameters()

    return if (contentType == ContentType.Any) {
      CachingOptions(
        cacheControl = CacheControl.MaxAge(
          maxAgeSeconds = 15_552_000, // half a year
          visibility = CacheControl.Visibility.Public,
        ),
      )
    } else {
      // No options from here, so no caching headers for this response.
      null
    }
  }

}
