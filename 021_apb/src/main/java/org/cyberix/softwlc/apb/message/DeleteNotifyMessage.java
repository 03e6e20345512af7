/*
 * Notification that announces removed stations under the "del-notify" command, keyed only by
 * station keys. prepare narrows the keys to one session's mobility domains and returns a new
 * message. needSendNotify then decides whether to send, and encode renders the keys through
 * ResponseBuilder.
 */
package org.cyberix.softwlc.apb.message;

import java.util.HashSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.json.ResponseBuilder;
import org.jetbrains.annotations.NotNull;

@RequiredArgsConstructor
public class DeleteNotifyMessage implements NotificationMessage {
    private static final String COMMAND = "del-notify";
    private final Set<StaKeyBean> staKeys;

    @Override
    @NotNull
    public NotificationMessage prepare(Set<MobilityDomainBean> mobilityDomains) {
        // A key is kept when its mobility domain equals any session domain. The result is a set,
        // so a key that matches twice is kept once. This message's own keys are left as they are.
        Set<StaKeyBean> usersForCurrentSession = new HashSet<>();
        for (StaKeyBean staKeyBean : staKeys) {
            for (MobilityDomainBean mobilityDomain : mobilityDomains) {
                if (mobilityDomain.equals(staKeyBean.getMobilityDomain())) {
                    usersForCurrentSession.add(staKeyBean);
                }
            }
        }
        return new DeleteNotifyMessage(usersForCurrentSession);
    }

    @Override
    public boolean needSendNotify() {
        // False for a null or empty set, so nothing is sent when no key matched.
        return CollectionUtils.isNotEmpty(staKeys);
    }

    @Override
    public String encode() {
        return new ResponseBuilder(COMMAND).withUsers(staKeys).build();
    }

    @Override
    public String getType() {
        return COMMAND;
    }

    @Override
    public String toString() {
        return encode();
    }
}
