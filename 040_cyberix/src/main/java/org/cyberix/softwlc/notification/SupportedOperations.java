/*
 * Describes which SMS and call directions a party supports, and the phone numbers used for
 * incoming SMS and calls. It reads and writes this as JSON under six fixed keys. Subclasses add
 * their own fields by calling a base constructor and extending super.toJson(), as the mail flag
 * and the gateway name do. Setters return this for chaining, and the lists are held by the
 * reference passed in.
 */
package org.cyberix.softwlc.notification;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.cyberix.softwlc.notification.api.Message;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SupportedOperations implements Message {

    /**
     * The JSON constructor and toJson share these keys. A subclass key with one of these names
     * would overwrite that entry in toJson, because subclasses put onto the same object.
     */
    public static final String OUTGOING_SMS = "outgoingSms";
    public static final String OUTGOING_CALL = "outgoingCall";
    public static final String INCOMING_SMS = "incomingSms";
    public static final String INCOMING_CALL = "incomingCall";
    public static final String NUMBERS_FOR_INCOMING_SMS = "numbersForIncomingSms";
    public static final String NUMBERS_FOR_INCOMING_CALLS = "numbersForIncomingCalls";

    private boolean outgoingSms;
    private boolean outgoingCall;
    private boolean incomingSms;
    private boolean incomingCall;
    /**
     * Start as Collections.emptyList(), so a freshly built object returns empty lists rather than
     * null.
     */
    private List<String> numbersForIncomingSms = Collections.emptyList();
    private List<String> numbersForIncomingCalls = Collections.emptyList();

    public SupportedOperations() {}

    /**
     * All six keys are required: getBoolean and getJSONArray throw JSONException when a key is
     * missing. JsonUtils.decodeArray turns the two arrays into lists of strings.
     */
    public SupportedOperations(final JSONObject json) {
        this.outgoingSms = json.getBoolean(OUTGOING_SMS);
        this.outgoingCall = json.getBoolean(OUTGOING_CALL);
        this.incomingSms = json.getBoolean(INCOMING_SMS);
        this.incomingCall = json.getBoolean(INCOMING_CALL);
        this.numbersForIncomingSms = JsonUtils.decodeArray(json.getJSONArray(NUMBERS_FOR_INCOMING_SMS), String.class);
        this.numbersForIncomingCalls = JsonUtils.decodeArray(json.getJSONArray(NUMBERS_FOR_INCOMING_CALLS), String.class);
    }

    /**
     * Unlike the setters, this constructor checks both lists with requireNonNull and throws a
     * NullPointerException naming the argument. The flags are not checked.
     */
    public SupportedOperations(boolean outgoingSms,
                               boolean outgoingCall,
                               boolean incomingSms,
                               boolean incomingCall,
                               @Nonnull List<String> numbersForIncomingSms,
                               @Nonnull List<String> numbersForIncomingCalls) {
        this.outgoingSms = outgoingSms;
        this.outgoingCall = outgoingCall;
        this.incomingSms = incomingSms;
        this.incomingCall = incomingCall;
        this.numbersForIncomingSms = Objects.requireNonNull(numbersForIncomingSms, "numbersForIncomingSms");
        this.numbersForIncomingCalls = Objects.requireNonNull(numbersForIncomingCalls, "numbersForIncomingCalls");
    }

    /**
     * Each list is wrapped in a new JSONArray, so an empty list is written as [] rather than left
     * out. Example: with only outgoingSms true and no numbers, the result holds outgoingSms true,
     * the other three flags false and two empty arrays.
     */
    @Override
    public JSONObject toJson() {
        return new JSONObject()
                .put(OUTGOING_SMS, outgoingSms)
                .put(OUTGOING_CALL, outgoingCall)
                .put(INCOMING_SMS, incomingSms)
                .put(INCOMING_CALL, incomingCall)
                .put(NUMBERS_FOR_INCOMING_SMS, new JSONArray(numbersForIncomingSms))
                .put(NUMBERS_FOR_INCOMING_CALLS, new JSONArray(numbersForIncomingCalls));
    }

    /**
     * Returns the stored list itself. If it is still the initial empty list, adding to it throws
     * UnsupportedOperationException, so replace it through the setter instead.
     */
    @Nonnull
    public List<String> getNumbersForIncomingSms() {
        return numbersForIncomingSms;
    }

    @Nonnull
    public List<String> getNumbersForIncomingCalls() {
        return numbersForIncomingCalls;
    }

    /**
     * Stores the given reference as is, with no null check or copy, so later changes to the
     * caller's list show up here and in toJson.
     */
    public SupportedOperations setNumbersForIncomingSms(@Nonnull List<String> numbersForIncomingSms) {
        this.numbersForIncomingSms = numbersForIncomingSms;
        return this;
    }

    public SupportedOperations setNumbersForIncomingCalls(@Nonnull List<String> numbersForIncomingCalls) {
        this.numbersForIncomingCalls = numbersForIncomingCalls;
        return this;
    }

    public boolean isIncomingSms() {
        return incomingSms;
    }

    public boolean isIncomingCall() {
        return incomingCall;
    }

    public boolean isOutgoingSms() {
        return outgoingSms;
    }

    public boolean isOutgoingCall() {
        return outgoingCall;
    }

    public SupportedOperations setOutgoingSms(boolean outgoingSms) {
        this.outgoingSms = outgoingSms;
        return this;
    }

    public SupportedOperations setOutgoingCall(boolean outgoingCall) {
        this.outgoingCall = outgoingCall;
        return this;
    }

    public SupportedOperations setIncomingSms(boolean incomingSms) {
        this.incomingSms = incomingSms;
        return this;
    }

    public SupportedOperations setIncomingCall(boolean incomingCall) {
        this.incomingCall = incomingCall;
        return this;
    }

    /**
     * Uses the runtime simple class name, so a subclass prints under its own name unless it
     * overrides toString.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + '{' +
                "outgoingSms=" + outgoingSms +
                ", outgoingCall=" + outgoingCall +
                ", incomingSms=" + incomingSms +
                ", incomingCall=" + incomingCall +
                ", numbersForIncomingSms=" + numbersForIncomingSms +
                ", numbersForIncomingCalls=" + numbersForIncomingCalls +
                '}';
    }
}
