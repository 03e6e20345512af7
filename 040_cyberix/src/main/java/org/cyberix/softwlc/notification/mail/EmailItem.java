/*
 * Represents one e-mail recipient entry, with an address, an optional subject and an optional
 * body, and converts it to and from JSON. The address is fixed at construction. Subject, body and
 * client info can be set through chaining setters that return the item itself. Equality and
 * hashing combine the base item's state with all three text fields.
 */
package org.cyberix.softwlc.notification.mail;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.CollectionItem;
import org.json.JSONObject;

/**
 * Email-адрес.
 *
 * <p>{@code String address} (RW) - адрес получателя (обязательный параметр).</p>
 * <p>{@code String subject} (RW) - тема сообщения.</p>
 * <p>{@code String body} (RW) - текст сообщения.</p>
 * <p>{@code ClientInfo clientInfo} (NC) - информация о клиенте, создавшем Email-a.</p>
 */
public final class EmailItem extends CollectionItem {
    public static final String FIELD_ADDRESS = "address";
    public static final String FIELD_SUBJECT = "subject";

    private static final String FIELD_BODY = "body";

    private final String address;
    private String subject;
    private String body;

    /**
     * EmailItem constructor.
     *
     * @param json json.
     */
    public EmailItem(JSONObject json) {
        super(json);
        // The address is required: getString throws a JSONException when the key is missing.
        address = json.getString(FIELD_ADDRESS);
        // optString yields "" for an absent key. An item parsed from JSON therefore holds ""
        // rather than null, and it is not equal to an item built from the address alone.
        subject = json.optString(FIELD_SUBJECT);
        body = json.optString(FIELD_BODY);
    }

    /**
     * EmailItem constructor.
     *
     * @param address адрес получателя.
     */
    public EmailItem(@Nonnull String address) {
        this.address = address;
    }

    /** {@inheritDoc} */
    @Override
    public JSONObject toJson() {
        // org.json drops a key when put is given null. A null subject or body is omitted here,
        // then comes back as "" when this JSON is parsed again.
        return super.toJson()
                .put(FIELD_ADDRESS, address)
                .put(FIELD_SUBJECT, subject)
                .put(FIELD_BODY, body);
    }

    public String getAddress() {
        return address;
    }

    public String getSubject() {
        return subject;
    }

    public EmailItem setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getBody() {
        return body;
    }

    public EmailItem setBody(String body) {
        this.body = body;
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public EmailItem setClientInfo(ClientInfo clientInfo) {
        // This override narrows the return type so calls can keep chaining on an EmailItem. The
        // cast requires the base method to return this same instance.
        return (EmailItem) super.setClientInfo(clientInfo);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if ((obj == null) || (getClass() != obj.getClass())) return false;
        // Base-class state, such as client info, takes part in equality, and hashCode folds in
        // super.hashCode to stay consistent with this.
        if (!super.equals(obj)) return false;

        EmailItem other = (EmailItem) obj;

        return Objects.equals(address, other.address)
                && Objects.equals(subject, other.subject)
                && Objects.equals(body, other.body);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), address, subject, body);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return getClass().getSimpleName() + '{'
                + "address='" + address + '\''
                + ", subject='" + subject + '\''
                + ", body='" + body + '\''
                + '}';
    }
}
