package org.cyberix.softwlc.notification.generated.tables.records;

import java.time.LocalDateTime;

import org.cyberix.softwlc.notification.generated.tables.Emails;
import org.cyberix.softwlc.notification.stats.Domain;
import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Record9;
import org.jooq.Row9;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * Это класс реализующий строку, в которую могут записываться данные сущности Emails
 */
public class EmailsRecord extends UpdatableRecordImpl<EmailsRecord> implements Record9 <Integer, String, String, LocalDateTime, String, Domain, Domain, String, String> {

    /**
     * Fixed version id for the serialized form of this record.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Set the value of <code>notifications.emails.id</code>. Идентификатор
     * email-уведомления
     */
    public EmailsRecord setId(Integer value) {
        set(0, value);
        return this;
    }

    /**
     * Get the value of <code>notifications.emails.id</code>. Идентификатор
     * email-уведомления
     */
    public Integer getId() {
        // Cast is unchecked: it relies on index 0 holding the Integer id column.
        return (Integer) get(0);
    }

    /**
     * Set the value of <code>notifications.emails.address</code>. Адрес
     * получателя т.е. e-mail
     */
    public EmailsRecord setAddress(String value) {
        set(1, value);
        return this;
    }

    /**
     * Get the value of <code>notifications.emails.address</code>. Адрес
     * получателя т.е. e-mail
     */
    public String getAddress() {
        return (String) get(1);
    }

    /**
     * Set the value of <code>notifications.emails.subject</code>. Тема письма
     */
    public EmailsRecord setSubject(String value) {
        set(2, value);
        return this;
    }

    /**
     * Get the value of <code>notifications.emails.subject</code>. Тема письма
     */
    public String getSubject() {
        return (String) get(2);
    }

    /**
     * Set the value of <code>notifications.emails.created</code>. Время
     * создания уведомления
     */
    public EmailsRecord setCreated(LocalDateTime value) {
        set(3, value);
        return this;
    }

    /**
     * Get the value of <code>notifications.emails.created</code>. Время
     * создания уведомления
     */
    public LocalDateTime getCreated() {
        return (LocalDateTime) get(3);
    }

    /**
     * Set the value of <code>notifications.emails.body</code>. Тело сообщения
     */
    public EmailsRecord setBody(String value) {
        set(4, value);
        return this;
    }

    /**
     * Get the value of <code>notifications.emails.body</code>. Тело сообщения
     */
    public String getBody() {
        return (String) get(4);
    }

    /**
     * Set the value of <code>notifications.emails.domain</code>. Идентификатор
     * домена
     */
    public EmailsRecord setDomain(Domain value) {
        set(5, value);
        return this;
    }

    /**
     * Get the value of <code>notifications.emails.domain</code>. Идентификатор
     * домена
     */
    public Domain getDomain() {
        // Cast relies on index 5 being the domain column; indices 5 and 6 share type Domain, so a
        // swapped index would compile and silently mix domain with geo domain.
        return (Domain) get(5);
    }

    /**
     * Set the value of <code>notifications.emails.geo_domain</code>.
     * Идентификатор геодомена
     */
    public EmailsRecord setGeoDomain(Domain value) {
        set(6, value);
        return this;
    }

    /**
     * Get the value of <code>notifications.emails.geo_domain</code>.
     * Идентификатор геодомена
     */
    public Domain getGeoDomain() {
        return (Domain) get(6);
    }

    /**
     * Set the value of <code>notifications.emails.portal</code>. Имя портала,
     * к которому в настоящий момент подключён пользователь
     */
    public EmailsRecord setPortal(String value) {
        set(7, value);
        return this;
    }

    /**
     * Get the value of <code>notifications.emails.portal</code>. Имя портала,
     * к которому в настоящий момент подключён пользователь
     */
    public String getPortal() {
        return (String) get(7);
    }

