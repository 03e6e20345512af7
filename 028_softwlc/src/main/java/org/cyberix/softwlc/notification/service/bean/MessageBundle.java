package org.cyberix.softwlc.notification.service.bean;

import org.cyberix.softwlc.notification.Message;

/**
 * A stored message together with the gateway's answer to it.
 */
public class MessageBundle {
    private final Message message;
    private final CodeDetail detail;

    public MessageBundle(Message message, CodeDetail detail) {
        this.message = message;
        this.detail = detail;
    }

    public CodeDetail getDetail() {
        return detail;
    }
}
