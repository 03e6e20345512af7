/*
 * Holds one row of the messages table as a jOOQ updatable record with seventeen columns kept by
 * position. The columns run id, domain, geo_domain, time_sent, time_updated, phone,
 * parts_delivered, parts_sent, status, portal, ssid, text, code, type, description, gateway_name
 * and message_id, at positions 0 to 16. Named getters and setters reach those positions through
 * get and set, while the Record17 members (fieldN, componentN, valueN and values) use one-based
 * numbers for the same slots. The constructors bind the record to Messages.MESSAGES, and key()
 * exposes id as a one-column primary key. The column order differs from IncomingEventsRecord, so
 * the two records cannot be copied into each other by position.
 */
package org.cyberix.softwlc.notification.generated.tables.records;

import java.time.LocalDateTime;

import org.cyberix.softwlc.notification.generated.tables.Messages;
import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Record17;
import org.jooq.Row17;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * Таблица для отслеживания отправленных сообщений
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class MessagesRecord extends UpdatableRecordImpl<MessagesRecord> implements Record17<Integer, String, String, LocalDateTime, LocalDateTime, String, Integer, Integer, Integer, String, String, String, Integer, String, String, String, String> {

    // Fixed version number for Java serialization of record instances, which jOOQ records support.
    private static final long serialVersionUID = 1L;

    /**
     * Setter for <code>messages.id</code>.
     */
    public MessagesRecord setId(Integer value) {
        set(0, value);
        // Writes position 0 through jOOQ's set, which also flags the field as changed; returning
        // this allows chains such as new MessagesRecord().setId(1).setStatus(s).
        return this;
    }

    /**
     * Getter for <code>messages.id</code>.
     */
    public Integer getId() {
        // Casts the stored Object back to Integer; the result is null while the column is unset or
        // was read as SQL NULL.
        return (Integer) get(0);
    }

    /**
     * Setter for <code>messages.domain</code>.
     */
    public MessagesRecord setDomain(String value) {
        set(1, value);
        // domain sits at position 1 here but at position 6 in IncomingEventsRecord, so an
        // index-based copy between the two records would put values in the wrong columns.
        return this;
    }

    /**
     * Getter for <code>messages.domain</code>.
     */
    public String getDomain() {
        return (String) get(1);
    }

    /**
     * Setter for <code>messages.geo_domain</code>.
     */
    public MessagesRecord setGeoDomain(String value) {
        set(2, value);
        return this;
    }

    /**
     * Getter for <code>messages.geo_domain</code>.
     */
    public String getGeoDomain() {
        return (String) get(2);
    }

    /**
     * Setter for <code>messages.time_sent</code>.
     */
    public MessagesRecord setTimeSent(LocalDateTime value) {
        set(3, value);
        // time_sent and time_updated are neighbouring LocalDateTime slots 3 and 4; swapping their
        // indices would still compile because the types match, so the order has to be kept by
        // hand.
        return this;
    }

    /**
     * Getter for <code>messages.time_sent</code>.
     */
    public LocalDateTime getTimeSent() {
        return (LocalDateTime) get(3);
    }

    /**
     * Setter for <code>messages.time_updated</code>.
     */
    public MessagesRecord setTimeUpdated(LocalDateTime value) {
        set(4, value);
        // Position 4 pairs with field5, component5 and value5, which is one above the index, as
        // for every column.
        return this;
    }

    /**
     * Getter for <code>messages.time_updated</code>.
     */
    public LocalDateTime getTimeUpdated() {
        return (LocalDateTime) get(4);
    }

    /**
     * Setter for <code>messages.phone</code>.
     */
    public MessagesRecord setPhone(String value) {
        set(5, value);
        // phone moves to position 5 here, after the two timestamps, whereas IncomingEventsRecord
        // keeps it at position 1.
        return this;
    }

    /**
     * Getter for <code>messages.phone</code>.
     */
    public String getPhone() {
        return (String) get(5);
    }

    /**
     * Setter for <code>messages.parts_delivered</code>.
     */
    public MessagesRecord setPartsDelivered(Integer value) {
        set(6, value);
        // parts_delivered, parts_sent and status are three adjacent Integer slots (6, 7, 8);
        // mixing up their indices would compile silently, so each setter, getter and fieldN must
        // keep the same number.
        return this;
    }

    /**
     * Getter for <code>messages.parts_delivered</code>.
     */
    public Integer getPartsDelivered() {
        return (Integer) get(6);
    }

    /**
     * Setter for <code>messages.parts_sent</code>.
     */
    public MessagesRecord setPartsSent(Integer value) {
        set(7, value);
        return this;
    }

    /**
     * Getter for <code>messages.parts_sent</code>.
     */
    public Integer getPartsSent() {
        return (Integer) get(7);
    }

    /**
     * Setter for <code>messages.status</code>.
     */
    public MessagesRecord setStatus(Integer value) {
        set(8, value);
        // The value is stored as given, null included; this record places no range or meaning on
        // it.
        return this;
    }

    /**
     * Getter for <code>messages.status</code>.
     */
    public Integer getStatus() {
        return (Integer) get(8);
    }

    /**
     * Setter for <code>messages.portal</code>.
     */
    public MessagesRecord setPortal(String value) {
        set(9, value);
        // portal is at position 9, which is where the numbering shifts to two digits: it is
        // reached as field10, component10 and value10.
        return this;
    }

    /**
     * Getter for <code>messages.portal</code>.
     */
    public String getPortal() {
        return (String) get(9);
    }

    /**
     * Setter for <code>messages.ssid</code>.
     */
    public MessagesRecord setSsid(String value) {
        set(10, value);
        return this;
    }

    /**
     * Getter for <code>messages.ssid</code>.
     */
    public String getSsid() {
        return (String) get(10);
    }

    /**
     * Setter for <code>messages.text</code>.
     */
    public MessagesRecord setText(String value) {
        set(11, value);
        // text at position 11 holds the message body as a plain String with no length check in
        // this record.
        return this;
    }

    /**
     * Getter for <code>messages.text</code>.
     */
    public String getText() {
        return (String) get(11);
    }

    /**
     * Setter for <code>messages.code</code>.
     */
    public MessagesRecord setCode(Integer value) {
        set(12, value);
        // code is the only Integer column after position 8, sitting between the String columns
        // text and type.
        return this;
    }

    /**
     * Getter for <code>messages.code</code>.
     */
    public Integer getCode() {
        return (Integer) get(12);
    }

    /**
     * Setter for <code>messages.type</code>.
     */
    public MessagesRecord setType(String value) {
        set(13, value);
        return this;
    }

    /**
     * Getter for <code>messages.type</code>.
     */
    public String getType() {
        return (String) get(13);
    }

    /**
     * Setter for <code>messages.description</code>.
     */
    public MessagesRecord setDescription(String value) {
        set(14, value);
        return this;
    }

    /**
     * Getter for <code>messages.description</code>.
     */
    public String getDescription() {
        return (String) get(14);
    }

    /**
     * Setter for <code>messages.gateway_name</code>.
     */
    public MessagesRecord setGatewayName(String value) {
        set(15, value);
        // gateway_name at position 15 is read through getGatewayName, component16 and value16.
        return this;
    }

    /**
     * Getter for <code>messages.gateway_name</code>.
     */
    public String getGatewayName() {
        return (String) get(15);
    }

    /**
     * Setter for <code>messages.message_id</code>.
     */
    public MessagesRecord setMessageId(String value) {
        set(16, value);
        // message_id at position 16 is the last slot and is a String, separate from the Integer id
        // at position 0 that forms the primary key.
        return this;
    }

    /**
     * Getter for <code>messages.message_id</code>.
     */
    public String getMessageId() {
        return (String) get(16);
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
    // Record17 type implementation
    // -------------------------------------------------------------------------

    @Override
    public Row17<Integer, String, String, LocalDateTime, LocalDateTime, String, Integer, Integer, Integer, String, String, String, Integer, String, String, String, String> fieldsRow() {
        // Returns the seventeen column references of the table in position order, not the values
        // held by this record.
        return (Row17) super.fieldsRow();
    }

    // Unlike fieldsRow, this row carries the values currently stored in the record, in the same
    // position order.
    @Override
    public Row17<Integer, String, String, LocalDateTime, LocalDateTime, String, Integer, Integer, Integer, String, String, String, Integer, String, String, String, String> valuesRow() {
        return (Row17) super.valuesRow();
    }

    // field1 to field17 return static column objects of Messages.MESSAGES, so they are identical
    // on every instance and describe columns rather than values.
    public Field<Integer> field1() {
        return Messages.MESSAGES.ID;
    }

    public Field<String> field2() {
        return Messages.MESSAGES.DOMAIN;
    }

    public Field<String> field3() {
        return Messages.MESSAGES.GEO_DOMAIN;
    }

    public Field<LocalDateTime> field4() {
        return Messages.MESSAGES.TIME_SENT;
    }

    public Field<LocalDateTime> field5() {
        return Messages.MESSAGES.TIME_UPDATED;
    }

    public Field<String> field6() {
        return Messages.MESSAGES.PHONE;
    }

    public Field<Integer> field7() {
        return Messages.MESSAGES.PARTS_DELIVERED;
    }

    public Field<Integer> field8() {
        return Messages.MESSAGES.PARTS_SENT;
    }

    public Field<Integer> field9() {
        return Messages.MESSAGES.STATUS;
    }

    // The fieldN number is always the position plus one; field10 returns PORTAL, whose value the
    // record keeps at index 9.
    public Field<String> field10() {
        return Messages.MESSAGES.PORTAL;
    }

    public Field<String> field11() {
        return Messages.MESSAGES.SSID;
    }

    public Field<String> field12() {
        return Messages.MESSAGES.TEXT;
    }

    public Field<Integer> field13() {
        return Messages.MESSAGES.CODE;
    }

    public Field<String> field14() {
        return Messages.MESSAGES.TYPE;
    }

    public Field<String> field15() {
        return Messages.MESSAGES.DESCRIPTION;
    }

    public Field<String> field16() {
        return Messages.MESSAGES.GATEWAY_NAME;
    }

    public Field<String> field17() {
        return Messages.MESSAGES.MESSAGE_ID;
    }

    // Each componentN reads through the matching named getter, so component9 returns the value at
    // position 8, status.
    @Override
    public Integer component1() {
        return getId();
    }

    @Override
    public String component2() {
        return getDomain();
    }

    @Override
    public String component3() {
        return getGeoDomain();
    }

    @Override
    public LocalDateTime component4() {
        return getTimeSent();
    }

    @Override
    public LocalDateTime component5() {
        return getTimeUpdated();
    }

    @Override
    public String component6() {
        return getPhone();
    }

    @Override
    public Integer component7() {
        return getPartsDelivered();
    }

    @Override
    public Integer component8() {
        return getPartsSent();
    }

    @Override
    public Integer component9() {
        return getStatus();
    }

    @Override
    public String component10() {
        return getPortal();
    }

    @Override
    public String component11() {
        return getSsid();
    }

    @Override
    public String component12() {
        return getText();
    }

    @Override
    public Integer component13() {
        return getCode();
    }

    @Override
    public String component14() {
        return getType();
    }

    @Override
    public String component15() {
        return getDescription();
    }

    @Override
    public String component16() {
        return getGatewayName();
    }

    @Override
    public String component17() {
        return getMessageId();
    }

    // The valueN getters mirror componentN exactly; both read through the named getters and never
    // touch the storage index directly.
    @Override
    public Integer value1() {
        return getId();
    }

    @Override
    public String value2() {
        return getDomain();
    }

    @Override
    public String value3() {
        return getGeoDomain();
    }

    @Override
    public LocalDateTime value4() {
        return getTimeSent();
    }

    @Override
    public LocalDateTime value5() {
        return getTimeUpdated();
    }

    @Override
    public String value6() {
        return getPhone();
    }

    @Override
    public Integer value7() {
        return getPartsDelivered();
    }

    @Override
    public Integer value8() {
        return getPartsSent();
    }

    @Override
    public Integer value9() {
        return getStatus();
    }

    @Override
    public String value10() {
        return getPortal();
    }

    @Override
    public String value11() {
        return getSsid();
    }

    @Override
    public String value12() {
        return getText();
    }

    @Override
    public Integer value13() {
        return getCode();
    }

    @Override
    public String value14() {
        return getType();
    }

    @Override
    public String value15() {
        return getDescription();
    }

    @Override
    public String value16() {
        return getGatewayName();
    }

    @Override
    public String value17() {
        return getMessageId();
    }

    // The valueN setters delegate to the named setters and return this; value13(7) stores 7 at
    // position 12, the same as setCode(7).
    @Override
    public MessagesRecord value1(Integer value) {
        setId(value);
        return this;
    }

    @Override
    public MessagesRecord value2(String value) {
        setDomain(value);
        return this;
    }

    @Override
    public MessagesRecord value3(String value) {
        setGeoDomain(value);
        return this;
    }

    @Override
    public MessagesRecord value4(LocalDateTime value) {
        setTimeSent(value);
        return this;
    }

    @Override
    public MessagesRecord value5(LocalDateTime value) {
        setTimeUpdated(value);
        return this;
    }

    @Override
    public MessagesRecord value6(String value) {
        setPhone(value);
        return this;
    }

    @Override
    public MessagesRecord value7(Integer value) {
        setPartsDelivered(value);
        return this;
    }

    @Override
    public MessagesRecord value8(Integer value) {
        setPartsSent(value);
        return this;
    }

    @Override
    public MessagesRecord value9(Integer value) {
        setStatus(value);
        return this;
    }

    @Override
    public MessagesRecord value10(String value) {
        setPortal(value);
        return this;
    }

    @Override
    public MessagesRecord value11(String value) {
        setSsid(value);
        return this;
    }

    @Override
    public MessagesRecord value12(String value) {
        setText(value);
        return this;
    }

    @Override
    public MessagesRecord value13(Integer value) {
        setCode(value);
        return this;
    }

    @Override
    public MessagesRecord value14(String value) {
        setType(value);
        return this;
    }

    @Override
    public MessagesRecord value15(String value) {
        setDescription(value);
        return this;
    }

    @Override
    public MessagesRecord value16(String value) {
        setGatewayName(value);
        return this;
    }

    @Override
    public MessagesRecord value17(String value) {
        setMessageId(value);
        return this;
    }

    @Override
    public MessagesRecord values(Integer value1, String value2, String value3, LocalDateTime value4, LocalDateTime value5, String value6, Integer value7, Integer value8, Integer value9, String value10, String value11, String value12, Integer value13, String value14, String value15, String value16, String value17) {
        // Assigns all seventeen positions in order through value1 to value17; each call writes its
        // slot even for a null argument, so no earlier value survives the call.
        value1(value1);
        value2(value2);
        value3(value3);
        value4(value4);
        value5(value5);
        value6(value6);
        value7(value7);
        value8(value8);
        value9(value9);
        value10(value10);
        value11(value11);
        value12(value12);
        value13(value13);
        value14(value14);
        value15(value15);
        value16(value16);
        value17(value17);
        return this;
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached MessagesRecord
     */
    public MessagesRecord() {
        // The record is not attached to any database configuration, so operations that need a
        // connection cannot run on it until it is attached.
        super(Messages.MESSAGES);
    }

    /**
     * Create a detached, initialised MessagesRecord
     */
    public MessagesRecord(Integer id, String domain, String geoDomain, LocalDateTime timeSent, LocalDateTime timeUpdated, String phone, Integer partsDelivered, Integer partsSent, Integer status, String portal, String ssid, String text, Integer code, String type, String description, String gatewayName, String messageId) {
        super(Messages.MESSAGES);

        // Every one of the seventeen columns goes through its setter, so a record built here has
        // all slots written and flagged as changed, nulls included.
        setId(id);
        setDomain(domain);
        setGeoDomain(geoDomain);
        setTimeSent(timeSent);
        setTimeUpdated(timeUpdated);
        setPhone(phone);
        setPartsDelivered(partsDelivered);
        setPartsSent(partsSent);
        setStatus(status);
        setPortal(portal);
        setSsid(ssid);
        setText(text);
        setCode(code);
        setType(type);
        setDescription(description);
        setGatewayName(gatewayName);
        setMessageId(messageId);
    }
}