    /**
     * Set the value of <code>notifications.emails.ssid</code>. SSID точки
     * доступа, на которую в настоящий момент подключён пользователь
     */
    public EmailsRecord setSsid(String value) {
        set(8, value);
        return this;
    }

    /**
     * Get the value of <code>notifications.emails.ssid</code>. SSID точки
     * доступа, на которую в настоящий момент подключён пользователь
     */
    public String getSsid() {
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
        // Narrowing cast works because the primary key is the single id column, giving a one-field
        // key record.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Record9 type implementation
    // -------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Row9<Integer, String, String, LocalDateTime, String, Domain, Domain, String, String> fieldsRow() {
        // Raw cast is valid only while the table has exactly these nine columns in this order.
        return (Row9) super.fieldsRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Row9<Integer, String, String, LocalDateTime, String, Domain, Domain, String, String> valuesRow() {
        return (Row9) super.valuesRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<Integer> field1() {
        // field1..field9 must return columns in the same order as the Row9 type parameters and the
        // set/get indices.
        return Emails.EMAILS.ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<String> field2() {
        return Emails.EMAILS.ADDRESS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<String> field3() {
        return Emails.EMAILS.SUBJECT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<LocalDateTime> field4() {
        return Emails.EMAILS.CREATED;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<String> field5() {
        return Emails.EMAILS.BODY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<Domain> field6() {
        return Emails.EMAILS.DOMAIN;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<Domain> field7() {
        return Emails.EMAILS.GEO_DOMAIN;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<String> field8() {
        return Emails.EMAILS.PORTAL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field<String> field9() {
        return Emails.EMAILS.SSID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer component1() {
        // componentN and valueN both read through the named getters, so they follow the same index
        // mapping.
        return getId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String component2() {
        return getAddress();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String component3() {
        return getSubject();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocalDateTime component4() {
        return getCreated();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String component5() {
        return getBody();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Domain component6() {
        return getDomain();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Domain component7() {
        return getGeoDomain();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String component8() {
        return getPortal();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String component9() {
        return getSsid();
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
        return getAddress();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value3() {
        return getSubject();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LocalDateTime value4() {
        return getCreated();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value5() {
        return getBody();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Domain value6() {
        return getDomain();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Domain value7() {
        return getGeoDomain();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value8() {
        return getPortal();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String value9() {
        return getSsid();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EmailsRecord value1(Integer value) {
        // Delegates to the named setter, so changes made through valueN mark the same field
        // changed as setX would.
        setId(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EmailsRecord value2(String value) {
        setAddress(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EmailsRecord value3(String value) {
        setSubject(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EmailsRecord value4(LocalDateTime value) {
        setCreated(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EmailsRecord value5(String value) {
        setBody(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EmailsRecord value6(Domain value) {
        setDomain(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EmailsRecord value7(Domain value) {
        setGeoDomain(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EmailsRecord value8(String value) {
        setPortal(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EmailsRecord value9(String value) {
        setSsid(value);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EmailsRecord values(Integer value1, String value2, String value3, LocalDateTime value4, String value5, Domain value6, Domain value7, String value8, String value9) {
        // Sets columns in positional order; each argument must line up with the Record9 type
        // parameter at the same position.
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
     * Create a detached EmailsRecord
     */
    public EmailsRecord() {
        // Detached record: it is not tied to a connection until attached, so store or refresh
        // cannot run on it yet.
        super(Emails.EMAILS);
    }

    /**
     * Create a detached, initialised EmailsRecord
     */
    public EmailsRecord(Integer id, String address, String subject, LocalDateTime created, String body, Domain domain, Domain geoDomain, String portal, String ssid) {
        // Values go in by index 0..8; parameter order must match the column order of the emails
        // table.
        super(Emails.EMAILS);

        set(0, id);
        set(1, address);
        set(2, subject);
        set(3, created);
        set(4, body);
        set(5, domain);
        set(6, geoDomain);
        set(7, portal);
        set(8, ssid);
    }
}
