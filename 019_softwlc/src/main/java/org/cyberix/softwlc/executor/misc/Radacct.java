/*
 * Names columns of the RADIUS accounting table for jOOQ queries: getField gives an untyped field,
 * getFieldString a String-typed field, and getFieldName the bare column name.
 */
package org.cyberix.softwlc.executor.misc;

import org.jooq.Field;
import org.jooq.impl.DSL;

public enum Radacct {

	USERNAME("username"),
	DOMAIN("domain"),
	NAS_IP_ADDRESS("nasipaddress"),
	ACCT_START_TIME("acctstarttime"),
	ACCT_STOP_TIME("acctstoptime"),
	ACCT_SESSION_TIME("acctsessiontime"),
	ACCT_INPUT_OCTETS("acctinputoctets"),
	ACCT_OUTPUT_OCTETS("acctoutputoctets"),
	CALLED_STATION_ID("calledstationid"),
	CALLING_STATION_ID("callingstationid"),
	FRAMED_IP_ADDRESS("framedipaddress"),
	ACCT_AP_DOMAIN("acctapdomain"),
	ACCT_SSID("acctssid"),
	SSID_TYPE("ssidtype");

	private final String fieldName;

	Radacct(String fieldName) {
		this.fieldName = fieldName;
	}

	public Field<Object> getField() {
		return DSL.field(fieldName);
	}

	public Field<String> getFieldString() {
		return DSL.field(fieldName, String.class);
	}

	public String getFieldName() {
		return fieldName;
	}
}
