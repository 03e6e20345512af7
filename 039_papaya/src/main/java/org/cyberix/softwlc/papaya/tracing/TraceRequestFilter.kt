/*
 * Records HTTP exchanges to the actuator trace repository in a reactive web stack, but skips
 * favicon requests and any path under /actuator. Which parts get recorded comes from
 * HttpTraceProperties.include, and the repository and tracer may be null.
 */
package org.cyberix.softwlc.papaya.tracing

import org.springframework.boot.actuate.autoconfigure.trace.http.HttpTraceProperties
import org.springframework.boot.actuate.trace.http.HttpExchangeTracer
import org.springframework.boot.actuate.trace.http.HttpTraceRepository
import org.springframework.boot.actuate.web.trace.reactive.HttpTraceWebFilter
import org.springframework.stereotype.Component
import org.springframework.web.server.ServerWebExchange
import org.springframework.web.server.WebFilterChain
import reactor.core.publisher.Mono

@Component
@Suppress("UnnecessaryAbstractClass")
class TraceRequestFilter(
    repository: HttpTraceRepository?,
    tracer: HttpExchangeTracer?,
    traceProperties: HttpTraceProperties,
) : HttpTraceWebFilter(repository, tracer, traceProperties.include) {
    override fun filter(exchange: ServerWebExchange, chain: WebFilterChain): Mono<Void> {
        val requestPath = exchange.request.path.toString()
        // The test is on the raw path string, so /actuatorx also matches the prefix and is
        // skipped, while /favicon.ico/x is traced.
        return if (requestPath != "/favicon.ico" && !requestPath.startsWith("/actuator")) {
            super.filter(exchange, chain)
        } else {
            chain.filter(exchange)
        }
    }
}
