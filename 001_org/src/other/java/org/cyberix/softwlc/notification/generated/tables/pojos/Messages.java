/*
 * Represents one message row as an immutable snapshot of seventeen values. These cover routing
 * details (domain, geo-domain, portal, ssid, phone, gateway name), delivery progress (times sent
 * and updated, parts sent and delivered, status, code, type, description), the text and the
 * message id. Both constructors assign each final field exactly once. toString prints the fields
 * in the same order the column constructor takes them.
 */
package org.cyberix.softwlc.notification.generated.tables.pojos;

import java.io.Serializable;
import java.time.LocalDateTime;

public class Messages implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The integer columns stay boxed, so id, partsDelivered, partsSent, status and code can be
	 * null. Assigning one of those getter results to an int unboxes it and throws
	 * NullPointerException when the column was null.
	 */
	private final Integer       id;
	private final String        domain;
	private final String        geoDomain;
	private final LocalDateTime timeSent;
	private final LocalDateTime timeUpdated;
	private final String        phone;
	private final Integer       partsDelivered;
	private final Integer       partsSent;
	private final Integer       status;
	private final String        portal;
	private final String        ssid;
	private final String        text;
	private final Integer       code;
	private final String        type;
	private final String        description;
	private final String        gatewayName;
	private final String        messageId;

	/**
	 * Copies all seventeen references; every field type is immutable, so the copy and the source
	 * can never diverge through shared state.
	 */
	public Messages(Messages value) {
		this.id = value.id;
		this.domain = value.domain;
		this.geoDomain = value.geoDomain;
		this.timeSent = value.timeSent;
		this.timeUpdated = value.timeUpdated;
		this.phone = value.phone;
		this.partsDelivered = value.partsDelivered;
		this.partsSent = value.partsSent;
		this.status = value.status;
		this.portal = value.portal;
		this.ssid = value.ssid;
		this.text = value.text;
		this.code = value.code;
		this.type = value.type;
		this.description = value.description;
		this.gatewayName = value.gatewayName;
		this.messageId = value.messageId;
	}

	/**
	 * The parameters include runs of neighbouring values of one type, such as partsDelivered,
	 * partsSent and status (all Integer) or description, gatewayName and messageId (all String).
	 * The compiler cannot catch swapped arguments there, so call sites must keep this exact order.
	 */
	public Messages(
		Integer       id,
		String        domain,
		String        geoDomain,
		LocalDateTime timeSent,
		LocalDateTime timeUpdated,
		String        phone,
		Integer       partsDelivered,
		Integer       partsSent,
		Integer       status,
		String        portal,
		String        ssid,
		String        text,
		Integer       code,
		String        type,
		String        description,
		String        gatewayName,
		String        messageId
	) {
		this.id = id;
		this.domain = domain;
		this.geoDomain = geoDomain;
		this.timeSent = timeSent;
		this.timeUpdated = timeUpdated;
		this.phone = phone;
		this.partsDelivered = partsDelivered;
		this.partsSent = partsSent;
		this.status = status;
		this.portal = portal;
		this.ssid = ssid;
		this.text = text;
		this.code = code;
		this.type = type;
		this.description = description;
		this.gatewayName = gatewayName;
		this.messageId = messageId;
	}

	public Integer getId() {
		return this.id;
	}

	public String getDomain() {
		return this.domain;
	}

	public String getGeoDomain() {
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

	public Integer getStatus() {
		return this.status;
	}

	public String getPortal() {
		return this.portal;
	}

	public String getSsid() {
		return this.ssid;
	}

	public String getText() {
		return this.text;
	}

	public Integer getCode() {
		return this.code;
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

	public String getMessageId() {
		return this.messageId;
	}

	@Override
	public String toString() {
		// Prints text and description in full, so a long message makes a long line; null parts
		// print as null.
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
		sb.append(", ").append(text);
		sb.append(", ").append(code);
		sb.append(", ").append(type);
		sb.append(", ").append(description);
		sb.append(", ").append(gatewayName);
		sb.append(", ").append(messageId);

		sb.append(")");
		return sb.toString();
	}
}
