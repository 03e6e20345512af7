/*
 * Models one stored SMS record. Phone and text are fixed at construction, and the other fields
 * (IDs, gateway details, status, part counts, code, cost, send time) stay mutable through chained
 * setters. The JSON constructor and toJson map each field to its named key on top of the base
 * item's JSON. equals and hashCode cover all thirteen fields plus the base state, and toString
 * lists them followed by the base text.
 */
package org.cyberix.softwlc.notification.sms;

import java.time.Instant;
import java.util.Objects;

import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.CollectionItem;
import org.cyberix.softwlc.notification.MessageStatus;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.json.JSONObject;

/**
 * The model of an SMS stored in the database.
 * <p>
 * All setter methods can be chained.
 */
public final class SmsItem extends CollectionItem {

    /**
     * These five key names are public so code elsewhere can refer to them; the remaining keys are
     * used only inside this class.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String FIELD_SMS_ID = "smsId";

    @SuppressWarnings("WeakerAccess")
    public static final String FIELD_TIME_SENT = "timeSent";

    @SuppressWarnings("WeakerAccess")
    public static final String FIELD_STATUS = "status";

    @SuppressWarnings("WeakerAccess")
    public static final String FIELD_PHONE = "phone";

    @SuppressWarnings("WeakerAccess")
    public static final String FIELD_TYPE = "type";

    private static final String FIELD_TEXT = "text";
    private static final String FIELD_COST = "cost";
    private static final String FIELD_STATUS_FROM_GATE = "statusFromGate";
    private static final String FIELD_GATE = "gate";
    private static final String FIELD_PARTS_SENT = "partsSent";
    private static final String FIELD_PARTS_DELIVERED = "partsDelivered";
    private static final String FIELD_CODE = "code";
    private static final String FIELD_DESCRIPTION = "description";

    /**
     * Only phone and text are final, so they have no setters and only a constructor can set them.
     */
    private final String phone;
    private final String text;

    private String smsId;
    private String statusFromGate;
    private String gate;
    private String description;
    private String type;
    private int partsSent;
    private int partsDelivered;
    private int code;
    private double cost;
    /**
     * Stays null until decoded or set; a null status writes no "status" key.
     */
    private MessageStatus status;
    private Instant timeSent;

    /**
     * A full constructor. All fields will be decoded.
     */
    public SmsItem(final JSONObject json) {
        super(json);

        // Phone is the one required key: getString throws a JSONException when "phone" is missing
        // or not a string, so the JSON constructor never builds an item without it.
        this.phone = json.getString(FIELD_PHONE);
        // The null default makes a missing "text" key give null instead of optString's usual empty
        // string.
        this.text = json.optString(FIELD_TEXT, null);

        // optEnum returns null both when "status" is absent and when its value names no
        // MessageStatus constant, so a bad status yields null instead of an exception.
        this.status = json.optEnum(MessageStatus.class, FIELD_STATUS);
        // optJSONObject gives null when the key is missing or does not hold an object, and that
        // null is what decodeDateTime then receives.
        this.timeSent = JsonUtils.decodeDateTime(json.optJSONObject(FIELD_TIME_SENT));

        // Optional fields
        this.smsId = JsonUtils.getStringOrNull(json, FIELD_SMS_ID);
        this.statusFromGate = JsonUtils.getStringOrNull(json, FIELD_STATUS_FROM_GATE);
        this.gate = JsonUtils.getStringOrNull(json, FIELD_GATE);
        this.description = JsonUtils.getStringOrNull(json, FIELD_DESCRIPTION);
        this.type = JsonUtils.getStringOrNull(json, FIELD_TYPE);
        // Missing numeric keys become 0.
        this.partsSent = json.optInt(FIELD_PARTS_SENT);
        this.partsDelivered = json.optInt(FIELD_PARTS_DELIVERED);
        this.code = json.optInt(FIELD_CODE);
        // With cost missing this stores 0, as the other constructors do.
        this.cost = json.optDouble(FIELD_COST, 0);
    }

    /**
     * Creates an item with only the required fields set.
     *
     * @param phone phone number, that sms was sent to
     * @param text  sent message
     */
    public SmsItem(final String phone, final String text) {
        // Leaves the optional strings, status and time null and every number 0 until a setter
        // fills them in.
        super();
        this.phone = phone;
        this.text = text;
    }

    /**
     * Creates an item without text, as listed by the gateway.
     */
    public SmsItem(final String phone) {
        // Delegates with a null text, so getText returns null and toJson writes no "text" key.
        this(phone, null);
    }

    @Override
    public JSONObject toJson() {
        // Null fields add no key, so they stay absent and decode back as null; primitive fields
        // are always written.
        return super.toJson()
                .put(FIELD_PHONE, this.phone)
                .put(FIELD_TEXT, this.text)
                .put(FIELD_STATUS, this.status)
                .put(FIELD_TIME_SENT, JsonUtils.encodeDateTime(this.timeSent))
                .put(FIELD_SMS_ID, this.smsId)
                .put(FIELD_STATUS_FROM_GATE, this.statusFromGate)
                .put(FIELD_GATE, this.gate)
                .put(FIELD_DESCRIPTION, this.description)
                .put(FIELD_TYPE, this.type)
                .put(FIELD_PARTS_SENT, this.partsSent)
                .put(FIELD_PARTS_DELIVERED, this.partsDelivered)
                .put(FIELD_CODE, this.code)
                .put(FIELD_COST, this.cost);
    }


