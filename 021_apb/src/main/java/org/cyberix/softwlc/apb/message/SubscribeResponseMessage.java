package org.cyberix.softwlc.apb.message;

import java.util.Map;
import java.util.Set;

import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.json.ResponseBuilder;

public class SubscribeResponseMessage implements EncodableMessage {

    private final Map<StaKeyBean, StaDataBean> users;
    private final Map<MobilityDomainBean, Set<String>> permittedIpList;

    /**
     * Success subscribe response constructor
     * @param users users to send with response
     * @param permittedIpList permitted IP list to send with response (can be null: empty list will not be added to the message)
     */
    public SubscribeResponseMessage(Map<StaKeyBean, StaDataBean> users,
                                    Map<MobilityDomainBean, Set<String>> permittedIpList) {
        this.users = users;
        this.permittedIpList = permittedIpList;
    }

    @Override
    public String encode() {
        // The status is always "success" and the command is fixed to SUBSCRIBE, whatever was
        // requested.
        ResponseBuilder response = new ResponseBuilder(Command.SUBSCRIBE)
                .withStatus("success")
                .withUsers(users);

        // A null or empty permitted IP list leaves the field out of the message entirely rather
        // than sending it empty.
        if (permittedIpList != null && !permittedIpList.isEmpty()) {
            response.withPermittedIpList(permittedIpList);
        }

        return response.build();
    }

    @Override
    public String getType() {
        return Command.SUBSCRIBE.getResponseCommand();
    }

    @Override
    public String toString() {
        return encode();
    }
}
