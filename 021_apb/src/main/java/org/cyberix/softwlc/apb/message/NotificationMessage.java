package org.cyberix.softwlc.apb.message;

import java.util.Set;

import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.jetbrains.annotations.NotNull;

/**
 * Notifications are tailored per client. prepare() filters them by the client's mobility domains,
 * and needSendNotify() decides whether the result is sent.
 */
public interface NotificationMessage extends EncodableMessage {

    /**
     * Checks if client should send notify with this message
     *
     * @return false if notify message is empty and client shouldn't send it
     */
    boolean needSendNotify();

    /**
     * Make new notify message to send specifically to client, based on client's mobility domains
     *
     * @param mobilityDomains client's mobility domains
     * @return notification message that satisfy client's mobility domains
     */
    @NotNull
    NotificationMessage prepare(Set<MobilityDomainBean> mobilityDomains);
}