    /**
     * ID of the SMS
     */
    public String getSmsId() {
        return this.smsId;
    }

    public SmsItem setSmsId(final String smsId) {
        this.smsId = smsId;
        return this;
    }

    /**
     * Textual description of the status, reported by the gateway
     */
    public String getStatusFromGate() {
        return this.statusFromGate;
    }

    public SmsItem setStatusFromGate(final String statusFromGate) {
        this.statusFromGate = statusFromGate;
        return this;
    }

    /**
     * Message's gateway ID
     */
    public String getGate() {
        return this.gate;
    }

    public SmsItem setGate(final String gate) {
        this.gate = gate;
        return this;
    }

    /**
     * Optional description
     */
    public String getDescription() {
        return this.description;
    }

    public SmsItem setDescription(final String description) {
        this.description = description;
        return this;
    }

    /**
     * Arbitrary message type
     */
    public String getType() {
        return this.type;
    }

    public SmsItem setType(final String type) {
        this.type = type;
        return this;
    }

    /**
     * Number of sent message parts
     */
    public int getPartsSent() {
        return this.partsSent;
    }

    public SmsItem setPartsSent(final int partsSent) {
        this.partsSent = partsSent;
        return this;
    }

    /**
     * Number of delivered message parts
     */
    public int getPartsDelivered() {
        return this.partsDelivered;
    }

    public SmsItem setPartsDelivered(final int partsDelivered) {
        this.partsDelivered = partsDelivered;
        return this;
    }

    /**
     * Numeric status code
     */
    public int getCode() {
        return this.code;
    }

    public SmsItem setCode(final int code) {
        this.code = code;
        return this;
    }

    /**
     * Message processing cost
     */
    public double getCost() {
        return this.cost;
    }

    public SmsItem setCost(final double cost) {
        this.cost = cost;
        return this;
    }

    /**
     * Phone number of the message acceptor
     */
    public String getPhone() {
        return this.phone;
    }

    /**
     * SMS content
     */
    public String getText() {
        return this.text;
    }

    /**
     * SMS delivery status
     */
    public MessageStatus getStatus() {
        return this.status;
    }

    public SmsItem setStatus(final MessageStatus status) {
        this.status = status;
        return this;
    }

    /**
     * SMS sending time
     */
    public Instant getTimeSent() {
        return this.timeSent;
    }

    public SmsItem setTimeSent(final Instant timeSent) {
        this.timeSent = timeSent;
        return this;
    }


    /**
     * Overridden only to narrow the return type, which keeps chains typed as SmsItem.
     */
    @Override
    public SmsItem setClientInfo(final ClientInfo clientInfo) {
        return (SmsItem) super.setClientInfo(clientInfo);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        // Comparing exact classes rather than using instanceof means an item can equal only
        // another SmsItem; the base state is then checked through super.equals.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        if (!super.equals(obj)) {
            return false;
        }

        SmsItem other = (SmsItem) obj;

        // Double.compare is used for cost, so NaN equals NaN while 0.0 and -0.0 differ, which
        // matches how the boxed cost hashes. For example, two items that differ only by costs of
        // 0.0 and -0.0 are unequal.
        return this.partsSent == other.partsSent
                && this.partsDelivered == other.partsDelivered
                && this.code == other.code
                && Double.compare(this.cost, other.cost) == 0
                && Objects.equals(this.phone, other.phone)
                && Objects.equals(this.text, other.text)
                && Objects.equals(this.smsId, other.smsId)
                && Objects.equals(this.statusFromGate, other.statusFromGate)
                && Objects.equals(this.gate, other.gate)
                && Objects.equals(this.description, other.description)
                && Objects.equals(this.type, other.type)
                && Objects.equals(this.status, other.status)
                && Objects.equals(this.timeSent, other.timeSent);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, plus the base hash, so equal items
        // produce equal hashes; Objects.hash boxes the primitives.
        return Objects.hash(super.hashCode(), this.phone, this.text, this.smsId, this.statusFromGate,
                this.gate, this.description, this.type, this.partsSent, this.partsDelivered, this.code,
                this.cost, this.status, this.timeSent);
    }

    @Override
    public String toString() {
        // The base class's text goes inside the braces, directly after timeSent with no separator.
        return getClass().getSimpleName() + '{'
                + "phone='" + this.phone + '\''
                + ", text='" + this.text + '\''
                + ", smsId='" + this.smsId + '\''
                + ", statusFromGate='" + this.statusFromGate + '\''
                + ", gate='" + this.gate + '\''
                + ", description='" + this.description + '\''
                + ", type='" + this.type + '\''
                + ", partsSent=" + this.partsSent
                + ", partsDelivered=" + this.partsDelivered
                + ", code=" + this.code
                + ", cost=" + this.cost
                + ", status=" + this.status
                + ", timeSent=" + this.timeSent
                + super.toString()
                + '}';
    }
}
