/*
 * Holds a charge against a guest as an object that Jackson maps to and from JSON: room number,
 * guest last name, domain, tariff code and tariff price, plus an optional charging time. Jackson
 * works on the fields directly and skips unknown keys. The first five keys are ordered by index.
 * The time goes through the shared date serializer pair and is left out of the output while null.
 */
package org.cyberix.softwlc.ted.client.entity.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Objects;

import org.cyberix.softwlc.ted.client.deserializer.UniGatewayDateDeserializer;
import org.cyberix.softwlc.ted.client.deserializer.UniGatewayDateSerializer;

/**
 * Request entity for charging a guest.
 * Similar to the {@link SearchRequest}
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class GuestChargeRequest {
    /**
     * Room number
     */
    @JsonProperty(index = 1)
    private String roomNumber;
    /**
     * Guest last name
     */
    @JsonProperty(index = 2)
    private String guestName;
    /**
     * Hotel domain
     */
    @JsonProperty(index = 3)
    private String domain;
    /**
     * Tariff code
     */
    @JsonProperty(index = 4)
    private String tariffCode;
    /**
     * Tariff price
     */
    @JsonProperty(index = 5)
    private String tariffPrice;
    /**
     * Charging time
     */
    @JsonDeserialize(using = UniGatewayDateDeserializer.class)
    @JsonSerialize(using = UniGatewayDateSerializer.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private LocalDateTime dateTime;

    /**
     * Public, so callers construct directly. The five strings are required JSON keys when Jackson
     * builds the object here, and dateTime stays null until setDateTime or the JSON supplies it.
     * Nothing is checked, so direct callers may pass null.
     */
    public GuestChargeRequest(@JsonProperty(value = "roomNumber", required = true) String roomNumber,
                              @JsonProperty(value = "guestName", required = true) String guestName,
                              @JsonProperty(value = "domain", required = true) String domain,
                              @JsonProperty(value = "tariffCode", required = true) String tariffCode,
                              @JsonProperty(value = "tariffPrice", required = true) String tariffPrice) {
        this.roomNumber = roomNumber;
        this.guestName = guestName;
        this.domain = domain;
        this.tariffCode = tariffCode;
        this.tariffPrice = tariffPrice;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    public String getGuestName() {
        return guestName;
    }

    public void setGuestName(String guestName) {
        this.guestName = guestName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getTariffCode() {
        return tariffCode;
    }

    public void setTariffCode(String tariffCode) {
        this.tariffCode = tariffCode;
    }

    public String getTariffPrice() {
        return tariffPrice;
    }

    /**
     * The price is held as text, so this class does no number parsing, rounding or range checking
     * on it.
     */
    public void setTariffPrice(String tariffPrice) {
        this.tariffPrice = tariffPrice;
    }

    public LocalDateTime getDateTime() {
        return dateTime;
    }

    public void setDateTime(LocalDateTime dateTime) {
        this.dateTime = dateTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GuestChargeRequest that = (GuestChargeRequest) o;
        // Equal only when all six fields match, dateTime included, so two otherwise identical
        // charges made at different times are not equal; a null field matches only null.
        return Objects.equals(roomNumber, that.roomNumber) &&
                Objects.equals(guestName, that.guestName) &&
                Objects.equals(domain, that.domain) &&
                Objects.equals(tariffCode, that.tariffCode) &&
                Objects.equals(tariffPrice, that.tariffPrice) &&
                Objects.equals(dateTime, that.dateTime);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal charges produce equal hashes.
        return Objects.hash(roomNumber, guestName, domain, tariffCode, tariffPrice, dateTime);
    }

    @Override
    public String toString() {
        // Unlike the other string fields, tariffPrice is printed without surrounding quotes.
        return "GuestChargeRequest{" +
                "roomNumber='" + roomNumber + '\'' +
                ", guestName='" + guestName + '\'' +
                ", domain='" + domain + '\'' +
                ", tariffCode='" + tariffCode + '\'' +
                ", tariffPrice=" + tariffPrice +
                ", dateTime=" + dateTime +
                '}';
    }
}
