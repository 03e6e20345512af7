/*
 * Holds the JSON body of a check-out request: a hotel id and room number, plus an optional PMS
 * registration number, two yes/no flags and a date-time. Jackson reads and writes the fields
 * directly, not through getters, and skips unknown properties when reading. Code builds instances
 * with the static factories and then fills the optional fields with setters. A null optional field
 * is left out of the JSON, while the two required fields are always written.
 */
package org.cyberix.softwlc.ted.client.entity.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Objects;

import org.cyberix.softwlc.ted.client.deserializer.UniGatewayDateDeserializer;
import org.cyberix.softwlc.ted.client.deserializer.UniGatewayDateSerializer;
import org.cyberix.softwlc.ted.client.deserializer.YesNoDeserializer;
import org.cyberix.softwlc.ted.client.deserializer.YesNoSerializer;
import org.cyberix.softwlc.ted.client.utils.YesNoValue;

/**
 * Класс для представления тела запроса checkOut
 *
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY,
        getterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CheckOutRequest {

    /**
     * The index values fix the JSON output order: hotelId, roomNumber, pmsRegNum, roomShare,
     * swapFlag, dateTime.
     */
    @JsonProperty(value = "hotelId", index = 1)
    private String hotelId;

    @JsonProperty(index = 2)
    private String roomNumber;

    /**
     * The JSON key is pmsRegNum, so JSON with the full field name is not matched to this field.
     */
    @JsonProperty(value = "pmsRegNum", index = 3)
    @JsonInclude(Include.NON_NULL)
    private String pmsRegistrationNumber;

    /**
     * Yes/no values go through the custom serializer pair instead of Jackson's default handling; a
     * null flag is omitted.
     */
    @JsonDeserialize(using = YesNoDeserializer.class)
    @JsonSerialize(using = YesNoSerializer.class)
    @JsonInclude(Include.NON_NULL)
    @JsonProperty(index = 4)
    private YesNoValue roomShare;

    @JsonDeserialize(using = YesNoDeserializer.class)
    @JsonSerialize(using = YesNoSerializer.class)
    @JsonInclude(Include.NON_NULL)
    @JsonProperty(index = 5)
    private YesNoValue swapFlag;

    /**
     * The wire format of the date-time is set only by the gateway date serializer pair, so a
     * change there alters both reading and writing.
     */
    @JsonDeserialize(using = UniGatewayDateDeserializer.class)
    @JsonSerialize(using = UniGatewayDateSerializer.class)
    @JsonInclude(Include.NON_NULL)
    @JsonProperty(index = 6)
    private LocalDateTime dateTime;

    /**
     * Jackson uses this private constructor to create instances, and required = true makes
     * deserialization fail when the hotelId or roomNumber key is absent.
     */
    private CheckOutRequest(@JsonProperty(value = "hotelId",
            required = true) String hotelId,
                            @JsonProperty(value = "roomNumber",
                                    required = true) String roomNumber) {
        this.hotelId = hotelId;
        this.roomNumber = roomNumber;
    }

    /**
     * Создает объект класса CheckOutRequest
     */
    public static CheckOutRequest createCheckOutRequest(String hotelId,
                                                        String roomNumber,
                                                        String pmsRegistrationNumber) {
        // Only the PMS number is set here; the flags and date-time stay null and are left out
        // until their setters are called. Passing null for the PMS number gives the same result as
        // the two-argument factory.
        CheckOutRequest checkOutRequest = new CheckOutRequest(hotelId, roomNumber);
        checkOutRequest.setPmsRegistrationNumber(pmsRegistrationNumber);
        return checkOutRequest;
    }

    public static CheckOutRequest createCheckOutRequest(String hotelId, String roomNumber) {
        return new CheckOutRequest(hotelId, roomNumber);
    }

    public String getHotelId() {
        return hotelId;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public String getPmsRegistrationNumber() {
        return pmsRegistrationNumber;
    }

    public YesNoValue getRoomShare() {
        return roomShare;
    }

    public YesNoValue getSwapFlag() {
        return swapFlag;
    }

    public LocalDateTime getDateTime() {
        return dateTime;
    }

    public void setHotelId(String hotelId) {
        this.hotelId = hotelId;
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    public void setPmsRegistrationNumber(String pmsRegistrationNumber) {
        this.pmsRegistrationNumber = pmsRegistrationNumber;
    }

    public void setRoomShare(YesNoValue roomShare) {
        this.roomShare = roomShare;
    }

    public void setSwapFlag(YesNoValue swapFlag) {
        this.swapFlag = swapFlag;
    }

    public void setDateTime(LocalDateTime dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Equality covers all six fields, so two requests that differ only in an optional flag or
     * date-time are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CheckOutRequest that = (CheckOutRequest) o;
        return Objects.equals(hotelId, that.hotelId) &&
                Objects.equals(roomNumber, that.roomNumber) &&
                Objects.equals(pmsRegistrationNumber, that.pmsRegistrationNumber) &&
                roomShare == that.roomShare &&
                swapFlag == that.swapFlag &&
                Objects.equals(dateTime, that.dateTime);
    }

    @Override
    public int hashCode() {
        // The hash uses the same six fields as equals; calling a setter on an instance already
        // stored in a hash-based collection changes its hash.
        return Objects.hash(hotelId, roomNumber, pmsRegistrationNumber, roomShare, swapFlag, dateTime);
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null value prints as 'null'.
        return "CheckOutRequest{" +
                "hotelId='" + hotelId + '\'' +
                ", roomNumber='" + roomNumber + '\'' +
                ", pmsRegistrationNumber='" + pmsRegistrationNumber + '\'' +
                ", roomShare=" + roomShare +
                ", swapFlag=" + swapFlag +
                ", dateTime=" + dateTime +
                '}';
    }
}
