/*
 * Holds the data of a guest change as an object that Jackson writes to and reads from JSON. Getter
 * detection is off, so Jackson works on the fields. JSON keys are the field names except
 * pmsRegNum, profileNum and nopost, and the index values set the key order on output. Unknown keys
 * in incoming JSON are skipped. Five values are set at construction, through the factory method or
 * from required JSON keys. Every other value is optional, is set by a setter or by Jackson, and is
 * left out of the output while null.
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

import org.cyberix.softwlc.ted.client.deserializer.BinaryValueDeserializer;
import org.cyberix.softwlc.ted.client.deserializer.BinaryValueSerializer;
import org.cyberix.softwlc.ted.client.deserializer.UniGatewayDateDeserializer;
import org.cyberix.softwlc.ted.client.deserializer.UniGatewayDateSerializer;
import org.cyberix.softwlc.ted.client.deserializer.YesNoDeserializer;
import org.cyberix.softwlc.ted.client.deserializer.YesNoSerializer;
import org.cyberix.softwlc.ted.client.utils.BinaryValue;
import org.cyberix.softwlc.ted.client.utils.YesNoValue;

/**
 * Request entity describing a change of guest data.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class GuestChangeRequest {
    /**
     * Hotel identifier
     */
    @JsonProperty(value = "hotelId", index = 1)
    private String hotelId;
    /**
     * Room number
     */
    @JsonProperty(index = 2)
    private String roomNumber;
    /**
     * Room share flag
     */
    @JsonDeserialize(using = YesNoDeserializer.class)
    @JsonSerialize(using = YesNoSerializer.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(index = 3)
    private YesNoValue roomShare;

    /**
     * Room the guest had before this change. It starts as null and, like the other optional
     * strings, is omitted from the JSON while null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(index = 4)
    private String oldRoom;

    /**
     * Share flag for the old room, read and written through the same yes/no serializer pair as
     * roomShare; equals compares it with ==, not Objects.equals.
     */
    @JsonDeserialize(using = YesNoDeserializer.class)
    @JsonSerialize(using = YesNoSerializer.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(index = 5)
    private YesNoValue oldRoomShare;
    /**
     * Guest last name
     */
    @JsonProperty(index = 6)
    private String guestName;
    /**
     * Guest first name
     */
    @JsonProperty(index = 7)
    private String guestFirstName;
    /**
     * Guest honorific
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(index = 8)
    private String guestTitle;
    /**
     * PMS registration number
     */
    @JsonProperty(value = "pmsRegNum", index = 9)
    private String pmsRegistrationNumber;
    /**
     * Arrival date
     */
    @JsonDeserialize(using = UniGatewayDateDeserializer.class)
    @JsonSerialize(using = UniGatewayDateSerializer.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(index = 10)
    private LocalDateTime arrivalDate;
    /**
     * Departure date
     */
    @JsonDeserialize(using = UniGatewayDateDeserializer.class)
    @JsonSerialize(using = UniGatewayDateSerializer.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(index = 11)
    private LocalDateTime departureDate;

    /**
     * A second arrival value, converted by the same date serializer pair as arrivalDate. Its JSON
     * key is arrivalDateTS, while toString labels it arrivalDateTimestamp.
     */
    @JsonDeserialize(using = UniGatewayDateDeserializer.class)
    @JsonSerialize(using = UniGatewayDateSerializer.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(index = 12)
    private LocalDateTime arrivalDateTS;

    /**
     * A second departure value alongside departureDate, with the same date conversion and the same
     * null omission; its JSON key is departureDateTS, its toString label departureDateTimestamp.
     */
    @JsonDeserialize(using = UniGatewayDateDeserializer.class)
    @JsonSerialize(using = UniGatewayDateSerializer.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(index = 13)
    private LocalDateTime departureDateTS;
    /**
     * Time of the change
     */
    @JsonDeserialize(using = UniGatewayDateDeserializer.class)
    @JsonSerialize(using = UniGatewayDateSerializer.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(index = 14)
    private LocalDateTime dateTime;
    /**
     * Guest language
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(index = 15)
    private String guestLanguage;
    /**
     * Guest VIP status
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(index = 16)
    private String guestVipStatus;
    /**
     * PMS profile number
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "profileNum", index = 17)
    private String profileNumber;
    /**
     * Guest no posting flag
     */
    @JsonDeserialize(using = BinaryValueDeserializer.class)
    @JsonSerialize(using = BinaryValueSerializer.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "nopost", index = 18)
    private BinaryValue noPost;

    /**
     * Private, so code outside the class must go through createGuestChangeRequest. The parameter
     * annotations name the five JSON keys that are marked required when Jackson builds the object
     * here; the key pmsRegNum fills pmsRegistrationNumber. The remaining thirteen fields start as
     * null.
     */
    private GuestChangeRequest(@JsonProperty(value = "hotelId", required = true) String hotelId,
                               @JsonProperty(value = "roomNumber", required = true) String roomNumber,
                               @JsonProperty(value = "guestName", required = true) String guestName,
                               @JsonProperty(value = "guestFirstName", required = true) String guestFirstName,
                               @JsonProperty(value = "pmsRegNum", required = true) String pmsRegistrationNumber) {
        // Values are stored exactly as given with no null or blank checks, so a direct caller can
        // create a request whose required values are null.
        this.hotelId = hotelId;
        this.roomNumber = roomNumber;
        this.guestName = guestName;
        this.guestFirstName = guestFirstName;
        this.pmsRegistrationNumber = pmsRegistrationNumber;
    }

    /**
     * Passes its five string arguments straight to the private constructor in the same order;
     * since all five are String, swapping two arguments still compiles but fills the wrong fields.
     */
    public static GuestChangeRequest createGuestChangeRequest(String hotelId,
                                                              String roomNumber,
                                                              String guestName,
                                                              String guestFirstName,
                                                              String pmsRegistrationNumber) {
      return new GuestChangeRequest(hotelId, roomNumber, guestName, guestFirstName, pmsRegistrationNumber);
    }

    public String getHotelId() {
        return hotelId;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public String getGuestName() {
        return guestName;
    }

    public String getGuestFirstName() {
        return guestFirstName;
    }

    /**
     * This value is written and read under the JSON key pmsRegNum, not under the getter's name,
     * because getters are not used for detection.
     */
    public String getPmsRegistrationNumber() {
        return pmsRegistrationNumber;
    }

    public void setHotelId(String hotelId) {
        this.hotelId = hotelId;
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    public void setGuestName(String guestName) {
        this.guestName = guestName;
    }

    public void setGuestFirstName(String guestFirstName) {
        this.guestFirstName = guestFirstName;
    }

    public void setPmsRegistrationNumber(String pmsRegistrationNumber) {
        this.pmsRegistrationNumber = pmsRegistrationNumber;
    }

    public String getGuestTitle() {
        return guestTitle;
    }

    public LocalDateTime getArrivalDate() {
        return arrivalDate;
    }

    public LocalDateTime getDepartureDate() {
        return departureDate;
    }

  public LocalDateTime getArrivalDateTS() {
    return arrivalDateTS;
  }

  public LocalDateTime getDepartureDateTS() {
    return departureDateTS;
  }

  public LocalDateTime getDateTime() {
        return dateTime;
    }

    public String getGuestLanguage() {
        return guestLanguage;
    }

    public String getGuestVipStatus() {
        return guestVipStatus;
    }

    public YesNoValue getRoomShare() {
        return roomShare;
    }

    /**
     * Written under the JSON key nopost through the binary value serializer pair, and only when
     * not null.
     */
    public BinaryValue getNoPost() {
        return noPost;
    }

    /**
     * Written and read under the JSON key profileNum, and only present in the output when not
     * null.
     */
    public String getProfileNumber() {
        return profileNumber;
    }

    public void setGuestTitle(String guestTitle) {
        this.guestTitle = guestTitle;
    }

    public void setArrivalDate(LocalDateTime arrivalDate) {
        this.arrivalDate = arrivalDate;
    }

    public void setDepartureDate(LocalDateTime departureDate) {
        this.departureDate = departureDate;
    }

  public void setArrivalDateTS(LocalDateTime arrivalDateTS) {
    this.arrivalDateTS = arrivalDateTS;
  }

  public void setDepartureDateTS(LocalDateTime departureDateTS) {
    this.departureDateTS = departureDateTS;
  }

  public void setDateTime(LocalDateTime dateTime) {
        this.dateTime = dateTime;
    }

    public void setGuestLanguage(String guestLanguage) {
        this.guestLanguage = guestLanguage;
    }

    public void setGuestVipStatus(String guestVipStatus) {
        this.guestVipStatus = guestVipStatus;
    }

    public void setProfileNumber(String profileNumber) {
        this.profileNumber = profileNumber;
    }

    public void setRoomShare(YesNoValue roomShare) {
        this.roomShare = roomShare;
    }

    public void setNoPost(BinaryValue noPost) {
        this.noPost = noPost;
    }

    public String getOldRoom() {
        return oldRoom;
    }

    public void setOldRoom(String oldRoom) {
        this.oldRoom = oldRoom;
    }

    public YesNoValue getOldRoomShare() {
        return oldRoomShare;
    }

    public void setOldRoomShare(YesNoValue oldRoomShare) {
        this.oldRoomShare = oldRoomShare;
    }

    /**
     * Equal only for the same class with all 18 fields matching. Strings and dates use
     * Objects.equals, so two nulls count as a match. roomShare, oldRoomShare and noPost use ==, so
     * they match only as the same instance or both null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof; the class is final, so only GuestChangeRequest
        // instances can ever compare equal.
        if (o == null || getClass() != o.getClass()) return false;
        GuestChangeRequest that = (GuestChangeRequest) o;
        return Objects.equals(hotelId, that.hotelId) &&
                Objects.equals(roomNumber, that.roomNumber) &&
                roomShare == that.roomShare &&
                Objects.equals(oldRoom, that.oldRoom) &&
                oldRoomShare == that.oldRoomShare &&
                Objects.equals(guestName, that.guestName) &&
                Objects.equals(guestFirstName, that.guestFirstName) &&
                Objects.equals(guestTitle, that.guestTitle) &&
                Objects.equals(pmsRegistrationNumber, that.pmsRegistrationNumber) &&
                Objects.equals(arrivalDate, that.arrivalDate) &&
                Objects.equals(departureDate, that.departureDate) &&
                Objects.equals(arrivalDateTS, that.arrivalDateTS) &&
                Objects.equals(departureDateTS, that.departureDateTS) &&
                Objects.equals(dateTime, that.dateTime) &&
                Objects.equals(guestLanguage, that.guestLanguage) &&
                Objects.equals(guestVipStatus, that.guestVipStatus) &&
                Objects.equals(profileNumber, that.profileNumber) &&
                noPost == that.noPost;
    }

    @Override
    public int hashCode() {
        // Hashes the same 18 fields that equals compares, so equal requests produce equal hashes;
        // a field added to equals must be added here as well to keep that rule.
        return Objects.hash(hotelId, roomNumber, roomShare, oldRoom, oldRoomShare, guestName, guestFirstName, guestTitle, pmsRegistrationNumber, arrivalDate, departureDate, arrivalDateTS, departureDateTS, dateTime, guestLanguage, guestVipStatus, profileNumber, noPost);
    }

    @Override
    public String toString() {
        // Prints every field, with strings quoted and null shown as null; the two TS fields appear
        // under labels that differ from their JSON keys.
        return "GuestChangeRequest{" +
                "hotelId='" + hotelId + '\'' +
                ", roomNumber='" + roomNumber + '\'' +
                ", roomShare=" + roomShare +
                ", oldRoom='" + oldRoom + '\'' +
                ", oldRoomShare=" + oldRoomShare +
                ", guestName='" + guestName + '\'' +
                ", guestFirstName='" + guestFirstName + '\'' +
                ", guestTitle='" + guestTitle + '\'' +
                ", pmsRegistrationNumber='" + pmsRegistrationNumber + '\'' +
                ", arrivalDate=" + arrivalDate +
                ", departureDate=" + departureDate +
                ", arrivalDateTimestamp=" + arrivalDateTS +
                ", departureDateTimestamp=" + departureDateTS +
                ", dateTime=" + dateTime +
                ", guestLanguage='" + guestLanguage + '\'' +
                ", guestVipStatus='" + guestVipStatus + '\'' +
                ", profileNumber='" + profileNumber + '\'' +
                ", noPost=" + noPost +
                '}';
    }
}
