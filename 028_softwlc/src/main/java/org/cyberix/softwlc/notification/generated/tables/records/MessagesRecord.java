package org.cyberix.softwlc.notification.generated.tables.records;

import java.time.LocalDateTime;

import org.cyberix.softwlc.notification.MessageStatus;
import org.cyberix.softwlc.notification.generated.tables.Messages;
import org.cyberix.softwlc.notification.stats.Domain;
import org.jooq.Field;
import org.jooq.Record1;
import org.jooq.Record17;
import org.jooq.Row17;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * Записи таблицы сообщений в базе данных
 */
public class MessagesRecord extends UpdatableRecordImpl<MessagesRecord> implements Record17<Integer, Domain, Domain, LocalDateTime, LocalDateTime, String, Integer, Integer, MessageStatus, String, String, String, Integer, String, String, String, String> {

    /**
     * The column indexes used by get and set below (0 to 16) follow this order. It must match the
     * order of fields in Messages and in the Record17 type arguments, or values land in the wrong
     * columns.
     */
    private static final long serialVersionUID = 1L;

    /** Установить значение поля {@link Messages#ID} */
    public MessagesRecord setId(Integer value) {
        set(0, value);
        return this;
    }

    /**
     * Возвращает значение поля {@link Messages#ID}
     *
     * @return уникальный идентификатор сообщения
     */
    public Integer getId() {
        // The cast relies on index 0 being declared as Integer in Messages. A reordered table
        // breaks it at runtime, not at compile time.
        return (Integer) get(0);
    }

    /** Установить значение поля {@link Messages#DOMAIN} */
    public MessagesRecord setDomain(Domain value) {
        set(1, value);
        return this;
    }

    /**
     * Возвращает значение поля {@link Messages#DOMAIN}
     *
     * @return транспорт, по которому отправлено сообщение
     */
    public Domain getDomain() {
        // The transport the message went through. getGeoDomain() at index 2 has the same type, so
        // a swapped index would still compile.
        return (Domain) get(1);
    }

    /** Установить значение поля {@link Messages#GEO_DOMAIN} */
    public MessagesRecord setGeoDomain(Domain value) {
        set(2, value);
        return this;
    }

    /**
     * Возвращает значение поля {@link Messages#GEO_DOMAIN}
     *
     * @return гео-локация номера получателя сообщения
     */
    public Domain getGeoDomain() {
        return (Domain) get(2);
    }

    /** Установить значение поля {@link Messages#TIME_SENT} */
    public MessagesRecord setTimeSent(LocalDateTime value) {
        set(3, value);
        return this;
    }

    /**
     * Возвращает значение поля {@link Messages#TIME_SENT}
     *
     * @return когда сообщение был получено поставщиком
     */
    public LocalDateTime getTimeSent() {
        return (LocalDateTime) get(3);
    }

    /** Установить значение поля {@link Messages#TIME_UPDATED} */
    public MessagesRecord setTimeUpdated(LocalDateTime value) {
        set(4, value);
        return this;
    }

    /**
     * Возвращает значение поля {@link Messages#TIME_UPDATED}
     *
     * @return когда пришли последние обновления от поставщика
     */
    public LocalDateTime getTimeUpdated() {
        // Index 4. It shares the LocalDateTime type with TIME_SENT at index 3, so only the index
        // keeps the two apart.
        return (LocalDateTime) get(4);
    }

    /** Установить значение поля {@link Messages#PHONE} */
    public MessagesRecord setPhone(String value) {
        set(5, value);
        return this;
    }

    /**
     * Возвращает значение поля {@link Messages#PHONE}
     *
     * @return кому отправлено сообщение
     */
    public String getPhone() {
        return (String) get(5);
    }

    /** Установить значение поля {@link Messages#PARTS_DELIVERED} */
    public MessagesRecord setPartsDelivered(Integer value) {
        set(6, value);
        return this;
    }

