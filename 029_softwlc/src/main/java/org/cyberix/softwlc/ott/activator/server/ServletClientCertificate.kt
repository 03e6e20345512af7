package org.cyberix.softwlc.ott.activator.server

import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.BaseApplicationPlugin
import io.ktor.server.servlet.ServletApplicationRequest
import io.ktor.util.AttributeKey
import java.security.cert.X509Certificate

/**
 * If requests come from external server (i.e. not built-in) it is
 * preferable to get client certificate from such server manually.
 *
 * As Apache Tomcat is often utilized for java/kotlin web applications
 * we will getting client certificate from it.
 */
class ServletClientCertificate : BaseApplicationPlugin<ApplicationCallPipeline, Unit, Unit> {
    companion object {
        /**
         * Standard servlet attribute holding the client certificate chain, client certificate
         * first.
         */
        private const val ATTR_NAME = "javax.servlet.request.X509Certificate"
        val Key: AttributeKey<X509Certificate> = AttributeKey("ClientCertificate")
    }
    override val key: AttributeKey<Unit>
        get() = AttributeKey("ServletClientCertificate")
    override fun install(pipeline: ApplicationCallPipeline, configure: Unit.() -> Unit) {
        // Only requests served through a servlet container carry this attribute. Built-in engines
        // leave Key unset, so readers must treat it as optional.
        pipeline.intercept(ApplicationCallPipeline.Call) {
            ((context.request as? ServletApplicationRequest)
                    ?.servletRequest
                    ?.getAttribute(ATTR_NAME) as Array<*>?)
                ?.first()
                ?.let { it as X509Certificate }
                ?.let { context.attributes.put(Key, it) }
        }
    }
}
