/*
 * Captures the Jetty Server that Ktor builds into a mutable box the caller holds. The box stays
 * unset until Ktor runs this hook while creating the engine.
 */
package org.cyberix.softwlc.ott.activator.server

import io.ktor.server.jetty.JettyApplicationEngineBase
import kotlin.jvm.internal.Ref
import org.eclipse.jetty.server.Server

internal class JettyEngineConfigurer(
  private val jettyServer: Ref.ObjectRef<Server>,
) : (JettyApplicationEngineBase.Configuration) -> Unit {

  override fun invoke(configuration: JettyApplicationEngineBase.Configuration) {
    configuration.configureServer = { jettyServer.element = this }
  }

}
