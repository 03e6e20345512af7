/*
 * Holds one row of the emails table as an immutable value: the nine final fields are set once by
 * either constructor and read back through plain getters. The column constructor, the copy
 * constructor and toString list the fields in the same order, so a new column has to be added in
 * all three places to stay consistent.
 */
package org.cyberix.softwlc.notification.generated.tables.pojos;

import java.io.Serializable;
import java.time.LocalDateTime;

public class Emails implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every field is a boxed type or a String, so any of them may be null; nothing here checks for
	 * it.
	 */
	private final Integer       id;
	private final String        address;
	private final String        subject;
	private final LocalDateTime created;
	private final String        body;
	private final String        domain;
	private final String        geoDomain;
	private final String        portal;
	private final String        ssid;

	/**
	 * Copies field references one by one, so the new object shares the same String and
	 * LocalDateTime instances. A null argument throws NullPointerException on the first read.
	 */
	public Emails(Emails value) {
		this.id = value.id;
		this.address = value.address;
		this.subject = value.subject;
		this.created = value.created;
		this.body = value.body;
		this.domain = value.domain;
		this.geoDomain = value.geoDomain;
		this.portal = value.portal;
		this.ssid = value.ssid;
	}

	public Emails(
		Integer       id,
		String        address,
		String        subject,
		LocalDateTime created,
		String        body,
		String        domain,
		String        geoDomain,
		String        portal,
		String        ssid
	) {
		this.id = id;
		this.address = address;
		this.subject = subject;
		this.created = created;
		this.body = body;
		this.domain = domain;
		this.geoDomain = geoDomain;
		this.portal = portal;
		this.ssid = ssid;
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

	public String getDomain() {
		return this.domain;
	}

	public String getGeoDomain() {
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
		// Null fields print as the word null, so a row with only an id set reads Emails (7, null,
		// null, ...).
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
