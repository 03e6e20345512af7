/*
 * Mounts a POST handler at "ap", relative to the given route. The handler passes the call, the
 * RegisterApRequest type and the registerAp endpoint to server.processCall and responds with its
 * result.
 */
package org.cyberix.softwlc.ott.activator.server

import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import org.cyberix.softwlc.ott.activator.RegisterApRequest

internal class RegisterApRoute(
  private val server: Server,
) : (Route) -> Unit {

  override fun invoke(route: Route) {
    route.post("ap") {
      call.respond(server.processCall(call, RegisterApRequest::class, server.endpoints.registerAp))
    }
  }

}
