/*
 * Carries one row of incoming events as an immutable value object. Phone, event type, update time,
 * portal, ssid, domain, geo-domain and message are fixed at construction and exposed only through
 * getters. The column constructor, the copy constructor and toString use the same field order,
 * which keeps the printed form in column order.
 */
package org.cyberix.softwlc.notification.generated.tables.pojos;

import java.io.Serializable;
import java.time.LocalDateTime;

public class IncomingEvents implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These are nullable boxed and reference types with no checks, so callers must expect null
	 * from any getter.
	 */
	private final Integer       id;
	private final String        phone;
	private final String        eventType;
	private final LocalDateTime timeUpdated;
	private final String        portal;
	private final String        ssid;
	private final String        domain;
	private final String        geoDomain;
	private final String        message;

	/**
	 * Shallow copy: the new instance holds the same references, which does no harm because String
	 * and LocalDateTime are immutable. A null argument fails with NullPointerException.
	 */
	public IncomingEvents(IncomingEvents value) {
		this.id = value.id;
		this.phone = value.phone;
		this.eventType = value.eventType;
		this.timeUpdated = value.timeUpdated;
		this.portal = value.portal;
		this.ssid = value.ssid;
		this.domain = value.domain;
		this.geoDomain = value.geoDomain;
		this.message = value.message;
	}

	public IncomingEvents(
		Integer       id,
		String        phone,
		String        eventType,
		LocalDateTime timeUpdated,
		String        portal,
		String        ssid,
		String        domain,
		String        geoDomain,
		String        message
	) {
		this.id = id;
		this.phone = phone;
		this.eventType = eventType;
		this.timeUpdated = timeUpdated;
		this.portal = portal;
		this.ssid = ssid;
		this.domain = domain;
		this.geoDomain = geoDomain;
		this.message = message;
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

	public String getDomain() {
		return this.domain;
	}

	public String getGeoDomain() {
		return this.geoDomain;
	}

	public String getMessage() {
		return this.message;
	}

	@Override
	public String toString() {
		// Joins the values with ", " in constructor order, so unset fields appear as null in their
		// slot.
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
