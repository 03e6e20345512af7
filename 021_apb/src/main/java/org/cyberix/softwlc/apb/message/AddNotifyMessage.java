/*
 * Notification that announces added or changed stations under the "add-notify" command. prepare
 * narrows the full user map to the mobility domains of one session and returns a new message.
 * needSendNotify then tells whether anything is left to send, and encode renders the users through
 * ResponseBuilder. toString returns the encoded text.
 */
package org.cyberix.softwlc.apb.message;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.MapUtils;
import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.json.ResponseBuilder;
import org.jetbrains.annotations.NotNull;

@RequiredArgsConstructor
public class AddNotifyMessage implements NotificationMessage {
    private static final String COMMAND = "add-notify";
    private final Map<StaKeyBean, StaDataBean> users;

    @Override
    @NotNull
    public NotificationMessage prepare(Set<MobilityDomainBean> mobilityDomains) {
        // Keeps a user only when its key's mobility domain equals one of the given domains. For
        // example, users in domains A, B and C with session domains {A, C} keep the A and C users.
        // Matching the same domain twice only re-puts the same entry. This message stays
        // unchanged.
        Map<StaKeyBean, StaDataBean> usersForCurrentSession = new HashMap<>();
        users.forEach((staKey, staData) -> {
            for (MobilityDomainBean mobilityDomain : mobilityDomains) {
                if (mobilityDomain.equals(staKey.getMobilityDomain())) {
                    usersForCurrentSession.put(staKey, staData);
                }
            }
        });
        return new AddNotifyMessage(usersForCurrentSession);
    }

    @Override
    public boolean needSendNotify() {
        // False for a null or empty map, so a session with no matching users gets no notification.
        return MapUtils.isNotEmpty(this.users);
    }

    @Override
    public String encode() {
        return new ResponseBuilder(COMMAND).withUsers(users).build();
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
