/*
 * Encodes a reply to a command with a fixed "success" status and the given station keys only, with
 * no station data. getType gives the command's response name, and toString returns the same
 * encoded text.
 */
package org.cyberix.softwlc.apb.message;

import java.util.Set;

import org.cyberix.softwlc.apb.bean.StaKeyBean;
import org.cyberix.softwlc.apb.json.ResponseBuilder;

public class ResponseMessage implements EncodableMessage {

    private final Command command;
    private final Set<StaKeyBean> staKeys;

    public ResponseMessage(Command command, Set<StaKeyBean> staKeys) {
        this.command = command;
        this.staKeys = staKeys;
    }

    @Override
    public String encode() {
        return new ResponseBuilder(this.command)
                .withStatus("success")
                .withUsers(this.staKeys)
                .build();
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
