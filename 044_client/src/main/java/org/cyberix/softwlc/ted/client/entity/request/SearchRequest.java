/*
 * Holds a guest search as an object that Jackson maps to and from JSON: room number, guest last
 * name and domain, all set at construction, plus an optional search time. Jackson uses the fields
 * directly and skips unknown keys. The time is converted by the shared date serializer pair and
 * dropped from the output while null.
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
 * Request entity for a guest search.
 * Similar to the {@link GuestChargeRequest}
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class SearchRequest {
    /**
     * Room number which is used for
     * search operation initiation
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
     * Searching time
     */
    @JsonDeserialize(using = UniGatewayDateDeserializer.class)
    @JsonSerialize(using = UniGatewayDateSerializer.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private LocalDateTime dateTime;

    /**
     * The three strings are required JSON keys when Jackson builds the object here; values are
     * stored without checks, and dateTime starts as null until set.
     */
    public SearchRequest(@JsonProperty(value = "roomNumber", required = true) String roomNumber,
                         @JsonProperty(value = "guestName", required = true) String guestName,
                         @JsonProperty(value = "domain", required = true) String domain) {
        this.roomNumber = roomNumber;
        this.guestName = guestName;
        this.domain = domain;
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
        SearchRequest that = (SearchRequest) o;
        // Compares only room number, guest name and domain, leaving dateTime out, so two searches
        // for the same guest made at different times are equal, unlike charge requests.
        return Objects.equals(roomNumber, that.roomNumber) &&
                Objects.equals(guestName, that.guestName) &&
                Objects.equals(domain, that.domain);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals and leaves out dateTime, so searches that are
        // equal also hash alike.
        return Objects.hash(roomNumber, guestName, domain);
    }

    @Override
    public String toString() {
        // Prints dateTime even though equals ignores it, so two equal requests can print
        // differently.
        return "SearchRequest{" +
                "roomNumber='" + roomNumber + '\'' +
                ", guestName='" + guestName + '\'' +
                ", domain='" + domain + '\'' +
                ", dateTime=" + dateTime +
                '}';
    }
}
