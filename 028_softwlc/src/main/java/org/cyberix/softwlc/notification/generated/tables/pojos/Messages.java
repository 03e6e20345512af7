/*
 * Holds one SMS message row as an immutable value of seventeen final fields: target phone and
 * text, domain and geo-domain, send and status-update times, segment counts, delivery status,
 * gateway name, and error code with its description. The fields are set once, either through the
 * full constructor or by copying another Messages, then read through getters, and toString joins
 * them in declaration order. The class does not compare one field with another, so it keeps
 * whatever counts, times and status the caller supplies.
 */
package org.cyberix.softwlc.notification.generated.tables.pojos;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.cyberix.softwlc.notification.MessageStatus;
import org.cyberix.softwlc.notification.stats.Domain;

/**
 * Это класс описывающий сущность Messages для работы с базой данных
 */
public class Messages implements Serializable {

    /**
     * The serialization version is fixed at 1, and writing an instance also needs the
     * MessageStatus and Domain objects it holds to be serializable.
     */
    private static final long serialVersionUID = 1L;

    private final Integer       id;             // Идентификатор SMS
    private final Domain        domain;         // Идентификатор домена
    private final Domain        geoDomain;      // Идентификатор геодомена
    private final LocalDateTime timeSent;       // Время отправки SMS
    private final LocalDateTime timeUpdated;    // Время последнего изменения статуса
    private final String        phone;          // Номер телефона
    /**
     * partsDelivered, partsSent and code are boxed Integers and may be null. A caller that unboxes
     * one, for example int n = getPartsSent(), throws NullPointerException when the value is null.
     */
    private final Integer       partsDelivered; // Количество доставленных частей (сегментов)
    private final Integer       partsSent;      // Количество частей (сегментов), на которые было разбито сообщение
    private final MessageStatus status;         // Статус отправки SMS
    private final String        portal;         // Текущий портал авторизации
    private final String        ssid;           // SSID точки доступа
    /**
     * messageId is a String kept separate from the Integer id, so the two hold different values
     * and are read through different getters.
     */
    private final String        messageId;      // Идентификатор сообщения
    private final Integer       code;           // Код ошибки
    private final String        text;           // Текст сообщения
    private final String        type;           // Тип сообщения
    private final String        description;    // Описание ошибки
    private final String        gatewayName;    // Имя GSM-шлюза

    /**
     * Makes a field-by-field reference copy of all seventeen values, so the copy shares its Domain
     * and MessageStatus objects with the source. A null argument throws NullPointerException.
     */
    public Messages(Messages value) {
        this.id             = value.id;
        this.domain         = value.domain;
        this.geoDomain      = value.geoDomain;
        this.timeSent       = value.timeSent;
        this.timeUpdated    = value.timeUpdated;
        this.phone          = value.phone;
        this.partsDelivered = value.partsDelivered;
        this.partsSent      = value.partsSent;
        this.status         = value.status;
        this.portal         = value.portal;
        this.ssid           = value.ssid;
        this.messageId      = value.messageId;
        this.code           = value.code;
        this.text           = value.text;
        this.type           = value.type;
        this.description    = value.description;
        this.gatewayName    = value.gatewayName;
    }

    /**
     * Several parameters share a type: eight are String, four are Integer, two are Domain and two
     * are LocalDateTime. Swapping any two of the same type still compiles, so arguments must
     * follow exactly this order, which matches the field declarations and toString. No value is
     * checked, and nulls are stored as given.
     */
    public Messages(
        Integer        id,
        Domain         domain,
        Domain         geoDomain,
        LocalDateTime  timeSent,
        LocalDateTime  timeUpdated,
        String         phone,
        Integer        partsDelivered,
        Integer        partsSent,
        MessageStatus  status,
        String         portal,
        String         ssid,
        String         messageId,
        Integer        code,
        String         text,
        String         type,
        String         description,
        String         gatewayName
    ) {
        this.id             = id;
        this.domain         = domain;
        this.geoDomain      = geoDomain;
        this.timeSent       = timeSent;
        this.timeUpdated    = timeUpdated;
        this.phone          = phone;
        this.partsDelivered = partsDelivered;
        this.partsSent      = partsSent;
        this.status         = status;
        this.portal         = portal;
        this.ssid           = ssid;
        this.messageId      = messageId;
        this.code           = code;
        this.text           = text;
        this.type           = type;
        this.description    = description;
        this.gatewayName    = gatewayName;
    }

    public Integer getId() {
        return this.id;
    }

    public Domain getDomain() {
        return this.domain;
    }

    public Domain getGeoDomain() {
        return this.geoDomain;
    }

    public LocalDateTime getTimeSent() {
        return this.timeSent;
    }

    public LocalDateTime getTimeUpdated() {
        return this.timeUpdated;
    }

    public String getPhone() {
        return this.phone;
    }

    public Integer getPartsDelivered() {
        return this.partsDelivered;
    }

    public Integer getPartsSent() {
        return this.partsSent;
    }

    public MessageStatus getStatus() {
        return this.status;
    }

    public String getPortal() {
        return this.portal;
    }

    public String getSsid() {
        return this.ssid;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public Integer getCode() {
        return this.code;
    }

    public String getText() {
        return this.text;
    }

    public String getType() {
        return this.type;
    }

    public String getDescription() {
        return this.description;
    }

    public String getGatewayName() {
        return this.gatewayName;
    }

    @Override
    public String toString() {
        // With seventeen fields the result can be long, since text and description are appended in
        // full. Any null prints as null, for example Messages (12, null, ...).
        StringBuilder sb = new StringBuilder("Messages (");

        sb.append(id);
        sb.append(", ").append(domain);
        sb.append(", ").append(geoDomain);
        sb.append(", ").append(timeSent);
        sb.append(", ").append(timeUpdated);
        sb.append(", ").append(phone);
        sb.append(", ").append(partsDelivered);
        sb.append(", ").append(partsSent);
        sb.append(", ").append(status);
        sb.append(", ").append(portal);
        sb.append(", ").append(ssid);
        sb.append(", ").append(messageId);
        sb.append(", ").append(code);
        sb.append(", ").append(text);
        sb.append(", ").append(type);
        sb.append(", ").append(description);
        sb.append(", ").append(gatewayName);

        sb.append(")");
        return sb.toString();
    }
}
