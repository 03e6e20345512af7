/*
 * Holds one row of the incoming_events table as a jOOQ updatable record with nine columns kept by
 * position: id, phone, event_type, time_updated, portal, ssid, domain, geo_domain and message. The
 * named getters and setters read and write those positions through get and set. The Record9
 * members (fieldN, componentN, valueN and values) map onto the same positions one-based, so
 * position 0 belongs to id and position 8 to message. Both constructors bind the record to
 * IncomingEvents.INCOMING_EVENTS, and key() exposes id as a one-column primary key.
 */
package org.cyberix.softwlc.notification.generated.tables.records;

import java.time.LocalDateTime;

import org.cyberix.softwlc.notification.generated.tables.IncomingEvents;
import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Record9;
import org.jooq.Row9;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * Таблица входящих sms сообщений
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class IncomingEventsRecord extends UpdatableRecordImpl<IncomingEventsRecord> implements Record9<Integer, String, String, LocalDateTime, String, String, String, String, String> {

    // Fixed version number for Java serialization of record instances, which jOOQ records support.
    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>incoming_events.id</code>.
     */
    public IncomingEventsRecord setId(Integer value) {
        set(0, value);
        // Writes position 0 through jOOQ's set, which also flags that field as changed; returning
        // this lets setters be chained, as in new IncomingEventsRecord().setId(1).setPortal(p).
        return this;
    }

    /**
     * Getter for <code>incoming_events.id</code>.
     */
    public Integer getId() {
        // Casts the stored Object back to Integer; the result is null while the column is unset or
        // was read as SQL NULL.
        return (Integer) get(0);
    }

    /**
     * Setter for <code>incoming_events.phone</code>.
     */
    public IncomingEventsRecord setPhone(String value) {
        set(1, value);
        // Every setter writes the slot one below its fieldN number, so setPhone at position 1
        // lines up with field2, component2 and value2.
        return this;
    }

    /**
     * Getter for <code>incoming_events.phone</code>.
     */
    public String getPhone() {
        return (String) get(1);
    }

    /**
     * Setter for <code>incoming_events.event_type</code>.
     */
    public IncomingEventsRecord setEventType(String value) {
        set(2, value);
        return this;
    }

    /**
     * Getter for <code>incoming_events.event_type</code>.
     */
    public String getEventType() {
        return (String) get(2);
    }

    /**
     * Setter for <code>incoming_events.time_updated</code>.
     */
    public IncomingEventsRecord setTimeUpdated(LocalDateTime value) {
        set(3, value);
        // time_updated at position 3 is the one LocalDateTime column, so field4, component4 and
        // value4 carry that type rather than String.
        return this;
    }

    /**
     * Getter for <code>incoming_events.time_updated</code>.
     */
    public LocalDateTime getTimeUpdated() {
        return (LocalDateTime) get(3);
    }

    /**
     * Setter for <code>incoming_events.portal</code>.
     */
    public IncomingEventsRecord setPortal(String value) {
        set(4, value);
        return this;
    }

    /**
     * Getter for <code>incoming_events.portal</code>.
     */
    public String getPortal() {
        return (String) get(4);
    }

    /**
     * Setter for <code>incoming_events.ssid</code>.
     */
    public IncomingEventsRecord setSsid(String value) {
        set(5, value);
        return this;
    }

    /**
     * Getter for <code>incoming_events.ssid</code>.
     */
    public String getSsid() {
        return (String) get(5);
    }

    /**
     * Setter for <code>incoming_events.domain</code>.
     */
    public IncomingEventsRecord setDomain(String value) {
        set(6, value);
        return this;
    }

    /**
     * Getter for <code>incoming_events.domain</code>.
     */
    public String getDomain() {
        return (String) get(6);
    }

    /**
     * Setter for <code>incoming_events.geo_domain</code>.
     */
    public IncomingEventsRecord setGeoDomain(String value) {
        set(7, value);
        return this;
    }

    /**
     * Getter for <code>incoming_events.geo_domain</code>.
     */
    public String getGeoDomain() {
        return (String) get(7);
    }

    /**
     * Setter for <code>incoming_events.message</code>.
     */
    public IncomingEventsRecord setMessage(String value) {
        set(8, value);
        // Position 8 is the last of the nine slots (0 to 8) that this record's Record9 shape
        // provides.
        return this;
    }

    /**
     * Getter for <code>incoming_events.message</code>.
     */
    public String getMessage() {
        return (String) get(8);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    @Override
    public Record1<Integer> key() {
        // Narrows the key from super.key() to Record1<Integer>; the cast relies on the table's
        // primary key being one Integer column, the id at position 0.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Record9 type implementation
    // -------------------------------------------------------------------------

    @Override
    public Row9<Integer, String, String, LocalDateTime, String, String, String, String, String> fieldsRow() {
        // Returns the table's column references in position order, field1 through field9, not the
        // values held by this record.
        return (Row9) super.fieldsRow();
    }

    // Unlike fieldsRow, this row carries the values currently stored in the record, in the same
    // position order.
    @Override
    public Row9<Integer, String, String, LocalDateTime, String, String, String, String, String> valuesRow() {
        return (Row9) super.valuesRow();
    }

    // field1 to field9 return the static column objects of INCOMING_EVENTS, so they give the same
    // result on every instance regardless of its contents.
    public Field<Integer> field1() {
        return IncomingEvents.INCOMING_EVENTS.ID;
    }

    public Field<String> field2() {
        return IncomingEvents.INCOMING_EVENTS.PHONE;
    }

    public Field<String> field3() {
        return IncomingEvents.INCOMING_EVENTS.EVENT_TYPE;
    }

    public Field<LocalDateTime> field4() {
        return IncomingEvents.INCOMING_EVENTS.TIME_UPDATED;
    }

    public Field<String> field5() {
        return IncomingEvents.INCOMING_EVENTS.PORTAL;
    }

    public Field<String> field6() {
        return IncomingEvents.INCOMING_EVENTS.SSID;
    }

    public Field<String> field7() {
        return IncomingEvents.INCOMING_EVENTS.DOMAIN;
    }

    public Field<String> field8() {
        return IncomingEvents.INCOMING_EVENTS.GEO_DOMAIN;
    }

    public Field<String> field9() {
        return IncomingEvents.INCOMING_EVENTS.MESSAGE;
    }

    // componentN and valueN both read through the named getters, so a change to a getter's
    // position also changes what these return.
    @Override
    public Integer component1() {
        return getId();
    }

    @Override
    public String component2() {
        return getPhone();
    }

    @Override
    public String component3() {
        return getEventType();
    }

    @Override
    public LocalDateTime component4() {
        return getTimeUpdated();
    }

    @Override
    public String component5() {
        return getPortal();
    }

    @Override
    public String component6() {
        return getSsid();
    }

    @Override
    public String component7() {
        return getDomain();
    }

    @Override
    public String component8() {
        return getGeoDomain();
    }

    @Override
    public String component9() {
        return getMessage();
    }

    @Override
    public Integer value1() {
        return getId();
    }

    @Override
    public String value2() {
        return getPhone();
    }

    @Override
    public String value3() {
        return getEventType();
    }

    @Override
    public LocalDateTime value4() {
        return getTimeUpdated();
    }

    @Override
    public String value5() {
        return getPortal();
    }

    @Override
    public String value6() {
        return getSsid();
    }

    @Override
    public String value7() {
        return getDomain();
    }

    @Override
    public String value8() {
        return getGeoDomain();
    }

    @Override
    public String value9() {
        return getMessage();
    }

    // The valueN setters delegate to the named setters and return this for the fluent Record9
    // form; value1(5) stores 5 at position 0, the same as setId(5).
    @Override
    public IncomingEventsRecord value1(Integer value) {
        setId(value);
        return this;
    }

    @Override
    public IncomingEventsRecord value2(String value) {
        setPhone(value);
        return this;
    }

    @Override
    public IncomingEventsRecord value3(String value) {
        setEventType(value);
        return this;
    }

    @Override
    public IncomingEventsRecord value4(LocalDateTime value) {
        setTimeUpdated(value);
        return this;
    }

    @Override
    public IncomingEventsRecord value5(String value) {
        setPortal(value);
        return this;
    }

    @Override
    public IncomingEventsRecord value6(String value) {
        setSsid(value);
        return this;
    }

    @Override
    public IncomingEventsRecord value7(String value) {
        setDomain(value);
        return this;
    }

    @Override
    public IncomingEventsRecord value8(String value) {
        setGeoDomain(value);
        return this;
    }

    @Override
    public IncomingEventsRecord value9(String value) {
        setMessage(value);
        return this;
    }

    @Override
    public IncomingEventsRecord values(Integer value1, String value2, String value3, LocalDateTime value4, String value5, String value6, String value7, String value8, String value9) {
        // Assigns all nine positions in order through value1 to value9; each call writes its slot
        // even when the argument is null, so no earlier value survives.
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

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached IncomingEventsRecord
     */
    public IncomingEventsRecord() {
        // The record is not attached to any database configuration, so operations that need a
        // connection cannot run on it until it is attached.
        super(IncomingEvents.INCOMING_EVENTS);
    }

    /**
     * Create a detached, initialised IncomingEventsRecord
     */
    public IncomingEventsRecord(Integer id, String phone, String eventType, LocalDateTime timeUpdated, String portal, String ssid, String domain, String geoDomain, String message) {
        super(IncomingEvents.INCOMING_EVENTS);

        // Every column goes through its setter, so a record built here has all nine slots written
        // and flagged as changed, nulls included.
        setId(id);
        setPhone(phone);
        setEventType(eventType);
        setTimeUpdated(timeUpdated);
        setPortal(portal);
        setSsid(ssid);
        setDomain(domain);
        setGeoDomain(geoDomain);
        setMessage(message);
    }
}
