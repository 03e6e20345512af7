/*
 * Carries an update-notify broadcast: station keys mapped to data, plus an action string, encoded
 * through ResponseBuilder. A sender calls prepare with a client's mobility domains to get a
 * per-client copy, then checks needSendNotify so that an empty copy is not sent.
 */
package org.cyberix.softwlc.apb.message;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.MapUtils;
import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.json.ResponseBuilder;
import org.jetbrains.annotations.NotNull;

public class UpdateNotifyMessage implements NotificationMessage {

    private static final String COMMAND = "update-notify";

    private final Map<StaKeyBean, StaDataBean> users;
    private final String action;

    public UpdateNotifyMessage(Map<StaKeyBean, StaDataBean> users, String action) {
        this.users = users;
        this.action = action;
    }

    @Override
    public boolean needSendNotify() {
        // Null and empty maps both count as nothing to send.
        return MapUtils.isNotEmpty(users);
    }

    @Override
    public String encode() {
        return new ResponseBuilder(COMMAND)
                .withUpdateAction(this.action)
                .withUsers(this.users)
                .build();
    }

    @Override
    public String getType() {
        return COMMAND;
    }

    @Override
    public String toString() {
        return encode();
    }

    @Override
    @NotNull
    public NotificationMessage prepare(Set<MobilityDomainBean> mobilityDomains) {
        // A fresh map leaves this instance untouched, so it can be prepared again for each client.
        // Example: stations in domains A and B with a client in A alone yields only the A
        // stations, with the same action.
        Map<StaKeyBean, StaDataBean> usersForCurrentSession = new HashMap<>();
        users.forEach((staKey, staData) -> {
            for (MobilityDomainBean mobilityDomain : mobilityDomains) {
                if (mobilityDomain.equals(staKey.getMobilityDomain())) {
                    usersForCurrentSession.put(staKey, staData);
                }
            }
        });
        return new UpdateNotifyMessage(usersForCurrentSession, action);
    }
}
