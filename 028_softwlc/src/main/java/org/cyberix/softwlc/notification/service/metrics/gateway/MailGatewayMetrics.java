/*
 * Wraps another MailGateway, forwards each send unchanged and counts its outcome on Micrometer
 * counters. The six-argument send is counted under ngw_outgoing_mail_send_with_attachment_count
 * and the four-argument one under ngw_outgoing_mail_send_count, each with a status tag of success
 * or failure. Exceptions from the wrapped gateway are counted and then rethrown unchanged.
 */
package org.cyberix.softwlc.notification.service.metrics.gateway;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.List;
import java.util.Map;

import org.cyberix.softwlc.notification.mail.NgwEmailMediaType;
import org.cyberix.softwlc.notification.object.email.EmailAttachment;
import org.cyberix.softwlc.notification.service.mail.InputStreamDataSource;
import org.cyberix.softwlc.notification.service.mail.MailGateway;

/**
 * A class for counting outgoing emails. {@link MailGateway}
 *
 * @see org.cyberix.softwlc.notification.service.mail
 */
public class MailGatewayMetrics implements MailGateway {

    public static final String SEND_COUNT                    = "ngw_outgoing_mail_send_count";
    public static final String SEND_WITH_ATTACHMENT_COUNT    = "ngw_outgoing_mail_send_with_attachment_count";
    public static final String STATUS_SUCCESS                = "success";
    public static final String STATUS_FAILURE                = "failure";
    public static final String STATUS_TAG                    = "status";

    private final MailGateway   mailGateway;

    private final Counter       sendEmailWithAttachmentSuccess;
    private final Counter       sendEmailWithAttachmentFailure;

    private final Counter       sendEmailSuccess;
    private final Counter       sendEmailFailure;

    /**
     * All four counters are registered at construction, so both status series of each metric exist
     * at zero before any send; asking the registry again for the same name and tags returns the
     * same meter.
     */
    public MailGatewayMetrics(MeterRegistry meterRegistry, MailGateway mailGateway) {
        this.sendEmailWithAttachmentSuccess = meterRegistry
            .counter(
                SEND_WITH_ATTACHMENT_COUNT,
                STATUS_TAG,
                STATUS_SUCCESS
            );
        this.sendEmailWithAttachmentFailure = meterRegistry
            .counter(
                SEND_WITH_ATTACHMENT_COUNT,
                STATUS_TAG,
                STATUS_FAILURE
            );

        this.sendEmailSuccess = meterRegistry
                .counter(
                        SEND_COUNT,
                        STATUS_TAG,
                        STATUS_SUCCESS
                );
        this.sendEmailFailure = meterRegistry
                .counter(
                        SEND_COUNT,
                        STATUS_TAG,
                        STATUS_FAILURE
                );

        this.mailGateway = mailGateway;
    }

    /**
     * Send email to the given address
     *
     * @param emails       recipients
     * @param subject      subject
     * @param message      message
     * @param attachements list attachments
     * @param dataSources  sources of data
     * @param subtype      subtype
     *
     * @throws Exception when failed to send
     */
    @Override
    public void sendEmailMessage(List<String> emails,
                                 String subject,
                                 String message,
                                 List<EmailAttachment> attachements,
                                 Map<Integer, InputStreamDataSource> dataSources,
                                 NgwEmailMediaType subtype) throws Exception {
        // Counts every call to this overload, including ones with an empty attachment list;
        // success is counted only after the delegate returns without throwing.
        try {
            mailGateway.sendEmailMessage(emails, subject, message, attachements, dataSources, subtype);
            sendEmailWithAttachmentSuccess.increment();
        } catch (Exception e) {
            sendEmailWithAttachmentFailure.increment();
            // Rethrows the same exception so callers see the delegate's failure exactly as if it
            // were unwrapped.
            throw e;
        }
    }

    /**
     * Send email to the given address
     *
     * @param email   recipients
     * @param subject subject
     * @param message message
     * @param subtype subtype
     *
     * @throws Exception when failed to send
     */
    @Override
    public void sendEmailMessage(List<String> email, String subject, String message, NgwEmailMediaType subtype) throws Exception {
        // When the delegate is MailGatewayImpl, its four-argument send calls its own six-argument
        // one directly rather than through this wrapper, so such a call is counted once, under
        // SEND_COUNT only.
        try {
            mailGateway.sendEmailMessage(email, subject, message, subtype);
            sendEmailSuccess.increment();
        } catch (Exception e) {
            sendEmailFailure.increment();
            throw e;
        }
    }
}
