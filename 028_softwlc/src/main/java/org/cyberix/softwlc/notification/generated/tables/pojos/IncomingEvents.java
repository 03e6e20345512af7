/*
 * Holds one incoming event row as an immutable value: all nine fields are final, assigned once in
 * a constructor and exposed only through getters. An instance comes either from separate values or
 * as a copy of another IncomingEvents, and toString lists all fields in declaration order. equals
 * and hashCode are inherited from Object, so two instances holding the same values are not equal.
 */
package org.cyberix.softwlc.notification.generated.tables.pojos;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.cyberix.softwlc.notification.stats.Domain;

/**
 * Это класс описывающий сущность IncomingEvents для работы с базой данных
 */
public class IncomingEvents implements Serializable {

    /**
     * The serialization version stays at 1, and a non-serializable object in either Domain field
     * makes writing the instance fail.
     */
    private static final long serialVersionUID = 1L;

    private final Integer       id;          // Идентификатор события
    private final String        phone;       // Номер телефона
    private final String        eventType;   // Тип события
    private final LocalDateTime timeUpdated; // Дата-время получения или обновления события
    private final String        portal;      // Имя портала, на который зашёл абонент
    private final String        ssid;        // SSID точки доступа, через которую зашёл абонент
    private final Domain        domain;      // Идентификатор домена
    private final Domain        geoDomain;   // Идентификатор геодомена
    private final String        message;     // Дополнительный контекст

    /**
     * Only references are copied, so the source and the copy share their Domain objects. A null
     * argument fails with NullPointerException.
     */
    public IncomingEvents(IncomingEvents value) {
        this.id          = value.id;
        this.phone       = value.phone;
        this.eventType   = value.eventType;
        this.timeUpdated = value.timeUpdated;
        this.portal      = value.portal;
        this.ssid        = value.ssid;
        this.domain      = value.domain;
        this.geoDomain   = value.geoDomain;
        this.message     = value.message;
    }

    /**
     * Every field accepts null without any check. Five of the nine parameters are Strings, so
     * putting phone, eventType, portal, ssid or message in the wrong slot still compiles and
     * stores the value under the wrong field.
     */
    public IncomingEvents(
        Integer        id,
        String         phone,
        String         eventType,
        LocalDateTime  timeUpdated,
        String         portal,
        String         ssid,
        Domain         domain,
        Domain         geoDomain,
        String         message
    ) {
        this.id          = id;
        this.phone       = phone;
        this.eventType   = eventType;
        this.timeUpdated = timeUpdated;
        this.portal      = portal;
        this.ssid        = ssid;
        this.domain      = domain;
        this.geoDomain   = geoDomain;
        this.message     = message;
    }

    public Integer getId() {
        return this.id;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getEventType() {
        return this.eventType;
    }

    public LocalDateTime getTimeUpdated() {
        return this.timeUpdated;
    }

    public String getPortal() {
        return this.portal;
    }

    public String getSsid() {
        return this.ssid;
    }

    public Domain getDomain() {
        return this.domain;
    }

    public Domain getGeoDomain() {
        return this.geoDomain;
    }

    public String getMessage() {
        return this.message;
    }

    @Override
    public String toString() {
        // A null field appears as the text null, for example IncomingEvents (3, null, ...),
        // because append(Object) substitutes that text for it.
        StringBuilder sb = new StringBuilder("IncomingEvents (");

        sb.append(id);
        sb.append(", ").append(phone);
        sb.append(", ").append(eventType);
        sb.append(", ").append(timeUpdated);
        sb.append(", ").append(portal);
        sb.append(", ").append(ssid);
        sb.append(", ").append(domain);
        sb.append(", ").append(geoDomain);
        sb.append(", ").append(message);

        sb.append(")");
        return sb.toString();
    }
}
