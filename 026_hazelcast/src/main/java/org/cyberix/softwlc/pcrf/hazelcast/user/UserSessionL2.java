/*
 * Holds seven Long traffic counters for a session and moves them between vert.x JsonObject, a
 * plain Map and other instances. setFromJson, setFromMap and setAll replace every counter,
 * upsetFromJson and upsetFromSession add to them, and decreaseFromSession subtracts another
 * instance's values, so a caller can accumulate deltas and later take a snapshot back out.
 * drainToJson, toJson and toKeyJson write the counters under the same seven JsonMsgLabel keys that
 * the readers use. equals and hashCode compare all seven fields, nulls included.
 */
package org.cyberix.softwlc.pcrf.hazelcast.user;

import io.vertx.core.json.JsonObject;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/**
 * Seven L2 traffic counters of a session. They start at 0, but setFromMap and setAll can leave
 * them null, after which the arithmetic methods throw on unboxing.
 */
public class UserSessionL2 implements Serializable {
    /**
     * Each field pairs with one JsonMsgLabel key of the same name, except the two octet fields,
     * which use input_octets_64 and output_octets_64; a new counter needs matching lines in every
     * reader, writer, equals, hashCode and toString.
     */
    private Long inputoctets = 0L;
    private Long outputoctets = 0L;
    private Long inputpacketsdrop = 0L;
    private Long outputpacketsdrop = 0L;
    private Long inputbytesdrop = 0L;
    private Long outputbytesdrop = 0L;
    private Long outputpacketlost = 0L;

    public Long getInputoctets() {
        return inputoctets;
    }

    public Long getOutputoctets() {
        return outputoctets;
    }

    public Long getInputpacketsdrop() {
        return inputpacketsdrop;
    }

    public Long getOutputpacketsdrop() {
        return outputpacketsdrop;
    }

    public Long getInputbytesdrop() {
        return inputbytesdrop;
    }

    public Long getOutputbytesdrop() {
        return outputbytesdrop;
    }

    public Long getOutputpacketlost() {
        return outputpacketlost;
    }

    public void setInputoctets(Long inputoctets) {
        this.inputoctets = inputoctets;
    }

    public void setOutputoctets(Long outputoctets) {
        this.outputoctets = outputoctets;
    }

    public void setInputpacketsdrop(Long inputpacketsdrop) {
        this.inputpacketsdrop = inputpacketsdrop;
    }

    public void setOutputpacketsdrop(Long outputpacketsdrop) {
        this.outputpacketsdrop = outputpacketsdrop;
    }

    public void setInputbytesdrop(Long inputbytesdrop) {
        this.inputbytesdrop = inputbytesdrop;
    }

    public void setOutputbytesdrop(Long outputbytesdrop) {
        this.outputbytesdrop = outputbytesdrop;
    }

    public void setOutputpacketlost(Long outputpacketlost) {
        this.outputpacketlost = outputpacketlost;
    }

    /**
     * Upset current object from JSON that has true counter values
     * @param o - not null expected
     */
    public void upsetFromJson(JsonObject o) {
        // A missing key adds the default 0L, so that counter stays as it was; for example,
        // inputoctets 100 plus input_octets_64 of 50 gives 150, and with the key absent it stays
        // 100. The += unboxes the field, so a null counter throws NullPointerException here, and a
        // sum past Long.MAX_VALUE wraps silently.
        inputoctets += o.getLong(JsonMsgLabel.input_octets_64.name(), 0L);
        outputoctets += o.getLong(JsonMsgLabel.output_octets_64.name(), 0L);
        inputpacketsdrop += o.getLong(JsonMsgLabel.inputpacketsdrop.name(), 0L);
        outputpacketsdrop += o.getLong(JsonMsgLabel.outputpacketsdrop.name(), 0L);
        inputbytesdrop += o.getLong(JsonMsgLabel.inputbytesdrop.name(), 0L);
        outputbytesdrop += o.getLong(JsonMsgLabel.outputbytesdrop.name(), 0L);
        outputpacketlost += o.getLong(JsonMsgLabel.outputpacketlost.name(), 0L);
    }