    /**
     * Возвращает значение поля {@link Messages#PARTS_DELIVERED}
     *
     * @return сколько частей гарантированно доставлено абоненту
     */
    public Integer getPartsDelivered() {
        // Index 6. It shares the Integer type with PARTS_SENT at index 7, so a swapped index would
        // compile silently.
        return (Integer) get(6);
    }

    /** Установить значение поля {@link Messages#PARTS_SENT} */
    public MessagesRecord setPartsSent(Integer value) {
        set(7, value);
        return this;
    }

    /**
     * Возвращает значение поля {@link Messages#PARTS_SENT}
     *
     * @return сколько частей отослано поставщиком
     */
    public Integer getPartsSent() {
        return (Integer) get(7);
    }

    /** Установить значение поля {@link Messages#STATUS} */
    public MessagesRecord setStatus(MessageStatus value) {
        set(8, value);
        return this;
    }

    /**
     * Возвращает значение поля {@link Messages#STATUS}
     *
     * @return в каком статусе сейчас сообщение
     */
    public MessageStatus getStatus() {
        return (MessageStatus) get(8);
    }

    /** Установить значение поля {@link Messages#PORTAL} */
    public MessagesRecord setPortal(String value) {
        set(9, value);
        return this;
    }

    /**
     * Возвращает значение поля {@link Messages#PORTAL}
     *
     * @return через какой поставщик отправлено сообщение
     */
    public String getPortal() {
        return (String) get(9);
    }

    /** Установить значение поля {@link Messages#SSID} */
    public MessagesRecord setSsid(String value) {
        set(10, value);
        return this;
    }

    /**
     * Возвращает значение поля {@link Messages#SSID}
     *
     * @return бизнес-идентификатор сообщения
     */
    public String getSsid() {
        return (String) get(10);
    }

    /** Установить значение поля {@link Messages#MESSAGE_ID} */
    public MessagesRecord setMessageId(String value) {
        set(11, value);
        return this;
    }

    /**
     * Возвращает значение поля {@link Messages#MESSAGE_ID}
     *
     * @return идентификатор сообщения, если он присвоен поставщиком
     */
    public String getMessageId() {
        return (String) get(11);
    }

    /** Установить значение поля {@link Messages#CODE} */
    public MessagesRecord setCode(Integer value) {
        set(12, value);
        return this;
    }

    /**
     * Возвращает значение поля {@link Messages#CODE}
     *
     * @return numeric code of the failure
     */
    public Integer getCode() {
        // CODE, TEXT, TYPE and DESCRIPTION (indexes 12 to 15) together describe a failure and may
        // stay null when there is none.
        return (Integer) get(12);
    }

    /** Установить значение поля {@link Messages#TEXT} */
    public MessagesRecord setText(String value) {
        set(13, value);
        return this;
    }

    /**
     * Возвращает значение поля {@link Messages#TEXT}
     *
     * @return human-readable alphanumeric constant for failure
     */
    public String getText() {
        return (String) get(13);
    }

    /** Установить значение поля {@link Messages#TYPE} */
    public MessagesRecord setType(String value) {
        set(14, value);
        return this;
    }

    /**
     * Возвращает значение поля {@link Messages#TYPE}
     *
     * @return the class of the failure.
     */
    public String getType() {
        return (String) get(14);
    }

    /** Установить значение поля {@link Messages#DESCRIPTION} */
    public MessagesRecord setDescription(String value) {
        set(15, value);
        return this;
    }

    /**
     * Возвращает значение поля {@link Messages#DESCRIPTION}
     *
     * @return a description of the class for failures.
     */
    public String getDescription() {
        return (String) get(15);
    }

    /** Установить значение поля {@link Messages#GATEWAY_NAME} */
    public MessagesRecord setGatewayName(String value) {
        set(16, value);
        return this;
    }

    /**
     * Возвращает значение поля {@link Messages#GATEWAY_NAME}
     *
     * @return шлюз используемый для обработки сообщения
     */
    public String getGatewayName() {
        return (String) get(16);
    }

