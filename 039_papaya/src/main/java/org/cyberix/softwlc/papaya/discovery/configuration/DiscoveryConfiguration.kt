/*
 * Spring Boot binds these settings from properties under the discovery prefix, and each field
 * keeps its literal default when no property is set.
 */
package org.cyberix.softwlc.papaya.discovery.configuration

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration

@Configuration
@ConfigurationProperties("discovery")
class DiscoveryConfiguration {
    var url: String = "https://localhost:10443/"
    var cacheTtlSeconds: Int = 600
    var clientSecret: String = "example"
    var clientId: String = "example"
    var redirectUrl: String = "http://localhost/"
}
