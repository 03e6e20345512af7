/*
 * Reply to a send-email request that holds no data; toString prints a fixed placeholder.
 */
package org.cyberix.softwlc.notification.mail;

import org.cyberix.softwlc.notification.api.AbstractResponse;

public final class SendEmailResponse extends AbstractResponse {

    @Override
    public String toString() {
        return "SendEmailResponse{ Now is empty! } ";
    }
}
