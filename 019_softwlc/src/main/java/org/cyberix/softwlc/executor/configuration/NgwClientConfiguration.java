/*
 * Builds the notification gateway client from the configured host and port, but only when the
 * production profile is active.
 */
package org.cyberix.softwlc.executor.configuration;

import org.cyberix.softwlc.notification.client.NgwClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Profile("production")
@Configuration
public class NgwClientConfiguration {
    @Value("${services.ngw.host}")
    private String host;

    @Value("${services.ngw.port}")
    private int port;

    @Bean
    public NgwClient getNgwClient() {
        NgwClient ngwClient = new NgwClient(host, port, "Jobs executor server");
        // Timeout applies to synchronous requests; the unit is whatever NgwClient expects.
        ngwClient.setSyncRequestTimeout(5);
        return ngwClient;
    }
}
