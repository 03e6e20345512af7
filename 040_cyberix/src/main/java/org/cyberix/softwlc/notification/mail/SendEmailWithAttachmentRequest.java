package org.cyberix.softwlc.notification.mail;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.json.JSONObject;

/**
 * Sends one email; attachments are referred to by the ids of files that were created and written
 * beforehand.
 */
public class SendEmailWithAttachmentRequest extends AbstractRequest<SendEmailResponse> implements Serializable {
    private static final String ADDRESS = "addresses";
    private static final String SUBJECT = "subject";
    private static final String BODY = "body";
    private static final String CLIENT_INFO = "clientInfo";
    private static final String ATTACHMENTS = "attachments";
    private static final String SUBTYPE = "subtype";

    /** The recipient's addresses. */
    private final List<String> addresses;
    /** Theme letter. */
    private String subject;
    /** Body of the letter. */
    private String body;
    /** Additional information about the client. */
    private ClientInfo clientInfo;
    /** A list of the IDs of the files that are attached to the letter. */
    private List<Integer> attachmentIds;
    /** Type of the body; PLAIN unless the JSON names another. */
    private NgwEmailMediaType subtype;

    public SendEmailWithAttachmentRequest(JSONObject json) {
        // "addresses" and "attachments" are required arrays and throw JSONException when absent; a
        // missing body becomes "", while a missing subject stays null.
        this.addresses = JsonUtils.decodeArray(json.getJSONArray(ADDRESS), String.class);
        this.subject = JsonUtils.getStringOrNull(json, SUBJECT);
        this.body = json.optString(BODY);
        // clientInfo is decoded only by this constructor; the other one leaves it null until
        // setClientInfo is called.
        this.clientInfo = JsonUtils.decode(json, CLIENT_INFO, ClientInfo::new);
        this.attachmentIds = JsonUtils.decodeArray(json.getJSONArray(ATTACHMENTS), Integer.class);
        // As in SendEmailRequest, a missing or unknown subtype gives PLAIN.
        this.subtype = NgwEmailMediaType.findByName(json.optString(SUBTYPE));
    }

    /**
     * Constructor requests
     *
     * @param address The recipient's addresses.
     * @param subject Theme letter.
     * @param body Body of the letter.
     * @param attachmentIds A list of the IDs of the files that are attached to the letter.
     */
    public SendEmailWithAttachmentRequest(@Nonnull List<String> address, String subject, String body, List<Integer> attachmentIds){
        // The list is kept as passed, so later changes by the caller show in this request.
        this.addresses = address;
        this.subject = subject;
        this.body = body;
        this.attachmentIds = attachmentIds;
    }

    @Override
    public JSONObject toJson() {
        return super.toJson()
                .put(ADDRESS, Objects.requireNonNull(addresses, "param 'addresses' must be not null"))
                .put(SUBJECT, subject)
                .put(BODY, body)
                .put(CLIENT_INFO, JsonUtils.encode(clientInfo))
                .put(ATTACHMENTS, JsonUtils.encodeArray(attachmentIds))
                .put(SUBTYPE, subtype == null ? null : subtype.name());
    }

    @Override
    public SendEmailResponse createResponse(JSONObject jsonObject) {
        // The reply body is ignored.
        return new SendEmailResponse();
    }

    public List<String> getAddresses() {
        return addresses;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public SendEmailWithAttachmentRequest setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo; return this;
    }

    public void setAttachmentIds(List<Integer> attachmentIds) {
        this.attachmentIds = attachmentIds;
    }

    public List<Integer> getAttachmentIds() {
        return attachmentIds;
    }

    public NgwEmailMediaType getSubtype() {
        return subtype;
    }
}
