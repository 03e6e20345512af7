/*
 * Wraps the mail and outgoing-call gateway beans in metering decorators that record to the
 * MeterRegistry. Each wrapper is marked @Primary, so a consumer asking for a single MailGateway or
 * OutgoingCallGateway is given the metered one. The wrapper takes the existing gateway bean as its
 * delegate.
 */
package org.cyberix.softwlc.notification;

import io.micrometer.core.instrument.MeterRegistry;

import org.cyberix.softwlc.notification.service.OutgoingCallGateway;
import org.cyberix.softwlc.notification.service.mail.MailGateway;
import org.cyberix.softwlc.notification.service.metrics.gateway.MailGatewayMetrics;
import org.cyberix.softwlc.notification.service.metrics.gateway.OutgoingCallGatewayMetrics;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class GatewayConfiguration {

    /**
     * Registered only when a MailGateway bean is present at the moment this condition is
     * evaluated.
     */
    @ConditionalOnBean(MailGateway.class)
    @Bean
    @Primary
    public MailGateway getMeteredMailGateway(MailGateway mailGateway, MeterRegistry meterRegistry) {
        return new MailGatewayMetrics(meterRegistry, mailGateway);
    }

    @ConditionalOnBean(OutgoingCallGateway.class)
    @Bean
    @Primary
    public OutgoingCallGateway getMeteredOutgoingCallGateway(OutgoingCallGateway outgoingCallGateway, MeterRegistry meterRegistry) {
        return new OutgoingCallGatewayMetrics(meterRegistry, outgoingCallGateway);
    }
}