    /**
     * Decrease values from other session object
     * @param sessionL2 - not null expected
     */
    public void decreaseFromSession(UserSessionL2 sessionL2) {
        // There is no clamp, so a larger subtrahend leaves a negative counter: 50 minus 80 gives
        // -30. Values come through the getters, so a null field on either side throws on unboxing.
        // Passing this object itself sets every counter to 0.
        inputoctets -= sessionL2.getInputoctets();
        outputoctets -= sessionL2.getOutputoctets();
        inputpacketsdrop -= sessionL2.getInputpacketsdrop();
        outputpacketsdrop -= sessionL2.getOutputpacketsdrop();
        inputbytesdrop -= sessionL2.getInputbytesdrop();
        outputbytesdrop -= sessionL2.getOutputbytesdrop();
        outputpacketlost -= sessionL2.getOutputpacketlost();
    }

    /**
     * Upset current object with additional one that has true counter values
     * @param sessionL2 - not null expected
     */
    public void upsetFromSession(UserSessionL2 sessionL2) {
        // The other object's counters are added field by field with no overflow check; passing
        // this object itself doubles every counter, for example 40 becomes 80.
        inputoctets += sessionL2.getInputoctets();
        outputoctets += sessionL2.getOutputoctets();
        inputpacketsdrop += sessionL2.getInputpacketsdrop();
        outputpacketsdrop += sessionL2.getOutputpacketsdrop();
        inputbytesdrop += sessionL2.getInputbytesdrop();
        outputbytesdrop += sessionL2.getOutputbytesdrop();
        outputpacketlost += sessionL2.getOutputpacketlost();
    }

    /**
     * Read object from JSON that has true counter values
     * @param o - not null expected
     */
    public void setFromJson(JsonObject o) {
        // Unlike upsetFromJson, this overwrites: a key missing from o resets that counter to 0
        // instead of keeping its old value.
        inputoctets = o.getLong(JsonMsgLabel.input_octets_64.name(), 0L);
        outputoctets = o.getLong(JsonMsgLabel.output_octets_64.name(), 0L);
        inputpacketsdrop = o.getLong(JsonMsgLabel.inputpacketsdrop.name(), 0L);
        outputpacketsdrop = o.getLong(JsonMsgLabel.outputpacketsdrop.name(), 0L);
        inputbytesdrop = o.getLong(JsonMsgLabel.inputbytesdrop.name(), 0L);
        outputbytesdrop = o.getLong(JsonMsgLabel.outputbytesdrop.name(), 0L);
        outputpacketlost = o.getLong(JsonMsgLabel.outputpacketlost.name(), 0L);
    }

    /**
     * Read object from map that has true counter values
     * @param doc - not null expected
     */
    public void setFromMap(Map<?, ?> doc) {
        // There is no default here. An absent key stores null, and a value boxed as another Number
        // type, such as an Integer, throws ClassCastException on the cast. The counters set before
        // the failing line stay changed.
        inputoctets = (Long) doc.get(JsonMsgLabel.input_octets_64.name());
        outputoctets = (Long) doc.get(JsonMsgLabel.output_octets_64.name());
        inputpacketsdrop = (Long) doc.get(JsonMsgLabel.inputpacketsdrop.name());
        outputpacketsdrop = (Long) doc.get(JsonMsgLabel.outputpacketsdrop.name());
        inputbytesdrop = (Long) doc.get(JsonMsgLabel.inputbytesdrop.name());
        outputbytesdrop = (Long) doc.get(JsonMsgLabel.outputbytesdrop.name());
        outputpacketlost = (Long) doc.get(JsonMsgLabel.outputpacketlost.name());
    }

    /**
     * Put counter values from current object to JSON
     * @param o - not null expected
     */
    public void drainToJson(JsonObject o) {
        // Overwrites these seven keys in o and leaves its other entries alone; a null counter is
        // written as an explicit JSON null.
        o.put(JsonMsgLabel.input_octets_64.name(), inputoctets);
        o.put(JsonMsgLabel.output_octets_64.name(), outputoctets);
        o.put(JsonMsgLabel.inputpacketsdrop.name(), inputpacketsdrop);
        o.put(JsonMsgLabel.outputpacketsdrop.name(), outputpacketsdrop);
        o.put(JsonMsgLabel.inputbytesdrop.name(), inputbytesdrop);
        o.put(JsonMsgLabel.outputbytesdrop.name(), outputbytesdrop);
        o.put(JsonMsgLabel.outputpacketlost.name(), outputpacketlost);
    }

