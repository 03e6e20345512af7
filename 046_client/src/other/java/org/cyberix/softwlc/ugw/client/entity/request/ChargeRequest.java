/*
 * Holds the JSON body of a charge call, with Jackson mapping the twelve fields directly rather
 * than through getters. Output lists properties in their index order and leaves out null fields,
 * and reading skips unknown keys. The constructor takes seven values. The other five (article,
 * quantity, taxPulse, dialedDigits, duration) can be set only by setter or by binding, and stay
 * null otherwise. equals, hashCode and toString all cover all twelve fields.
 */
package org.cyberix.softwlc.ugw.client.entity.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.cyberix.softwlc.ugw.client.utils.TypeEnum;

/**
 * Fields are the properties even though they are private. Getters are not detected, so any
 * getter-only logic would not affect the JSON.
 */
@JsonAutoDetect(fieldVisibility= JsonAutoDetect.Visibility.ANY, getterVisibility= JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChargeRequest {
    /**
     * The index values fix the output order: hotelId first, then roomNumber, and so on through
     * duration at index 12.
     */
    @JsonProperty(value =  "hotelId", index = 1)
    private String hotelId;
    @JsonProperty(index = 2)
    private String roomNumber;
    @JsonProperty(index = 3)
    private Integer posId;
    @JsonProperty(index = 4)
    private Long checkNum;
    @JsonProperty(index = 5)
    private TypeEnum type;
    /**
     * This field is written and read under the key "artcle", so a payload carrying "article" would
     * not fill it.
     */
    @JsonProperty(value =  "artcle", index = 6)
    private String article;
    @JsonProperty(index = 7)
    private String quantity;
    @JsonProperty(index = 8)
    private String total;
    @JsonProperty(index = 9)
    private String text;
    @JsonProperty(index = 10)
    private Integer taxPulse;
    @JsonProperty(index = 11)
    private Long dialedDigits;
    @JsonProperty(index = 12)
    private String duration;

    public String getHotelId() {
        return hotelId;
    }

    public void setHotelId(String hotelId) {
        this.hotelId = hotelId;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    public Integer getPosId() {
        return posId;
    }

    public void setPosId(Integer posId) {
        this.posId = posId;
    }

    public Long getCheckNum() {
        return checkNum;
    }

    public void setCheckNum(Long checkNum) {
        this.checkNum = checkNum;
    }

    public TypeEnum getType() {
        return type;
    }

    public void setType(TypeEnum type) {
        this.type = type;
    }

    public String getArticle() {
        return article;
    }

    public void setArticle(String article) {
        this.article = article;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getTaxPulse() {
        return taxPulse;
    }

    public void setTaxPulse(Integer taxPulse) {
        this.taxPulse = taxPulse;
    }

    public Long getDialedDigits() {
        return dialedDigits;
    }

    public void setDialedDigits(Long dialedDigits) {
        this.dialedDigits = dialedDigits;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    /**
     * When Jackson builds the object through this constructor, the required flags make it fail if
     * any of the seven keys is absent. An explicit null value still gets through. Optional fields
     * are filled after construction.
     */
    public ChargeRequest(@JsonProperty(value =  "hotelId", required = true) String hotelId,
                         @JsonProperty(value =  "roomNumber", required = true) String roomNumber,
                         @JsonProperty(value =  "posId", required = true) Integer posId,
                         @JsonProperty(value =  "checkNum", required = true) Long checkNum,
                         @JsonProperty(value =  "type", required = true) TypeEnum type,
                         @JsonProperty(value =  "total", required = true) String total,
                         @JsonProperty(value =  "text", required = true) String text) {
        this.hotelId = hotelId;
        this.roomNumber = roomNumber;
        this.posId = posId;
        this.checkNum = checkNum;
        this.type = type;
        this.total = total;
        this.text = text;
    }

    /**
     * Delegates straight to the constructor with no checks, so null arguments pass through. With
     * NON_NULL they are then omitted from the JSON.
     */
    public static ChargeRequest createChargeRequest(String hotelId, String roomNumber, Integer posId, Long checkNum, TypeEnum type, String total, String text) {
        return new ChargeRequest(hotelId, roomNumber, posId, checkNum, type, total, text);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChargeRequest that = (ChargeRequest) o;
        // type is compared with == because enum constants are singletons. Optional fields count
        // too, so two requests with the same seven core values but different quantity are unequal.
        return Objects.equals(hotelId, that.hotelId) &&
                Objects.equals(roomNumber, that.roomNumber) &&
                Objects.equals(posId, that.posId) &&
                Objects.equals(checkNum, that.checkNum) &&
                type == that.type &&
                Objects.equals(article, that.article) &&
                Objects.equals(quantity, that.quantity) &&
                Objects.equals(total, that.total) &&
                Objects.equals(text, that.text) &&
                Objects.equals(taxPulse, that.taxPulse) &&
                Objects.equals(dialedDigits, that.dialedDigits) &&
                Objects.equals(duration, that.duration);
    }

    @Override
    public int hashCode() {

        // Hashes the same twelve fields that equals compares, so equal requests always get equal
        // hash codes.
        return Objects.hash(hotelId, roomNumber, posId, checkNum, type, article, quantity, total, text, taxPulse, dialedDigits, duration);
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and numeric and enum fields are not. An unset
        // article prints as article='null'.
        return "ChargeRequest{" +
                "hotelId='" + hotelId + '\'' +
                ", roomNumber='" + roomNumber + '\'' +
                ", posId=" + posId +
                ", checkNum=" + checkNum +
                ", type=" + type +
                ", article='" + article + '\'' +
                ", quantity='" + quantity + '\'' +
                ", total='" + total + '\'' +
                ", text='" + text + '\'' +
                ", taxPulse=" + taxPulse +
                ", dialedDigits=" + dialedDigits +
                ", duration='" + duration + '\'' +
                '}';
    }
}
