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
 * Запрос на регистрацию гостя в отеле (CheckIn).
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CheckInRequest {

    /**
     * Код отеля в сети gateway.
     */
    @JsonProperty(value = "hotelId", index = 1)
    private String hotelId;

    /**
     * Номер комнаты.
     */
    @JsonProperty(index = 2)
    private String roomNumber;

    /**
     * Фамилия гостя.
     */
    @JsonProperty(index = 3)
    private String guestName;

    /**
     * Имя гостя.
     */
    @JsonProperty(index = 4)
    private String guestFirstName;

    /**
     * Титул гостя.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(index = 5)
    private String guestTitle;

    /**
     * Номер регистрации гостя в PMS.
     */
    @JsonProperty(value = "pmsRegNum", index = 6)
    private String pmsRegistrationNumber;

    /**
     * Время прибытия гостя в отель.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonDeserialize(using = UniGatewayDateDeserializer.class)
    @JsonSerialize(using = UniGatewayDateSerializer.class)
    @JsonProperty(index = 7)
    private LocalDateTime arrivalDate;

    /**
     * Время отъезжа гостя из отеля.
     */
    @JsonDeserialize(using = UniGatewayDateDeserializer.class)
    @JsonSerialize(using = UniGatewayDateSerializer.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(index = 8)
    private LocalDateTime departureDate;

    /**
     * Время/дата начала срока действия ТЭД.
     */
    @JsonDeserialize(using = UniGatewayDateDeserializer.class)
    @JsonSerialize(using = UniGatewayDateSerializer.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(index = 9)
    private LocalDateTime arrivalDateTS;

    /**
     * Время/дата окончания срока действия ТЭД.
     */
    @JsonDeserialize(using = UniGatewayDateDeserializer.class)
    @JsonSerialize(using = UniGatewayDateSerializer.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(index = 10)
    private LocalDateTime departureDateTS;

    /**
     * Время/дата текущей транзакции.
     * Не передаётся, если не задано.
     */
    @JsonDeserialize(using = UniGatewayDateDeserializer.class)
    @JsonSerialize(using = UniGatewayDateSerializer.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(index = 11)
    private LocalDateTime dateTime;

    /**
     * Язык гостя.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(index = 12)
    private String guestLanguage;

    /**
     * Код ранга гостя.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(index = 13)
    private String guestVipStatus;

    /**
     * Флаг совместного проживания.
     */
    @JsonDeserialize(using = YesNoDeserializer.class)
    @JsonSerialize(using = YesNoSerializer.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(index = 14)
    private YesNoValue roomShare;

    /**
     * Блокировать вывод аккаунта в общую сетку после закрытия номера.
     */
    @JsonDeserialize(using = YesNoDeserializer.class)
    @JsonSerialize(using = YesNoSerializer.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(index = 15)
    private YesNoValue swapFlag;

    /**
     * Флаг, запрещающий гостю заказывать услуги и оплачивать счета из ТВ.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonDeserialize(using = BinaryValueDeserializer.class)
    @JsonSerialize(using = BinaryValueSerializer.class)
    @JsonProperty(value = "nopost", index = 16)
    private BinaryValue noPost;

    /**
     * Номер профайла гостя.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "profileNum", index = 17)
    private String profileNumber;

    @SuppressWarnings("unused")
    public CheckInRequest(@JsonProperty(value = "hotelId", required = true) String hotelId,
                          @JsonProperty(value = "roomNumber", required = true) String roomNumber,
                          @JsonProperty(value = "guestName", required = true) String guestName,
                          @JsonProperty(value = "guestFirstName", required = true) String guestFirstName,
                          @JsonProperty(value = "pmsRegNum", required = true) String pmsRegistrationNumber) {
        // The five mandatory fields have no NON_NULL rule. If they are null, they are still
        // written out as JSON null.
        this.hotelId = hotelId;
        this.roomNumber = roomNumber;
        this.guestName = guestName;
        this.guestFirstName = guestFirstName;
        this.pmsRegistrationNumber = pmsRegistrationNumber;
    }

    /**
     * Создает запрос на регистрацию гостя в отеле.
     *
     * @param hotelId                код отеля в сети шлюза (UniGateway).
     * @param roomNumber             номер комнаты.
     * @param guestName              фамилия гостя.
     * @param guestFirstName         имя гостя.
     * @param pmsRegistrationNumber  номер регистрации гостя в PMS.
     * @return запрос на регистрацию гостя в отеле.
     */
    @SuppressWarnings("unused")
    public static CheckInRequest createCheckInRequest(String hotelId, String roomNumber, String guestName,
                                                      String guestFirstName, String pmsRegistrationNumber) {
        // Same as calling the constructor directly; no validation is done on the arguments.
        return new CheckInRequest(hotelId, roomNumber, guestName, guestFirstName, pmsRegistrationNumber);
    }

    /**
     * Получает код отеля в сети шлюза (UniGateway).
     *
     * @return код отеля в сети шлюза (UniGateway).
     */
    public String getHotelId() {
        // Getters are not used for serialization (getterVisibility = NONE). JSON comes only from
        // the fields, so renaming a getter does not change the wire format.
        return hotelId;
    }

    /**
     * Получает номер комнаты.
     *
     * @return номер комнаты.
     */
    public String getRoomNumber() {
        return roomNumber;
    }

    /**
     * Получает фамилию гостя.
     *
     * @return фамилия гостя.
     */
    public String getGuestName() {
        return guestName;
    }

    /**
     * Получает имя гостя.
     *
     * @return имя гостя.
     */
    public String getGuestFirstName() {
        return guestFirstName;
    }

    /**
     * Получает номер регистрации гостя в pms.
     *
     * @return номер регистрации гостя в pms.
     */
    public String getPmsRegistrationNumber() {
        return pmsRegistrationNumber;
    }

    /**
     * Задаёт код отеля в сети шлюза (UniGateway).
     *
     * @param hotelId код отеля в сети шлюза (UniGateway).
     */
    @SuppressWarnings("unused")
    public void setHotelId(String hotelId) {
        // Setters may replace mandatory values with null after construction, and such a request is
        // still sent.
        this.hotelId = hotelId;
    }

    /**
     * Задаёт номер комнаты.
     *
     * @param roomNumber номер комнаты.
     */
    @SuppressWarnings("unused")
    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    /**
     * Задаёт фамилию гостя.
     *
     * @param guestName фамилию гостя.
     */
    @SuppressWarnings("unused")
    public void setGuestName(String guestName) {
        this.guestName = guestName;
    }

    /**
     * Задаёт имя гостя.
     *
     * @param guestFirstName имя гостя.
     */
    @SuppressWarnings("unused")
    public void setGuestFirstName(String guestFirstName) {
        this.guestFirstName = guestFirstName;
    }

    /**
     * Задаёт номер регистрации гостя в pms.
     *
     * @param pmsRegistrationNumber номер регистрации гостя в pms.
     */
    @SuppressWarnings("unused")
    public void setPmsRegistrationNumber(String pmsRegistrationNumber) {
        this.pmsRegistrationNumber = pmsRegistrationNumber;
    }

    /**
     * Получает титул гостя.
     *
     * @return титул гостя.
     */
    @SuppressWarnings("unused")
    public String getGuestTitle() {
        return guestTitle;
    }

    /**
     * Получает время прибытия гостя в отель.
     *
     * @return время прибытия гостя в отель.
     */
    @SuppressWarnings("unused")
    public LocalDateTime getArrivalDate() {
        return arrivalDate;
    }

    /**
     * Получает время отъезжа гостя из отеля.
     *
     * @return время отъезжа гостя из отеля.
     */
    @SuppressWarnings("unused")
    public LocalDateTime getDepartureDate() {
        return departureDate;
    }

    /**
     * Получает время/дату начала срока действия ТЭД.
     *
     * @return время/дату начала срока действия ТЭД.
     */
    @SuppressWarnings("unused")
    public LocalDateTime getArrivalDateTS() {
        return arrivalDateTS;
    }

    /**
     * Получает время/дату окончания срока действия ТЭД.
     *
     * @return время/дату окончания срока действия ТЭД.
     */
    @SuppressWarnings("unused")
    public LocalDateTime getDepartureDateTS() {
        return departureDateTS;
    }

    /**
     * Получает время/дату текущей транзакции.
     *
     * @return время/дату текущей транзакции.
     */
    @SuppressWarnings("unused")
    public LocalDateTime getDateTime() {
        return dateTime;
    }

    /**
     * Получает язык гостя.
     *
     * @return язык гостя.
     */
    @SuppressWarnings("unused")
    public String getGuestLanguage() {
        return guestLanguage;
    }

    /**
     * Получает код ранга гостя.
     *
     * @return код ранга гостя.
     */
    @SuppressWarnings("unused")
    public String getGuestVipStatus() {
        return guestVipStatus;
    }

    /**
     * Получает информацию о совместном/раздельном проживании.
     *
     * @return
     * {@link org.cyberix.softwlc.ted.client.utils.YesNoValue#YES} - RoomShare;
     * {@link org.cyberix.softwlc.ted.client.utils.YesNoValue#NO} - NonRoomShare.
     */
    @SuppressWarnings("unused")
    public YesNoValue getRoomShare() {
        return roomShare;
    }

    /**
     * Получает параметр блокировки вывода аккаунта в общую сетку после закрытия комнаты.
     *
     * @return {@link org.cyberix.softwlc.ted.client.utils.YesNoValue#YES} - блокировать вывод;
     * {@link org.cyberix.softwlc.ted.client.utils.YesNoValue#NO} - выводить аккаунт в общую сетку.
     */
    public YesNoValue getSwapFlag() {
        return swapFlag;
    }

    /**
     * Получает значение Флаг, запрещающий гостю заказывать услуги и оплачивать счета из ТВ.
     *
     * @return Флаг, запрещающий гостю заказывать услуги и оплачивать счета из ТВ.
     */
    @SuppressWarnings("unused")
    public BinaryValue getNoPost() {
        // Serialized as the number produced by BinaryValueSerializer under the wire name "nopost",
        // not "noPost".
        return noPost;
    }

    /**
     * Получает номер профайла гостя.
     *
     * @return номер профайла гостя.
     */
    @SuppressWarnings("unused")
    public String getProfileNumber() {
        return profileNumber;
    }

    /**
     * Задаёт титул гостя.
     *
     * @param guestTitle титул гостя.
     */
    @SuppressWarnings("unused")
    public void setGuestTitle(String guestTitle) {
        this.guestTitle = guestTitle;
    }

    /**
     * Задаёт время прибытия гостя в отель.
     *
     * @param arrivalDate время прибытия гостя в отель.
     */
    @SuppressWarnings("unused")
    public void setArrivalDate(LocalDateTime arrivalDate) {
        // Arrival, departure and TS dates all go through the UniGateway date (de)serializers. Null
        // leaves the property out of the JSON.
        this.arrivalDate = arrivalDate;
    }

    /**
     * Задаёт время отъезжа гостя из отеля.
     *
     * @param departureDate время отъезжа гостя из отеля.
     */
    @SuppressWarnings("unused")
    public void setDepartureDate(LocalDateTime departureDate) {
        this.departureDate = departureDate;
    }

    /**
     * Задаёт время/дату начала срока действия ТЭД.
     *
     * @param arrivalDateTS время/дату начала срока действия ТЭД.
     */
    @SuppressWarnings("unused")
    public void setArrivalDateTS(LocalDateTime arrivalDateTS) {
        this.arrivalDateTS = arrivalDateTS;
    }

    /**
     * Задаёт время/дату окончания срока действия ТЭД.
     *
     * @param departureDateTS время/дату окончания срока действия ТЭД.
     */
    @SuppressWarnings("unused")
    public void setDepartureDateTS(LocalDateTime departureDateTS) {
        this.departureDateTS = departureDateTS;
    }

    /**
     * Задаёт время/дату текущей транзакции.
     *
     * @param dateTime время/дату текущей транзакции.
     */
    @SuppressWarnings("unused")
    public void setDateTime(LocalDateTime dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Задаёт язык гостя.
     *
     * @param guestLanguage язык гостя.
     */
    @SuppressWarnings("unused")
    public void setGuestLanguage(String guestLanguage) {
        this.guestLanguage = guestLanguage;
    }

    /**
     * Задаёт код ранга гостя.
     *
     * @param guestVipStatus код ранга гостя.
     */
    @SuppressWarnings("unused")
    public void setGuestVipStatus(String guestVipStatus) {
        this.guestVipStatus = guestVipStatus;
    }

    /**
     * Задаёт номер профайла гостя.
     *
     * @param profileNumber номер профайла гостя.
     */
    @SuppressWarnings("unused")
    public void setProfileNumber(String profileNumber) {
        this.profileNumber = profileNumber;
    }

    /**
     * Задаёт информацию о совместном/раздельном проживании.
     *
     * @param roomShare {@link org.cyberix.softwlc.ted.client.utils.YesNoValue#YES} - RoomShare;
     *                  {@link org.cyberix.softwlc.ted.client.utils.YesNoValue#NO} - NonRoomShare.
     */
    @SuppressWarnings("unused")
    public void setRoomShare(YesNoValue roomShare) {
        // YES/NO values are written by YesNoSerializer. Null omits roomShare from the request.
        this.roomShare = roomShare;
    }

    /**
     * Задаёт параметр блокировки вывода аккаунта в общую сетку после закрытия комнаты.
     *
     * @param swapFlag {@link org.cyberix.softwlc.ted.client.utils.YesNoValue#YES} - блокировать вывод;
     *                 {@link org.cyberix.softwlc.ted.client.utils.YesNoValue#NO} - выводить аккаунт в общую сетку.
     */
    @SuppressWarnings("unused")
    public void setSwapFlag(YesNoValue swapFlag) {
        this.swapFlag = swapFlag;
    }

    /**
     * Задаёт значение Флаг, запрещающий гостю заказывать услуги и оплачивать счета из ТВ.
     *
     * @param noPost значение Флаг, запрещающий гостю заказывать услуги и оплачивать счета из ТВ.
     */
    @SuppressWarnings("unused")
    public void setNoPost(BinaryValue noPost) {
        this.noPost = noPost;
    }

    /**
     * Every field is compared, including the optional ones. Two requests for the same guest differ
     * if only, say, dateTime differs.
     */
    @Override
    public boolean equals(Object o) {
        // Same instance is equal without checking any fields.
        if (this == o) return true;
        // getClass() comparison is exact. The class is final, so there are no subclasses to
        // account for.
        if (o == null || getClass() != o.getClass()) return false;

        CheckInRequest that = (CheckInRequest) o;

        // Enum fields are compared with ==, which is exact because enum constants are singletons.
        // Null equals only null.
        return Objects.equals(hotelId, that.hotelId) &&
                Objects.equals(roomNumber, that.roomNumber) &&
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
                roomShare == that.roomShare &&
                swapFlag == that.swapFlag &&
                noPost == that.noPost &&
                Objects.equals(profileNumber, that.profileNumber);
    }

    @Override
    public int hashCode() {
        // Hashes the same seventeen fields that equals compares, which keeps hashCode consistent
        // with equals.
        return Objects.hash(hotelId, roomNumber, guestName, guestFirstName, guestTitle, pmsRegistrationNumber,
                arrivalDate, departureDate, arrivalDateTS, departureDateTS, dateTime, guestLanguage, guestVipStatus,
                roomShare, swapFlag, noPost, profileNumber);
    }

    @Override
    public String toString() {
        // Includes guest names and registration numbers, so any log that prints this object
        // carries them too.
        return "CheckInRequest{" +
                "hotelId='" + hotelId + '\'' +
                ", roomNumber='" + roomNumber + '\'' +
                ", guestName='" + guestName + '\'' +
                ", guestFirstName='" + guestFirstName + '\'' +
                ", guestTitle='" + guestTitle + '\'' +
                ", pmsRegistrationNumber='" + pmsRegistrationNumber + '\'' +
                ", arrivalDate=" + arrivalDate +
                ", departureDate=" + departureDate +
                ", arrivalDateTS=" + arrivalDateTS +
                ", departureDateTS=" + departureDateTS +
                ", dateTime=" + dateTime +
                ", guestLanguage='" + guestLanguage + '\'' +
                ", guestVipStatus='" + guestVipStatus + '\'' +
                ", roomShare=" + roomShare +
                ", swapFlag=" + swapFlag +
                ", noPost=" + noPost +
                ", profileNumber='" + profileNumber + '\'' +
                '}';
    }
}
