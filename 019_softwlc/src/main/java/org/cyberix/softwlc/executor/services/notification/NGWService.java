/*
 * Wraps the notification gateway client so callers get logging or a Result instead of gateway
 * exceptions. SMS goes out through a callback that only logs. Email, file-block writes and file
 * creation are sent synchronously and turned into Ok or Err. Emails with attachments go through a
 * helper built from the same client in the constructor.
 */
package org.cyberix.softwlc.executor.services.notification;

import org.cyberix.softwlc.executor.dto.Result;
import org.cyberix.softwlc.executor.dto.notification.EmailRequestWithAttachmentDTO;
import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.client.EmailWithAttachmentHelper;
import org.cyberix.softwlc.notification.client.NgwClient;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.general.IdResponse;
import org.cyberix.softwlc.notification.mail.CreateFileRequest;
import org.cyberix.softwlc.notification.mail.SendEmailRequest;
import org.cyberix.softwlc.notification.mail.SendEmailResponse;
import org.cyberix.softwlc.notification.mail.SendEmailWithAttachmentRequest;
import org.cyberix.softwlc.notification.mail.WriteFileRequest;
import org.cyberix.softwlc.notification.sms.SendSmsRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NGWService {

    private final Logger logger = LoggerFactory.getLogger(NGWService.class);

    private final NgwClient ngwClient;
    private final EmailWithAttachmentHelper attachmentHelper;

    @Autowired
    public NGWService(NgwClient ngwClient) {
        this.ngwClient = ngwClient;
        // The helper is bound to the injected client, so attachment sends go through the same
        // gateway client.
        this.attachmentHelper = new EmailWithAttachmentHelper(ngwClient);
    }

    public void sendSms(SendSmsRequest sendSmsRequest) {
        try {
            // The callback logs the assigned id on success, or the error code and message on
            // failure.
            ngwClient.sendRequest(sendSmsRequest, (context) -> {
                if (context.isOk()) {
                    logger.debug("Received answer, id assigned by ngw: {}", context.getResponse().getDatabaseId());
                } else {
                    logger.error("code: {}, message: {}", context.getError().getCode().getCode(), context.getError().getMessage());
                }
            });
        } catch (NgwException e) {
            // Failures are only logged, and the caller gets no sign that the send failed.
            logger.error("Ngw error while sending sms: " + e.getMessage());
        }
    }

    public Result<String> sendEmail(AbstractRequest<SendEmailResponse> sendEmailRequest) {
        try {
            // The response is discarded. Success means only that no NgwException was thrown.
            ngwClient.sendSyncRequest(sendEmailRequest);
            String address = "";
            // The address in the Ok text depends on the request type. A plain request gives its
            // address, an attachment request gives its first address, and any other type gives
            // none.
            if (sendEmailRequest instanceof SendEmailRequest) {
                address = ((SendEmailRequest) sendEmailRequest).getAddress();
            }
            if (sendEmailRequest instanceof SendEmailWithAttachmentRequest) {
                address = ((SendEmailWithAttachmentRequest) sendEmailRequest).getAddresses().get(0);
            }
            return new Result.Ok<>("Email message is sent to " + address);
        } catch (NgwException e) {
            return new Result.Err<>("Ngw error occurred while sending email: " + e.getMessage());
        }
    }

    public Result<String> sendFileBlock(WriteFileRequest writeFileRequest) {
        try {
            ngwClient.sendSyncRequest(writeFileRequest);
            return new Result.Ok<>("File block writes to NGW");
        } catch (NgwException e) {
            return new Result.Err<>("Cannot send file to NGW: " + e.getMessage());
        }
    }

    public Result<IdResponse> createFile(CreateFileRequest createFileRequest) {
        try {
            // Unlike the other methods, the Ok here carries the gateway's IdResponse rather than a
            // text.
            IdResponse idResponse = ngwClient.sendSyncRequest(createFileRequest);
            return new Result.Ok<>(idResponse);
        }  catch (NgwException e) {
            return new Result.Err<>("Cannot create file with NGW: " + e.getMessage());
        }
    }

    public Result<String> sendEmailWithAttachment(EmailRequestWithAttachmentDTO emailRequestWithAttachmentDTO) {
        try {
            // Address, subject, body and attachments are passed through unchanged, and the helper
            // decides how the attachments are sent.
            attachmentHelper.sendEmailWithAttachment(emailRequestWithAttachmentDTO.getAddress(),
                    emailRequestWithAttachmentDTO.getSubject(), emailRequestWithAttachmentDTO.getBody(),
                    emailRequestWithAttachmentDTO.getAttachments());
            return new Result.Ok<>("Successfully send message");
        } catch (NgwException e) {
            return new Result.Err<>("Ngw error while sending email with attachment: " + e.getMessage());
        }
    }

}