    // -------------------------------------------------------------------------
    // Primary key information
    // -------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public Record1<Integer> key() {
        // The raw cast is valid because the primary key of Messages is the single Integer column
        // ID.
        return (Record1) super.key();
    }

    // -------------------------------------------------------------------------
    // Record17 type implementation
    // -------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public Row17<Integer, Domain, Domain, LocalDateTime, LocalDateTime, String, Integer, Integer, MessageStatus, String, String, String, Integer, String, String, String, String> fieldsRow() {
        // The raw cast narrows the row to the 17 typed columns. It holds only while Messages
        // declares exactly these fields in this order.
        return (Row17) super.fieldsRow();
    }

    /** {@inheritDoc} */
    @Override
    public Row17<Integer, Domain, Domain, LocalDateTime, LocalDateTime, String, Integer, Integer, MessageStatus, String, String, String, Integer, String, String, String, String> valuesRow() {
        return (Row17) super.valuesRow();
    }

    /**
     * fieldN() must return the column stored at index N-1. For example, field1 is ID at index 0
     * and field17 is GATEWAY_NAME at index 16.
     */
    public Field<Integer> field1() {
        return Messages.MESSAGES.ID;
    }

    public Field<Domain> field2() {
        return Messages.MESSAGES.DOMAIN;
    }

    public Field<Domain> field3() {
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

    public Field<MessageStatus> field9() {
        return Messages.MESSAGES.STATUS;
    }

    public Field<String> field10() {
        return Messages.MESSAGES.PORTAL;
    }

    public Field<String> field11() {
        return Messages.MESSAGES.SSID;
    }

    public Field<String> field12() {
        return Messages.MESSAGES.MESSAGE_ID;
    }

    public Field<Integer> field13() {
        return Messages.MESSAGES.CODE;
    }

    public Field<String> field14() {
        return Messages.MESSAGES.TEXT;
    }

    public Field<String> field15() {
        return Messages.MESSAGES.TYPE;
    }

    public Field<String> field16() {
        return Messages.MESSAGES.DESCRIPTION;
    }

    public Field<String> field17() {
        return Messages.MESSAGES.GATEWAY_NAME;
    }

    /** {@inheritDoc} */
    @Override
    public Integer component1() {
        // componentN and valueN delegate to the named getters, so each index is declared in one
        // place only.
        return getId();
    }

    /** {@inheritDoc} */
    @Override
    public Domain component2() {
        return getDomain();
    }

    /** {@inheritDoc} */
    @Override
    public Domain component3() {
        return getGeoDomain();
    }

    /** {@inheritDoc} */
    @Override
    public LocalDateTime component4() {
        return getTimeSent();
    }

    /** {@inheritDoc} */
    @Override
    public LocalDateTime component5() {
        return getTimeUpdated();
    }

    /** {@inheritDoc} */
    @Override
    public String component6() {
        return getPhone();
    }

    /** {@inheritDoc} */
    @Override
    public Integer component7() {
        return getPartsDelivered();
    }

    /** {@inheritDoc} */
    @Override
    public Integer component8() {
        return getPartsSent();
    }

    /** {@inheritDoc} */
    @Override
    public MessageStatus component9() {
        return getStatus();
    }

    /** {@inheritDoc} */
    @Override
    public String component10() {
        return getPortal();
    }

    /** {@inheritDoc} */
    @Override
    public String component11() {
        return getSsid();
    }

    /** {@inheritDoc} */
    @Override
    public String component12() {
        return getMessageId();
    }

    /** {@inheritDoc} */
    @Override
    public Integer component13() {
        return getCode();
    }

    /** {@inheritDoc} */
    @Override
    public String component14() {
        return getText();
    }

    /** {@inheritDoc} */
    @Override
    public String component15() {
        return getType();
    }

    /** {@inheritDoc} */
    @Override
    public String component16() {
        return getDescription();
    }

    /** {@inheritDoc} */
    @Override
    public String component17() {
        return getGatewayName();
    }

    /** {@inheritDoc} */
    @Override
    public Integer value1() {
        return getId();
    }

    /** {@inheritDoc} */
    @Override
    public Domain value2() {
        return getDomain();
    }

    /** {@inheritDoc} */
    @Override
    public Domain value3() {
        return getGeoDomain();
    }

    /** {@inheritDoc} */
    @Override
    public LocalDateTime value4() {
        return getTimeSent();
    }

    /** {@inheritDoc} */
    @Override
    public LocalDateTime value5() {
        return getTimeUpdated();
    }

    /** {@inheritDoc} */
    @Override
    public String value6() {
        return getPhone();
    }

    /** {@inheritDoc} */
    @Override
    public Integer value7() {
        return getPartsDelivered();
    }

    /** {@inheritDoc} */
    @Override
    public Integer value8() {
        return getPartsSent();
    }

    /** {@inheritDoc} */
    @Override
    public MessageStatus value9() {
        return getStatus();
    }

    /** {@inheritDoc} */
    @Override
    public String value10() {
        return getPortal();
    }

    /** {@inheritDoc} */
    @Override
    public String value11() {
        return getSsid();
    }

    /** {@inheritDoc} */
    @Override
    public String value12() {
        return getMessageId();
    }

    /** {@inheritDoc} */
    @Override
    public Integer value13() {
        return getCode();
    }

    /** {@inheritDoc} */
    @Override
    public String value14() {
        return getText();
    }

    /** {@inheritDoc} */
    @Override
    public String value15() {
        return getType();
    }

    /** {@inheritDoc} */
    @Override
    public String value16() {
        return getDescription();
    }

    /** {@inheritDoc} */
    @Override
    public String value17() {
        return getGatewayName();
    }

    /** {@inheritDoc} */
    @Override
    public MessagesRecord value1(Integer value) {
        // Goes through the named setter, so jOOQ marks the field as changed, the same as calling
        // setId directly.
        setId(value);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public MessagesRecord value2(Domain value) {
        setDomain(value);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public MessagesRecord value3(Domain value) {
        setGeoDomain(value);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public MessagesRecord value4(LocalDateTime value) {
        setTimeSent(value);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public MessagesRecord value5(LocalDateTime value) {
        setTimeUpdated(value);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public MessagesRecord value6(String value) {
        setPhone(value);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public MessagesRecord value7(Integer value) {
        setPartsDelivered(value);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public MessagesRecord value8(Integer value) {
        setPartsSent(value);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public MessagesRecord value9(MessageStatus value) {
        setStatus(value);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public MessagesRecord value10(String value) {
        setPortal(value);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public MessagesRecord value11(String value) {
        setSsid(value);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public MessagesRecord value12(String value) {
        setMessageId(value);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public MessagesRecord value13(Integer value) {
        setCode(value);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public MessagesRecord value14(String value) {
        setText(value);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public MessagesRecord value15(String value) {
        setType(value);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public MessagesRecord value16(String value) {
        setDescription(value);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public MessagesRecord value17(String value) {
        setGatewayName(value);
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public MessagesRecord values(Integer value1, Domain value2, Domain value3, LocalDateTime value4, LocalDateTime value5, String value6, Integer value7, Integer value8, MessageStatus value9, String value10, String value11, String value12, Integer value13, String value14, String value15, String value16, String value17) {
        // Assigns all 17 values in column order. Each call marks its field as changed, including
        // fields set to null.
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

    /** Создайте отдельную запись MessagesRecord */
    public MessagesRecord() {
        // Binds the record to the Messages table. Without this, store(), key() and the field
        // lookups have no table to work against.
        super(Messages.MESSAGES);
    }

    /** Создайте запись MessagesRecord с заданными значениями всех полей */
    public MessagesRecord(Integer id, Domain domain, Domain geoDomain, LocalDateTime timeSent, LocalDateTime timeUpdated, String phone, Integer partsDelivered, Integer partsSent, MessageStatus status, String portal, String ssid, String messageId, Integer code, String text, String type, String description, String gatewayName) {
        // Every setter below runs, so all 17 fields count as changed, null ones included. A later
        // store() writes each of them.
        super(Messages.MESSAGES);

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
        setMessageId(messageId);
        setCode(code);
        setText(text);
        setType(type);
        setDescription(description);
        setGatewayName(gatewayName);
    }
}
