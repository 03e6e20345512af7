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
import org.cyberix.softwlc.ted.client.deserializer.YesNoDeserializer;
import org.cyberix.softwlc.ted.client.deserializer.YesNoSerializer;
import org.cyberix.softwlc.ted.client.utils.YesNoValue;

/**
 * Запрос на выезд гостя из отеля (CheckOut).
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CheckOutRequest {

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
     * Регистрационный номер гостя в системе управления отелем (PMS).
     */
    @JsonProperty(value = "pmsRegNum", index = 3)
    private String pmsRegistrationNumber;

    /**
     * Информация о совместном/раздельном проживании.
     * <br>
     * {@link org.cyberix.softwlc.ted.client.utils.YesNoValue#YES} - RoomShare;
     * {@link org.cyberix.softwlc.ted.client.utils.YesNoValue#NO} - NonRoomShare.
     */
    @JsonDeserialize(using = YesNoDeserializer.class)
    @JsonSerialize(using = YesNoSerializer.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(index = 4)
    private YesNoValue roomShare;

    /**
     * Параметр блокировки вывода аккаунта в общую сетку после закрытия комнаты.
     *
     * {@link org.cyberix.softwlc.ted.client.utils.YesNoValue#YES} - блокировать вывод;
     * {@link org.cyberix.softwlc.ted.client.utils.YesNoValue#NO} - выводить аккаунт в общую сетку.
     */
    @JsonDeserialize(using = YesNoDeserializer.class)
    @JsonSerialize(using = YesNoSerializer.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(index = 5)
    private YesNoValue swapFlag;

    /**
     * Время/дата текущей транзакции.
     * Не передаётся, если не задано.
     */
    @JsonDeserialize(using = UniGatewayDateDeserializer.class)
    @JsonSerialize(using = UniGatewayDateSerializer.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(index = 6)
    private LocalDateTime dateTime;

    /**
     * Private: code builds instances only through createCheckOutRequest. Jackson can still reach
     * it as the annotated creator, and rejects input missing hotelId, roomNumber or pmsRegNum.
     */
    private CheckOutRequest(@JsonProperty(value = "hotelId", required = true) String hotelId,
                          @JsonProperty(value = "roomNumber", required = true) String roomNumber,
                          @JsonProperty(value = "pmsRegNum", required = true) String pmsRegistrationNumber) {
        // Only the three mandatory fields are set. roomShare, swapFlag and dateTime stay null, and
        // while null they are left out of the JSON.
        this.hotelId = hotelId;
        this.roomNumber = roomNumber;
        this.pmsRegistrationNumber = pmsRegistrationNumber;
    }

    /**
     * Создаёт запрос на выезд гостя из отеля (CheckOut).
     *
     * @param hotelId                код отеля в сети шлюза (UniGateway).
     * @param roomNumber             номер комнаты.
     * @param pmsRegistrationNumber  регистрационный номер гостя в системе управления отелем (PMS).
     * @return запрос на выезд гостя из отеля (CheckOut).
     */
    public static CheckOutRequest createCheckOutRequest(String hotelId, String roomNumber, String pmsRegistrationNumber) {
        // Arguments are passed through unchecked, so nulls are accepted and serialized as JSON
        // null.
        return new CheckOutRequest(hotelId, roomNumber, pmsRegistrationNumber);
    }

    /**
     * Получает код отеля в сети шлюза (UniGateway).
     *
     * @return код отеля в сети шлюза (UniGateway).
     */
    public String getHotelId() {
        // Getters are ignored for serialization (getterVisibility = NONE). The wire format is
        // defined by the annotated fields.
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
     * Получает регистрационный номер гостя в системе управления отелем (PMS).
     *
     * @return регистрационный номер гостя в системе управления отелем (PMS).
     */
    @SuppressWarnings("unused")
    public String getPmsRegistrationNumber() {
        return pmsRegistrationNumber;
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
    @SuppressWarnings("unused")
    public YesNoValue getSwapFlag() {
        return swapFlag;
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
     * Задаёт код отеля в сети шлюза (UniGateway).
     *
     * @param hotelId код отеля в сети шлюза (UniGateway).
     */
    @SuppressWarnings("unused")
    public void setHotelId(String hotelId) {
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
     * Задаёт регистрационный номер гостя в системе управления отелем (PMS).
     *
     * @param pmsRegistrationNumber регистрационный номер гостя в системе управления отелем (PMS).
     */
    @SuppressWarnings("unused")
    public void setPmsRegistrationNumber(String pmsRegistrationNumber) {
        this.pmsRegistrationNumber = pmsRegistrationNumber;
    }

    /**
     * Задаёт информацию о совместном/раздельном проживании.
     *
     * @param roomShare {@link org.cyberix.softwlc.ted.client.utils.YesNoValue#YES} - RoomShare;
     *                  {@link org.cyberix.softwlc.ted.client.utils.YesNoValue#NO} - NonRoomShare.
     */
    @SuppressWarnings("unused")
    public void setRoomShare(YesNoValue roomShare) {
        // Null removes roomShare from the serialized request because of NON_NULL.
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
     * Задаёт время/дату текущей транзакции.
     *
     * @param dateTime время/дату текущей транзакции.
     */
    @SuppressWarnings("unused")
    public void setDateTime(LocalDateTime dateTime) {
        // Null removes dateTime from the request. Any non-null value is formatted by
        // UniGatewayDateSerializer.
        this.dateTime = dateTime;
    }

    /**
     * All six fields take part in the comparison, including the optional flags and dateTime.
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
        // Hashes exactly the fields compared in equals, so the equals/hashCode contract holds.
        return Objects.hash(hotelId, roomNumber, pmsRegistrationNumber, roomShare, swapFlag, dateTime);
    }

    @Override
    public String toString() {
        // Mirrors the field set used in equals, so two equal requests print the same text.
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
