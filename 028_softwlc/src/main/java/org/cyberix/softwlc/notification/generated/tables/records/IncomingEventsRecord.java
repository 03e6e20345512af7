package org.cyberix.softwlc.notification.generated.tables.records;

import java.time.LocalDateTime;

import org.cyberix.softwlc.notification.generated.tables.IncomingEvents;
import org.cyberix.softwlc.notification.stats.Domain;
import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Record9;
import org.jooq.Row9;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * Это класс реализующий строку, в которую могут записываться данные сущности IncomingEvents
 */
public class IncomingEventsRecord extends UpdatableRecordImpl<IncomingEventsRecord> implements Record9 <Integer, String, String, LocalDateTime, String, String, Domain, Domain, String> {

    /**
     * Fixed version id for the serialized form of this record.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Set the value of <code>notifications.incoming_events.id</code>.
     * Идентификатор события
     */
    public IncomingEventsRecord setId(Integer value) {
        set(0, value);
        return this;
    }

    /**
     * Get the value of <code>notifications.incoming_events.id</code>.
     * Идентификатор события
     */
    public Integer getId() {
        return (Integer) get(0);
    }

    /**
     * Set the value of <code>notifications.incoming_events.phone</code>. Номер
     * телефона
     */
    public IncomingEventsRecord setPhone(String value) {
        set(1, value);
        return this;
    }

    /**
     * Get the value of <code>notifications.incoming_events.phone</code>. Номер
     * телефона
     */
    public String getPhone() {
        return (String) get(1);
    }

    /**
     * Set the value of <code>notifications.incoming_events.event_type</code>.
     * Тип события
     */
    public IncomingEventsRecord setEventType(String value) {
        set(2, value);
        return this;
    }

    /**
     * Get the value of <code>notifications.incoming_events.event_type</code>.
     * Тип события
     */
    public String getEventType() {
        return (String) get(2);
    }

    /**
     * Set the value of <code>notifications.incoming_events.time_updated</code>.
     * Дата-время получения или обновления события
     */
    public IncomingEventsRecord setTimeUpdated(LocalDateTime value) {
        set(3, value);
        return this;
    }

    /**
     * Get the value of <code>notifications.incoming_events.time_updated</code>.
     * Дата-время получения или обновления события
     */
    public LocalDateTime getTimeUpdated() {
        return (LocalDateTime) get(3);
    }

    /**
     * Set the value of <code>notifications.incoming_events.portal</code>. Имя
     * портала, на который зашёл абонент
     */
    public IncomingEventsRecord setPortal(String value) {
        set(4, value);
        return this;
    }

    /**
     * Get the value of <code>notifications.incoming_events.portal</code>. Имя
     * портала, на который зашёл абонент
     */
    public String getPortal() {
        return (String) get(4);
    }

    /**
     * Set the value of <code>notifications.incoming_events.ssid</code>. SSID
     * точки доступа, через которую зашёл абонент
     */
    public IncomingEventsRecord setSsid(String value) {
        set(5, value);
        return this;
    }

    /**
     * Get the value of <code>notifications.incoming_events.ssid</code>. SSID
     * точки доступа, через которую зашёл абонент
     */
    public String getSsid() {
        return (String) get(5);
    }

    /**
     * Set the value of <code>notifications.incoming_events.domain</code>.
     * Идентификатор домена
     */
    public IncomingEventsRecord setDomain(Domain value) {
        set(6, value);
        return this;
    }

    /**
     * Get the value of <code>notifications.incoming_events.domain</code>.
     * Идентификатор домена
     */
    public Domain getDomain() {
        // Cast relies on index 6 being domain; indices 6 and 7 share type Domain, so swapping them
        // compiles and mixes domain with geo domain.
        return (Domain) get(6);
    }

    /**
     * Set the value of <code>notifications.incoming_events.geo_domain</code>.
     * Идентификатор геодомена
     */
    public IncomingEventsRecord setGeoDomain(Domain value) {
        set(7, value);
        return this;
    }

    /**
     * Get the value of <code>notifications.incoming_events.geo_domain</code>.
     * Идентификатор геодомена
     */
    public Domain getGeoDomain() {
        return (Domain) get(7);
    }

