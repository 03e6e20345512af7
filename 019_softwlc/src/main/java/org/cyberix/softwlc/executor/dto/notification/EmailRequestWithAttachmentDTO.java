/*
 * Immutable holder for one e-mail with attachments to a list of recipients. The constructor keeps
 * the lists it is given as they are, so later changes to the caller's lists show through the
 * getters.
 */
package org.cyberix.softwlc.executor.dto.notification;

import java.util.List;

import org.cyberix.softwlc.notification.EmailAttachment;

/**
 * An e-mail with attachments, sent in one go through the gateway's attachment helper.
 */
public class EmailRequestWithAttachmentDTO {

    /**
     * A list, so a single message can go to several recipients.
     */
    private final List<String> address;
    private final String subject;
    private final String body;
    /**
     * Each element is one attachment of the same message.
     */
    private final List<EmailAttachment> attachments;

    public EmailRequestWithAttachmentDTO(List<String> address, String subject, String body,
                                         List<EmailAttachment> attachments) {
        this.address = address;
        this.subject = subject;
        this.body = body;
        this.attachments = attachments;
    }

    public List<String> getAddress() {
        return address;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public List<EmailAttachment> getAttachments() {
        return attachments;
    }
}
