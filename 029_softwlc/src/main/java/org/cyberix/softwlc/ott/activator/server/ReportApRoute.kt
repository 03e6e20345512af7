/*
 * Mounts a POST handler at "ap", relative to the given route. The handler passes the call, the
 * ReportApRequest type and the reportAp endpoint to server.processCall and responds with its
 * result.
 */
package org.cyberix.softwlc.ott.activator.server

import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import org.cyberix.softwlc.ott.activator.ReportApRequest

internal class ReportApRoute(
  private val server: Server,
) : (Route) -> Unit {

  override fun invoke(route: Route) {
    route.post("ap") {
      call.respond(server.processCall(call, ReportApRequest::class, server.endpoints.reportAp))
    }
  }

}
