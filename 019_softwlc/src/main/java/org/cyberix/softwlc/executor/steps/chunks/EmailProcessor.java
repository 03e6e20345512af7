/*
 * Sends each email request through NGWService and retries up to services.ngw.retries times, with a
 * default of 1. It returns the first successful Result, or an Err that carries the last failure's
 * message.
 */
package org.cyberix.softwlc.executor.steps.chunks;

import org.cyberix.softwlc.executor.dto.Result;
import org.cyberix.softwlc.executor.services.notification.NGWService;
import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.mail.SendEmailResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class EmailProcessor implements ItemProcessor<AbstractRequest<SendEmailResponse>, Result<String>> {
    private static final Logger logger = LoggerFactory.getLogger(EmailProcessor.class);

    @Value(value = "${services.ngw.retries:1}")
    private int retries;
    private NGWService ngwService;

    @Autowired
    public void setNgwService(final NGWService ngwService) {
        this.ngwService = ngwService;
    }

    @Override
    public Result<String> process(AbstractRequest<SendEmailResponse> sendEmailRequest) {
        // This starting error is what is returned if the loop never runs: with retries at zero or
        // below, no send is tried and the result is Failed to send email: email not send.
        Result<String> sendEmailResult = new Result.Err<>("email not send");
        // For example, retries=3 makes at most three attempts, logged as 1/3, 2/3 and 3/3, and
        // stops at the first Ok.
        for (int retriesCount = 0; retriesCount < retries; retriesCount++) {
            logger.info("Try to send email... (attempt {}/{})", retriesCount + 1, retries);
            sendEmailResult = ngwService.sendEmail(sendEmailRequest);
            if (sendEmailResult.isOk()) {
                return sendEmailResult;
            }
        }
        return new Result.Err<>("Failed to send email: " + sendEmailResult.getErr());
    }
}
