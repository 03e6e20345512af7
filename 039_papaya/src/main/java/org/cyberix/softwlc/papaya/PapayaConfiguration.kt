/*
 * Spring configuration that sets up the service's HTTP routes and some supporting beans. Each
 * router bean maps paths to methods of one injected handler, and Spring WebFlux gathers every
 * RouterFunction bean into its request routing. Under the test profile, a replacement
 * RequestSigner takes precedence, so generated keys are never written to files. An in-memory
 * repository stores the traced HTTP exchanges.
 */
package org.cyberix.softwlc.papaya

import java.security.PrivateKey
import java.security.PublicKey
import org.cyberix.softwlc.papaya.jwt.JWKSHandler
import org.cyberix.softwlc.papaya.jwt.JwtProperties
import org.cyberix.softwlc.papaya.jwt.RequestSigner
import org.cyberix.softwlc.papaya.openid.OpenIdAuthorizationService
import org.springframework.boot.actuate.trace.http.HttpTraceRepository
import org.springframework.boot.actuate.trace.http.InMemoryHttpTraceRepository
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Primary
import org.springframework.context.annotation.Profile
import org.springframework.web.reactive.function.server.RouterFunction
import org.springframework.web.reactive.function.server.ServerResponse
import org.springframework.web.reactive.function.server.coRouter

@Configuration
class PapayaConfiguration {
    @Bean
    @Primary
    @Profile("test")
    fun requestSigner(jwtProperties: JwtProperties): RequestSigner {
        return object : RequestSigner(jwtProperties) {
            override fun writeKeysToFiles(privateKey: PrivateKey, publicKey: PublicKey, keyId: String) {
                // keys are kept in memory only in the test profile
            }
        }
    }

    @Bean
    fun documentationCoRouter(documentationHandler: DocumentationHandler): RouterFunction<ServerResponse> = coRouter {
        // Routes are tried in order, so this exact match handles index.html before the resources
        // pattern below could serve it.
        GET("/doc/index.html", documentationHandler::index)
        GET("/doc", documentationHandler::redirectToDoc)
        GET("/doc/", documentationHandler::redirectToDoc)
        GET("/favicon.ico", documentationHandler::favicon)
        // Any other path under /doc is served from the handler's resources location.
        resources("/doc/**", documentationHandler.resources)
    }

    @Bean
    fun jwksCoRouter(jwksHandler: JWKSHandler): RouterFunction<ServerResponse> = coRouter {
        GET(".well-known/jwks.json", jwksHandler::getJWKS)
        GET("/jwt/refresh", jwksHandler::refresh)
    }

    @Bean
    fun openIdCoRouter(openIdAuthorizationService: OpenIdAuthorizationService): RouterFunction<ServerResponse> = coRouter {
        POST("/notify", openIdAuthorizationService::processNotifyRequest)
        POST("/otp_notify", openIdAuthorizationService::processOtpNotifyRequest)
        POST("/mobileid/sms/code/commit", openIdAuthorizationService::processMobileIdOtpAuth)
        POST("/mobileid/auth", openIdAuthorizationService::processMobileIdAuth)
    }

    @Bean
    fun getVersionCoRouter(getVersionHandler: GetVersionHandler): RouterFunction<ServerResponse> = coRouter {
        GET("/getversion", getVersionHandler::getVersion)
    }

    @Bean
    fun httpTraceRepository(): HttpTraceRepository? {
        // Traces live only in this process's memory, so they are lost on restart.
        return InMemoryHttpTraceRepository()
    }
}
