/*
 * Holds one email notification row as an immutable value: every field is final, set once in a
 * constructor, and afterwards only read through getters. An instance comes either from nine
 * separate values or as a copy of another Emails, and toString renders all nine in declaration
 * order for logging.
 */
package org.cyberix.softwlc.notification.generated.tables.pojos;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.cyberix.softwlc.notification.stats.Domain;

/**
 * Это класс описывающий сущность Emails для работы с базой данных
 */
public class Emails implements Serializable {

    /**
     * The serialization version is fixed at 1, and writing an instance also needs any Domain value
     * held here to be serializable, or serialization fails.
     */
    private static final long serialVersionUID = 1L;

    private final Integer       id;        // Идентификатор email-уведомления
    private final String        address;   // Адрес получателя т.е. e-mail
    private final String        subject;   // Тема письма
    private final LocalDateTime created;   // Время создания уведомления
    private final String        body;      // Тело сообщения
    private final Domain        domain;    // Идентификатор домена
    private final Domain        geoDomain; // Идентификатор геодомена
    private final String        portal;    // Имя портала, к которому в настоящий момент подключён пользователь
    private final String        ssid;      // SSID точки доступа, на которую в настоящий момент подключён пользователь

    /**
     * The copy takes over the nine references field by field, so the copy shares the same Domain
     * and LocalDateTime objects as the source. Passing null throws NullPointerException at the
     * first field read.
     */
    public Emails(Emails value) {
        this.id        = value.id;
        this.address   = value.address;
        this.subject   = value.subject;
        this.created   = value.created;
        this.body      = value.body;
        this.domain    = value.domain;
        this.geoDomain = value.geoDomain;
        this.portal    = value.portal;
        this.ssid      = value.ssid;
    }

    /**
     * No argument is checked, so any field may be null. The parameter order matches the field
     * order, and because five parameters are Strings, swapping two of them still compiles.
     */
    public Emails(
        Integer        id,
        String         address,
        String         subject,
        LocalDateTime  created,
        String         body,
        Domain         domain,
        Domain         geoDomain,
        String         portal,
        String         ssid
    ) {
        this.id        = id;
        this.address   = address;
        this.subject   = subject;
        this.created   = created;
        this.body      = body;
        this.domain    = domain;
        this.geoDomain = geoDomain;
        this.portal    = portal;
        this.ssid      = ssid;
    }

    public Integer getId() {
        return this.id;
    }

    public String getAddress() {
        return this.address;
    }

    public String getSubject() {
        return this.subject;
    }

    public LocalDateTime getCreated() {
        return this.created;
    }

    public String getBody() {
        return this.body;
    }

    public Domain getDomain() {
        return this.domain;
    }

    public Domain getGeoDomain() {
        return this.geoDomain;
    }

    public String getPortal() {
        return this.portal;
    }

    public String getSsid() {
        return this.ssid;
    }

    @Override
    public String toString() {
        // Each value goes through StringBuilder.append(Object), so a null field prints as the text
        // null, for example Emails (5, null, ...).
        StringBuilder sb = new StringBuilder("Emails (");

        sb.append(id);
        sb.append(", ").append(address);
        sb.append(", ").append(subject);
        sb.append(", ").append(created);
        sb.append(", ").append(body);
        sb.append(", ").append(domain);
        sb.append(", ").append(geoDomain);
        sb.append(", ").append(portal);
        sb.append(", ").append(ssid);

        sb.append(")");
        return sb.toString();
    }
}
