/*
 * Holds one e-mail and converts it to the API's EmailItem. Address, subject, body and creation
 * time are fixed at construction. The four client attributes are set afterwards through chained
 * setters and stay null until then. toEmailItem copies all eight values into an EmailItem and its
 * ClientInfo.
 */
package org.cyberix.softwlc.notification.object.email;

import java.time.Instant;

import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.mail.EmailItem;
import org.cyberix.softwlc.notification.stats.Domain;

/**
 * One stored row of the emails table.
 */
public class Email {

    private final String address;
    private final String subject;
    private final String body;
    private final Instant timeCreated;
    /**
     * These four client attributes are optional. toEmailItem passes them into ClientInfo as they
     * stand.
     */
    private Domain domain;
    private Domain geoDomain;
    private String portal;
    private String ssid;

    /**
     * Stamps the current instant. The four-argument form keeps a time that was already known, such
     * as that of a row read back.
     */
    public Email(String address, String subject, String body) {
        this(address, subject, body, Instant.now());
    }

    public Email(String address, String subject, String body, Instant timeCreated) {
        this.address = address;
        this.subject = subject;
        this.body = body;
        this.timeCreated = timeCreated;
    }

    public String getAddress() {
        return address;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public Instant getTimeCreated() {
        return timeCreated;
    }

    public Domain getDomain() {
        return domain;
    }

    /**
     * Returns this so the setters can chain, e.g. new Email(a, s, b).setDomain(d).setPortal(p).
     */
    public Email setDomain(Domain domain) {
        this.domain = domain;
        return this;
    }

    public Domain getGeoDomain() {
        return geoDomain;
    }

    public Email setGeoDomain(Domain geoDomain) {
        this.geoDomain = geoDomain;
        return this;
    }

    public String getPortal() {
        return portal;
    }

    public Email setPortal(String portal) {
        this.portal = portal;
        return this;
    }

    public String getSsid() {
        return ssid;
    }

    public Email setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    /**
     * The API form of this e-mail; the creation time becomes the item's timeUpdated.
     */
    public EmailItem toEmailItem() {
        // A ClientInfo is built every time, even when none of the four client attributes has been
        // set.
        EmailItem item = new EmailItem(address)
                .setSubject(subject)
                .setBody(body)
                .setClientInfo(new ClientInfo()
                        .setDomain(domain)
                        .setGeoDomain(geoDomain)
                        .setPortal(portal)
                        .setSsid(ssid));
        // The creation time is reported to API callers as the item's last update.
        item.setTimeUpdated(timeCreated);
        return item;
    }
}
