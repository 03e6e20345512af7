/*
 * Gives typed access to one row of the emails table through jOOQ's UpdatableRecordImpl, which
 * stores the nine values by position and tracks which ones changed. Named setters and getters
 * write and read slots 0 to 8. The Record9 methods value1..value9, component1..component9 and
 * field1..field9 map the same positions onto those accessors and onto the EMAILS column constants.
 * A record from either constructor starts detached and needs a jOOQ configuration attached before
 * store, update or delete can reach the database.
 */
package org.cyberix.softwlc.notification.generated.tables.records;

import java.time.LocalDateTime;

import org.cyberix.softwlc.notification.generated.tables.Emails;
import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Record9;
import org.jooq.Row9;
import org.jooq.impl.UpdatableRecordImpl;

public class EmailsRecord extends UpdatableRecordImpl<EmailsRecord> implements Record9<Integer, String, String, LocalDateTime, String, String, String, String, String> {

	private static final long serialVersionUID = 1L;

	/**
	 * Each setter writes a fixed slot index that must match the column's position in EMAILS. set
	 * also flags that slot as changed. Returning this lets calls chain, for example new
	 * EmailsRecord().setId(5).setAddress(a).
	 */
	public EmailsRecord setId(Integer value) {
		set(0, value);
		return this;
	}

	public Integer getId() {
		// Casts the stored slot value, so a null column yields null rather than failing; the cast
		// holds only while slot 0 keeps this type.
		return (Integer) get(0);
	}

	public EmailsRecord setAddress(String value) {
		set(1, value);
		return this;
	}

	public String getAddress() {
		return (String) get(1);
	}

	public EmailsRecord setSubject(String value) {
		set(2, value);
		return this;
	}

	public String getSubject() {
		return (String) get(2);
	}

	public EmailsRecord setCreated(LocalDateTime value) {
		set(3, value);
		return this;
	}

	public LocalDateTime getCreated() {
		return (LocalDateTime) get(3);
	}

	public EmailsRecord setBody(String value) {
		set(4, value);
		return this;
	}

	public String getBody() {
		return (String) get(4);
	}

	public EmailsRecord setDomain(String value) {
		set(5, value);
		return this;
	}

	public String getDomain() {
		return (String) get(5);
	}

	public EmailsRecord setGeoDomain(String value) {
		set(6, value);
		return this;
	}

	public String getGeoDomain() {
		return (String) get(6);
	}

	public EmailsRecord setPortal(String value) {
		set(7, value);
		return this;
	}

	public String getPortal() {
		return (String) get(7);
	}

	public EmailsRecord setSsid(String value) {
		set(8, value);
		return this;
	}

	public String getSsid() {
		return (String) get(8);
	}

	@Override
	public Record1<Integer> key() {
		return (Record1) super.key();
	}

	@Override
	public Row9<Integer, String, String, LocalDateTime, String, String, String, String, String> fieldsRow() {
		return (Row9) super.fieldsRow();
	}

	@Override
	public Row9<Integer, String, String, LocalDateTime, String, String, String, String, String> valuesRow() {
		return (Row9) super.valuesRow();
	}

	/**
	 * field1 through field9 follow slots 0 to 8 in order, so reordering columns means changing the
	 * setters, getters and these together.
	 */
	public Field<Integer> field1() {
		return Emails.EMAILS.ID;
	}

	public Field<String> field2() {
		return Emails.EMAILS.ADDRESS;
	}

	public Field<String> field3() {
		return Emails.EMAILS.SUBJECT;
	}

	public Field<LocalDateTime> field4() {
		return Emails.EMAILS.CREATED;
	}

	public Field<String> field5() {
		return Emails.EMAILS.BODY;
	}

	public Field<String> field6() {
		return Emails.EMAILS.DOMAIN;
	}

	public Field<String> field7() {
		return Emails.EMAILS.GEO_DOMAIN;
	}

	public Field<String> field8() {
		return Emails.EMAILS.PORTAL;
	}

	public Field<String> field9() {
		return Emails.EMAILS.SSID;
	}

	@Override
	public Integer component1() {
		// Each component method returns the same value as the matching getter and valueN.
		return getId();
	}

	@Override
	public String component2() {
		return getAddress();
	}

	@Override
	public String component3() {
		return getSubject();
	}

	@Override
	public LocalDateTime component4() {
		return getCreated();
	}

	@Override
	public String component5() {
		return getBody();
	}

	@Override
	public String component6() {
		return getDomain();
	}

	@Override
	public String component7() {
		return getGeoDomain();
	}

	@Override
	public String component8() {
		return getPortal();
	}

	@Override
	public String component9() {
		return getSsid();
	}

	@Override
	public Integer value1() {
		return getId();
	}

	@Override
	public String value2() {
		return getAddress();
	}

	@Override
	public String value3() {
		return getSubject();
	}

	@Override
	public LocalDateTime value4() {
		return getCreated();
	}

	@Override
	public String value5() {
		return getBody();
	}

	@Override
	public String value6() {
		return getDomain();
	}

	@Override
	public String value7() {
		return getGeoDomain();
	}

	@Override
	public String value8() {
		return getPortal();
	}

	@Override
	public String value9() {
		return getSsid();
	}

	@Override
	public EmailsRecord value1(Integer value) {
		setId(value);
		return this;
	}

	@Override
	public EmailsRecord value2(String value) {
		setAddress(value);
		return this;
	}

	@Override
	public EmailsRecord value3(String value) {
		setSubject(value);
		return this;
	}

	@Override
	public EmailsRecord value4(LocalDateTime value) {
		setCreated(value);
		return this;
	}

	@Override
	public EmailsRecord value5(String value) {
		setBody(value);
		return this;
	}

	@Override
	public EmailsRecord value6(String value) {
		setDomain(value);
		return this;
	}

	@Override
	public EmailsRecord value7(String value) {
		setGeoDomain(value);
		return this;
	}

	@Override
	public EmailsRecord value8(String value) {
		setPortal(value);
		return this;
	}

	@Override
	public EmailsRecord value9(String value) {
		setSsid(value);
		return this;
	}

	@Override
	public EmailsRecord values(Integer value1, String value2, String value3, LocalDateTime value4, String value5, String value6, String value7, String value8, String value9) {
		value1(value1);
		value2(value2);
		value3(value3);
		value4(value4);
		value5(value5);
		value6(value6);
		value7(value7);
		value8(value8);
		value9(value9);
		return this;
	}

	/**
	 * Create a detached EmailsRecord
	 */
	public EmailsRecord() {
		// Binds the record to the EMAILS table definition, which fixes the nine slots; every value
		// starts null and unchanged.
		super(Emails.EMAILS);
	}

	/**
	 * Create a detached, initialised EmailsRecord
	 */
	public EmailsRecord(Integer id, String address, String subject, LocalDateTime created, String body, String domain, String geoDomain, String portal, String ssid) {
		// Goes through the setters, so every slot, including id, starts out marked as changed.
		super(Emails.EMAILS);

		setId(id);
		setAddress(address);
		setSubject(subject);
		setCreated(created);
		setBody(body);
		setDomain(domain);
		setGeoDomain(geoDomain);
		setPortal(portal);
		setSsid(ssid);
	}
}
