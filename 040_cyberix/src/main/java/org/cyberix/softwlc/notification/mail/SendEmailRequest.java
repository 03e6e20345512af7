package org.cyberix.softwlc.notification.mail;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.json.JSONObject;

/**
 * Отправка Email.
 *
 * <p> {@code String address} (RW) - адрес E-mail.</p>
 * <p> {@code String subject} (RW) - Тема.</p>
 * <p> {@code String body} (RW) - Сообщение.</p>
 * <p>{@code ClientInfo clientInfo} (NC) - информация о клиенте.</p>
 * <p> {@code NgwEmailMediaType subtype} (WO) - Тип сообщения.</p>
 */
public final class SendEmailRequest extends AbstractRequest<SendEmailResponse> {

    private static final String ADDRESS = "address";
    private static final String SUBJECT = "subject";
    private static final String BODY = "body";
    private static final String CLIENT_INFO = "clientInfo";
    private static final String SUBTYPE = "subtype";

    private final String address;
    private String subject;
    private String body;
    private ClientInfo clientInfo;
    private NgwEmailMediaType subtype;

    /**
     * SendEmailRequest constructor.
     *
     * @param json json.
     */
    public SendEmailRequest(JSONObject json) {
        // Address is mandatory; subject may decode as null, while a missing body becomes an empty
        // string.
        address = json.getString(ADDRESS);
        subject = JsonUtils.getStringOrNull(json, SUBJECT);
        body = json.optString(BODY);
        clientInfo = JsonUtils.decode(json, CLIENT_INFO, ClientInfo::new);
        // A missing subtype gives an empty string, which findByName maps to PLAIN, so decoded
        // requests never hold a null subtype.
        subtype = NgwEmailMediaType.findByName(json.optString(SUBTYPE));
    }

    /**
     * SendEmailRequest constructor.
     *
     * @param address адрес E-mail.
     * @param subject тема.
     * @param body текст сообщения.
     */
    public SendEmailRequest(@Nonnull String address,
                            String subject,
                            String body) {
        // A null subtype is kept as is, so the subtype key is left out of the JSON.
        this(address, subject, body, null);
    }

    /**
     * SendEmailRequest constructor.
     *
     * @param address адрес E-mail.
     * @param subject тема.
     * @param body текст сообщения.
     * @param subtype type of mail body.
     */
    public SendEmailRequest(@Nonnull String address,
                            String subject,
                            String body,
                            NgwEmailMediaType subtype) {
        this.address = address;
        this.subject = subject;
        this.body = body;
        this.subtype = subtype;
    }

    /** {@inheritDoc} */
    @Override
    public JSONObject toJson() {
        return super.toJson()
                .put(ADDRESS, Objects.requireNonNull(address, "param 'address' must be not null"))
                .put(SUBJECT, subject)
                .put(BODY, body)
                .put(CLIENT_INFO, JsonUtils.encode(clientInfo))
                .put(SUBTYPE, subtype == null ? null : subtype.name());
    }


    /** {@inheritDoc} */
    @Override
    public SendEmailResponse createResponse(JSONObject jsonObject) {
        // The reply body is ignored; every response is an empty SendEmailResponse.
        return new SendEmailResponse();
    }

    @Override
    public String getNgwRequestCommand() {
        // Command name sent to NGW for this request.
        return "sendEmail";
    }

    public String getAddress() {
        return address;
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

    public SendEmailRequest setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
        return this;
    }

    public NgwEmailMediaType getSubtype() {
        return subtype;
    }

    public void setSubtype(NgwEmailMediaType subtype) {
        this.subtype = subtype;
    }
}