    /**
     * Same fields as drainToJson, plus the given l2interface name.
     */
    public JsonObject toKeyJson(String l2interface) {
        // Builds a fresh object on each call, with the l2interface name first and then the seven
        // counters under the same keys that drainToJson writes.
        return new JsonObject()
                .put(JsonMsgLabel.l2interface.name(), l2interface)
                .put(JsonMsgLabel.input_octets_64.name(), inputoctets)
                .put(JsonMsgLabel.output_octets_64.name(), outputoctets)
                .put(JsonMsgLabel.inputpacketsdrop.name(), inputpacketsdrop)
                .put(JsonMsgLabel.outputpacketsdrop.name(), outputpacketsdrop)
                .put(JsonMsgLabel.inputbytesdrop.name(), inputbytesdrop)
                .put(JsonMsgLabel.outputbytesdrop.name(), outputbytesdrop)
                .put(JsonMsgLabel.outputpacketlost.name(), outputpacketlost);
    }

    /**
     * Delegating to drainToJson keeps this output's key set the same as drainToJson's, so it
     * differs from toKeyJson only by the missing l2interface entry.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        drainToJson(json);
        return json;
    }

    /**
     * Values are stored as given, nulls included.
     */
    public void setAll(
            Long inputoctets,
            Long outputoctets,
            Long inputpacketsdrop,
            Long outputpacketsdrop,
            Long inputbytesdrop,
            Long outputbytesdrop,
            Long outputpacketlost) {
        // There is no cast and no default here, so a caller must pass seven values in the declared
        // order.
        this.inputoctets = inputoctets;
        this.outputoctets = outputoctets;
        this.inputpacketsdrop = inputpacketsdrop;
        this.outputpacketsdrop = outputpacketsdrop;
        this.inputbytesdrop = inputbytesdrop;
        this.outputbytesdrop = outputbytesdrop;
        this.outputpacketlost = outputpacketlost;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test also returns false for null, and it accepts subclasses, which are
        // compared only on these seven fields.
        if(this == o) return true;
        if(!(o instanceof UserSessionL2)) return false;
        UserSessionL2 that = (UserSessionL2) o;
        // Objects.equals treats two null counters as equal, so objects left null by setFromMap or
        // setAll still compare field by field without throwing.
        return Objects.equals(inputoctets, that.inputoctets)
                && Objects.equals(outputoctets, that.outputoctets)
                && Objects.equals(inputpacketsdrop, that.inputpacketsdrop)
                && Objects.equals(outputpacketsdrop, that.outputpacketsdrop)
                && Objects.equals(inputbytesdrop, that.inputbytesdrop)
                && Objects.equals(outputbytesdrop, that.outputbytesdrop)
                && Objects.equals(outputpacketlost, that.outputpacketlost);
    }

    @Override
    public int hashCode() {
        // This hashes the same seven fields that equals compares, keeping the two consistent.
        // Because every update method changes these fields, an instance used as a hash key must
        // not be changed while it sits in a hash-based collection.
        return Objects.hash(inputoctets, outputoctets, inputpacketsdrop, outputpacketsdrop, inputbytesdrop,
                outputbytesdrop, outputpacketlost);
    }

    @Override
    public String toString() {
        // This yields, for example, UserSessionL2{inputoctets=0, outputoctets=5, ...} in field
        // order, and a null counter prints as null.
        final StringBuilder sb = new StringBuilder("UserSessionL2{");
        sb.append("inputoctets=").append(inputoctets);
        sb.append(", outputoctets=").append(outputoctets);
        sb.append(", inputpacketsdrop=").append(inputpacketsdrop);
        sb.append(", outputpacketsdrop=").append(outputpacketsdrop);
        sb.append(", inputbytesdrop=").append(inputbytesdrop);
        sb.append(", outputbytesdrop=").append(outputbytesdrop);
        sb.append(", outputpacketlost=").append(outputpacketlost);
        sb.append('}');
        return sb.toString();
    }
}
