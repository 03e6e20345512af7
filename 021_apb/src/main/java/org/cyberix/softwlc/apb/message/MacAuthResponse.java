/*
 * Encodes the reply to a MAC authentication request as a ResponseBuilder string tagged with the
 * command's response type. Station data goes in only when the status is exactly "success"; any
 * other status, null included, sends just the station keys.
 */
package org.cyberix.softwlc.apb.message;

import java.util.Map;

import org.cyberix.softwlc.apb.bean.StaDataBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.json.ResponseBuilder;

public class MacAuthResponse implements EncodableMessage {

    private final Command command;
    private final Map<StaKeyBean, StaDataBean> users;
    private final String status;

    public MacAuthResponse(Command command,
                           Map<StaKeyBean, StaDataBean> users,
                           String status) {
        this.command = command;
        this.users = users;
        this.status = status;
    }

    @Override
    public String encode() {
        ResponseBuilder response = new ResponseBuilder(this.command)
                .withStatus(this.status);
        // Putting the literal first means a null status goes to the else branch instead of
        // throwing.
        if ("success".equals(this.status)) {
            response.withUsers(this.users);
        } else {
            response.withUsers(this.users.keySet());
        }
        return response.build();
    }

    @Override
    public String getType() {
        return this.command.getResponseCommand();
    }

    @Override
    public String toString() {
        return encode();
    }
}