    /**
     * Set the value of <code>notifications.incoming_events.message</code>.
     * Дополнительный контекст
     */
    public IncomingEventsRecord setMessage(String value) {
        set(8, value);
        return this;
    }

    /**
     * Get the value of <code>notifications.incoming_events.message</code>.
     * Дополнительный контекст
     */
    public String getMessage() {
        return (String) get(8);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Record1<Integer> key() {
        // Narrowing cast valid because the primary key is the single id column.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Record9 type implementation
    // -------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Row9<Integer, String, String, LocalDateTime, String, String, Domain, Domain, String> fieldsRow() {
        // Raw cast is valid only while the table keeps exactly these nine columns in this order.
        return (Row9) super.fieldsRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Row9<Integer, String, String, LocalDateTime, String, String, Domain, Domain, String> valuesRow() {
        return (Row9) super.valuesRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<Integer> field1() {
        // field1..field9 must follow the Row9 type parameters and the set/get indices; field5 and
        // field6 are both String, so swapped portal and ssid would compile.
        return IncomingEvents.INCOMING_EVENTS.ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<String> field2() {
        return IncomingEvents.INCOMING_EVENTS.PHONE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<String> field3() {
        return IncomingEvents.INCOMING_EVENTS.EVENT_TYPE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<LocalDateTime> field4() {
        return IncomingEvents.INCOMING_EVENTS.TIME_UPDATED;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<String> field5() {
        return IncomingEvents.INCOMING_EVENTS.PORTAL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<String> field6() {
        return IncomingEvents.INCOMING_EVENTS.SSID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<Domain> field7() {
        return IncomingEvents.INCOMING_EVENTS.DOMAIN;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<Domain> field8() {
        return IncomingEvents.INCOMING_EVENTS.GEO_DOMAIN;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<String> field9() {
        return IncomingEvents.INCOMING_EVENTS.MESSAGE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer component1() {
        return getId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String component2() {
        return getPhone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String component3() {
        return getEventType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocalDateTime component4() {
        return getTimeUpdated();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String component5() {
        return getPortal();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String component6() {
        return getSsid();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Domain component7() {
        return getDomain();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Domain component8() {
        return getGeoDomain();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String component9() {
        return getMessage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer value1() {
        return getId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value2() {
        return getPhone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value3() {
        return getEventType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocalDateTime value4() {
        return getTimeUpdated();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value5() {
        return getPortal();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value6() {
        return getSsid();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Domain value7() {
        return getDomain();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Domain value8() {
        return getGeoDomain();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value9() {
        return getMessage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IncomingEventsRecord value1(Integer value) {
        // Delegates to the named setter so changed-flags match those from setX.
        setId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IncomingEventsRecord value2(String value) {
        setPhone(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IncomingEventsRecord value3(String value) {
        setEventType(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IncomingEventsRecord value4(LocalDateTime value) {
        setTimeUpdated(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IncomingEventsRecord value5(String value) {
        setPortal(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IncomingEventsRecord value6(String value) {
        setSsid(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IncomingEventsRecord value7(Domain value) {
        setDomain(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IncomingEventsRecord value8(Domain value) {
        setGeoDomain(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IncomingEventsRecord value9(String value) {
        setMessage(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IncomingEventsRecord values(Integer value1, String value2, String value3, LocalDateTime value4, String value5, String value6, Domain value7, Domain value8, String value9) {
        // Sets columns positionally; value5/value6 and value7/value8 share types, so argument
        // order must match the Record9 signature.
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
        // Detached record: not tied to a connection until attached, so store or refresh cannot run
        // yet.
        super(IncomingEvents.INCOMING_EVENTS);
    }

    /**
     * Create a detached, initialised IncomingEventsRecord
     */
    public IncomingEventsRecord(Integer id, String phone, String eventType, LocalDateTime timeUpdated, String portal, String ssid, Domain domain, Domain geoDomain, String message) {
        // Values set by index 0..8 in incoming_events column order; constructor parameter order
        // must stay aligned.
        super(IncomingEvents.INCOMING_EVENTS);

        set(0, id);
        set(1, phone);
        set(2, eventType);
        set(3, timeUpdated);
        set(4, portal);
        set(5, ssid);
        set(6, domain);
        set(7, geoDomain);
        set(8, message);
    }
}
