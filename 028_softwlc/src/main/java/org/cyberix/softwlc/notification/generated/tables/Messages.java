/*
 * Describes the public.messages table for jOOQ and is the handle queries use to read and write
 * message rows. Every row has a non-null identity id, domain, time_sent, time_updated and phone.
 * The rest are delivery counts, a status, gateway data and text columns, all of which may be null.
 * Columns whose Java type differs from the SQL type go through converters: domain and geo_domain
 * to Domain, and status from TINYINT to MessageStatus. getIndexes reports six indexes from
 * Indexes, and MESSAGES is the base instance that aliases and path tables refer to.
 */
package org.cyberix.softwlc.notification.generated.tables;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.cyberix.softwlc.notification.MessageStatus;
import org.cyberix.softwlc.notification.database.jooq.converter.DomainConverter;
import org.cyberix.softwlc.notification.generated.Indexes;
import org.cyberix.softwlc.notification.generated.Keys;
import org.cyberix.softwlc.notification.generated.Public;
import org.cyberix.softwlc.notification.generated.tables.records.MessagesRecord;
import org.cyberix.softwlc.notification.stats.Domain;
import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Identity;
import org.jooq.Index;
import org.jooq.Name;
import org.jooq.Row17;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.TableOptions;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.EnumConverter;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

public class Messages extends TableImpl<MessagesRecord> {

    private static final long serialVersionUID = 1L;

    public static final Messages MESSAGES = new Messages();

    public Class<MessagesRecord> getRecordType() {
        return MessagesRecord.class;
    }

    public final TableField<MessagesRecord, Integer> ID = createField(DSL.name("id"), SQLDataType.INTEGER.nullable(false).identity(true), this, "");
    /**
     * Stored as VARCHAR(255) but read and written as Domain through DomainConverter; unlike
     * geo_domain it must not be null.
     */
    public final TableField<MessagesRecord, Domain> DOMAIN = createField(DSL.name("domain"), SQLDataType.VARCHAR(255).nullable(false), this, "", new DomainConverter());
    public final TableField<MessagesRecord, Domain> GEO_DOMAIN = createField(DSL.name("geo_domain"), SQLDataType.VARCHAR(255), this, "", new DomainConverter());
    /**
     * time_sent and time_updated default to the database's CURRENT_TIMESTAMP when an insert leaves
     * them out, with microsecond precision.
     */
    public final TableField<MessagesRecord, LocalDateTime> TIME_SENT = createField(DSL.name("time_sent"), SQLDataType.LOCALDATETIME(6).nullable(false).defaultValue(DSL.field("CURRENT_TIMESTAMP", SQLDataType.LOCALDATETIME)), this, "");
    public final TableField<MessagesRecord, LocalDateTime> TIME_UPDATED = createField(DSL.name("time_updated"), SQLDataType.LOCALDATETIME(6).nullable(false).defaultValue(DSL.field("CURRENT_TIMESTAMP", SQLDataType.LOCALDATETIME)), this, "");
    public final TableField<MessagesRecord, String> PHONE = createField(DSL.name("phone"), SQLDataType.VARCHAR(16).nullable(false), this, "");
    public final TableField<MessagesRecord, Integer> PARTS_DELIVERED = createField(DSL.name("parts_delivered"), SQLDataType.INTEGER, this, "");
    public final TableField<MessagesRecord, Integer> PARTS_SENT = createField(DSL.name("parts_sent"), SQLDataType.INTEGER, this, "");
    /**
     * EnumConverter maps this TINYINT to MessageStatus by enum ordinal, as it does for numeric
     * columns. A stored 2 therefore reads as the constant at ordinal 2, so the constant order of
     * MessageStatus must match the codes in the column comment.
     */
    public final TableField<MessagesRecord, MessageStatus> STATUS = createField(DSL.name("status"), SQLDataType.TINYINT, this, "0 - failed; 1 - sent, 2 - delivered, 3 - confirmed", new EnumConverter(Byte.class, MessageStatus.class));
    public final TableField<MessagesRecord, String> PORTAL = createField(DSL.name("portal"), SQLDataType.VARCHAR(255), this, "");
    public final TableField<MessagesRecord, String> SSID = createField(DSL.name("ssid"), SQLDataType.VARCHAR(255), this, "");
    /**
     * Up to 65 characters; leads the messages_by_mid_and_phone index, with phone as its second
     * column.
     */
    public final TableField<MessagesRecord, String> MESSAGE_ID = createField(DSL.name("message_id"), SQLDataType.VARCHAR(65), this, "");
    public final TableField<MessagesRecord, Integer> CODE = createField(DSL.name("code"), SQLDataType.INTEGER, this, "");
    public final TableField<MessagesRecord, String> TEXT = createField(DSL.name("text"), SQLDataType.VARCHAR(255), this, "");
    public final TableField<MessagesRecord, String> TYPE = createField(DSL.name("type"), SQLDataType.VARCHAR(255), this, "");
    public final TableField<MessagesRecord, String> DESCRIPTION = createField(DSL.name("description"), SQLDataType.VARCHAR(255), this, "");
    /**
     * Limited to 30 characters, shorter than the other text columns.
     */
    public final TableField<MessagesRecord, String> GATEWAY_NAME = createField(DSL.name("gateway_name"), SQLDataType.VARCHAR(30), this, "");

