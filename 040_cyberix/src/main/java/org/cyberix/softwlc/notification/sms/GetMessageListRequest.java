package org.cyberix.softwlc.notification.sms;

import org.json.JSONObject;

/**
 * The gateway's name for a decoded "getOutgoingSmsList" request.
 */
public class GetMessageListRequest extends GetOutgoingSmsListRequest {

    public GetMessageListRequest(JSONObject json) {
        super(json);
    }
}