    private Messages(Name alias, Table<MessagesRecord> aliased) {
        this(alias, aliased, null);
    }

    private Messages(Name alias, Table<MessagesRecord> aliased, Field<?>[] parameters) {
        // Schema is null here; getSchema supplies Public.PUBLIC.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table());
    }

    public Messages(String alias) {
        this(DSL.name(alias), MESSAGES);
    }

    public Messages(Name alias) {
        this(alias, MESSAGES);
    }

    public Messages() {
        // Null aliased makes this the base table; MESSAGES is created through here.
        this(DSL.name("messages"), null);
    }

    public <O extends org.jooq.Record> Messages(Table<O> child, ForeignKey<O, MessagesRecord> key) {
        // Path constructor for implicit joins from child along key, with MESSAGES as the target.
        super(child, key, MESSAGES);
    }

    @Override
    public Schema getSchema() {
        return Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Reports six indexes; an index declared in Indexes for this table is reported only once
        // it is added here.
        return Arrays.<Index>asList(Indexes.DOMAIN_IDX, Indexes.MESSAGES_BY_MID_AND_PHONE, Indexes.MESSAGES_BY_TIME_SENT_DOMAIN_STATUS, Indexes.SSID_TYPE_IDX, Indexes.STATUS_PHONE_IDX, Indexes.TYPE_IDX);
    }

    @Override
    public Identity<MessagesRecord, Integer> getIdentity() {
        // The cast relies on ID being the identity column and an Integer.
        return (Identity<MessagesRecord, Integer>) super.getIdentity();
    }

    @Override
    public UniqueKey<MessagesRecord> getPrimaryKey() {
        return Keys.CONSTRAINT_E;
    }

    @Override
    public List<UniqueKey<MessagesRecord>> getKeys() {
        return Arrays.<UniqueKey<MessagesRecord>>asList(Keys.CONSTRAINT_E);
    }

    @Override
    public Messages as(String alias) {
        return new Messages(DSL.name(alias), this);
    }

    @Override
    public Messages as(Name alias) {
        return new Messages(alias, this);
    }

    @Override
    public Messages rename(String name) {
        // Null aliased gives a fresh unaliased table with the new name.
        return new Messages(DSL.name(name), null);
    }

    @Override
    public Messages rename(Name name) {
        return new Messages(name, null);
    }

    @Override
    public Row17<Integer, Domain, Domain, LocalDateTime, LocalDateTime, String, Integer, Integer, MessageStatus, String, String, String, Integer, String, String, String, String> fieldsRow() {
        // Raw cast; Row17's parameters mirror the seventeen fields in declaration order, with
        // Domain for domain and geo_domain and MessageStatus for status. Any field change
        // therefore requires editing this signature.
        return (Row17) super.fieldsRow();
    }
}
