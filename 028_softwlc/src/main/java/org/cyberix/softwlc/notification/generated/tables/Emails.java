/*
 * Describes the public.emails table to jOOQ so queries can name it and its nine typed columns.
 * Queries use the shared EMAILS instance or an alias made by as(), which wraps that instance;
 * rename() instead makes a separate table of the new name. ID is an identity column and CREATED
 * defaults to CURRENT_TIMESTAMP, so inserts may leave both to the database, while ADDRESS and
 * CREATED are not null. Keys, indexes and schema come from the Keys, Indexes and Public constants.
 */
package org.cyberix.softwlc.notification.generated.tables;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.cyberix.softwlc.notification.database.jooq.converter.DomainConverter;
import org.cyberix.softwlc.notification.generated.Indexes;
import org.cyberix.softwlc.notification.generated.Keys;
import org.cyberix.softwlc.notification.generated.Public;
import org.cyberix.softwlc.notification.generated.tables.records.EmailsRecord;
import org.cyberix.softwlc.notification.stats.Domain;
import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Identity;
import org.jooq.Index;
import org.jooq.Name;
import org.jooq.Row9;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.TableOptions;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

/**
 * Table metadata for public.emails; both domain columns are mapped to Domain through
 * DomainConverter.
 */
public class Emails extends TableImpl<EmailsRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.emails</code>
     */
    public static final Emails EMAILS = new Emails();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<EmailsRecord> getRecordType() {
        // Tells jOOQ to build EmailsRecord objects for rows of this table, including rows fetched
        // through an alias.
        return EmailsRecord.class;
    }

    /**
     * The column <code>public.emails.id</code>.
     */
    public final TableField<EmailsRecord, Integer> ID = createField(DSL.name("id"), SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>public.emails.address</code>.
     */
    public final TableField<EmailsRecord, String> ADDRESS = createField(DSL.name("address"), SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>public.emails.subject</code>.
     */
    public final TableField<EmailsRecord, String> SUBJECT = createField(DSL.name("subject"), SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>public.emails.created</code>.
     */
    public final TableField<EmailsRecord, LocalDateTime> CREATED = createField(DSL.name("created"), SQLDataType.LOCALDATETIME(6).nullable(false).defaultValue(DSL.field("CURRENT_TIMESTAMP", SQLDataType.LOCALDATETIME)), this, "");

    /**
     * The column <code>public.emails.body</code>.
     */
    public final TableField<EmailsRecord, String> BODY = createField(DSL.name("body"), SQLDataType.CLOB, this, "");

    /**
     * The column <code>public.emails.domain</code>.
     */
    public final TableField<EmailsRecord, Domain> DOMAIN = createField(DSL.name("domain"), SQLDataType.VARCHAR(255), this, "", new DomainConverter());

    /**
     * The column <code>public.emails.geo_domain</code>.
     */
    public final TableField<EmailsRecord, Domain> GEO_DOMAIN = createField(DSL.name("geo_domain"), SQLDataType.VARCHAR(255), this, "", new DomainConverter());

    /**
     * The column <code>public.emails.portal</code>.
     */
    public final TableField<EmailsRecord, String> PORTAL = createField(DSL.name("portal"), SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>public.emails.ssid</code>.
     */
    public final TableField<EmailsRecord, String> SSID = createField(DSL.name("ssid"), SQLDataType.VARCHAR(255), this, "");

    private Emails(Name alias, Table<EmailsRecord> aliased) {
        // Null parameters mean a plain table, not a table-valued function call.
        this(alias, aliased, null);
    }

    private Emails(Name alias, Table<EmailsRecord> aliased, Field<?>[] parameters) {
        // No schema is passed here; getSchema supplies public, and the comment is left empty.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table());
    }

    /**
     * Create an aliased <code>public.emails</code> table reference
     */
    public Emails(String alias) {
        // The alias wraps EMAILS, so the new reference still resolves to public.emails in SQL.
        this(DSL.name(alias), EMAILS);
    }

    /**
     * Create an aliased <code>public.emails</code> table reference
     */
    public Emails(Name alias) {
        this(alias, EMAILS);
    }

    /**
     * Create a <code>public.emails</code> table reference
     */
    public Emails() {
        // No aliased table: this builds the base table named emails, and is how EMAILS itself is
        // made.
        this(DSL.name("emails"), null);
    }

    /**
     * Used for a path from a child table through its foreign key to emails, as in implicit joins.
     */
    public <O extends org.jooq.Record> Emails(Table<O> child, ForeignKey<O, EmailsRecord> key) {
        super(child, key, EMAILS);
    }

    @Override
    public Schema getSchema() {
        return Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Both index constants come from Indexes; listing them here does not create them.
        return Arrays.<Index>asList(Indexes.EMAILS_BY_CREATED, Indexes.EMAILS_BY_DOMAIN);
    }

    @Override
    public Identity<EmailsRecord, Integer> getIdentity() {
        // Narrows the result to an Integer identity, matching ID, the only column declared
        // identity(true).
        return (Identity<EmailsRecord, Integer>) super.getIdentity();
    }

    @Override
    public UniqueKey<EmailsRecord> getPrimaryKey() {
        // The same constant is the sole entry of getKeys, so the primary key is the only unique
        // key known for this table.
        return Keys.CONSTRAINT_B;
    }

    @Override
    public List<UniqueKey<EmailsRecord>> getKeys() {
        return Arrays.<UniqueKey<EmailsRecord>>asList(Keys.CONSTRAINT_B);
    }

    @Override
    public Emails as(String alias) {
        // Passing this as the aliased table keeps the alias tied to this instance.
        return new Emails(DSL.name(alias), this);
    }

    @Override
    public Emails as(Name alias) {
        return new Emails(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public Emails rename(String name) {
        // Null aliased table: the result is a fresh table under the new name, not an alias of
        // emails.
        return new Emails(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public Emails rename(Name name) {
        return new Emails(name, null);
    }

    @Override
    public Row9<Integer, String, String, LocalDateTime, String, Domain, Domain, String, String> fieldsRow() {
        // The raw cast holds because the Row9 type arguments follow the column declaration order,
        // id through ssid; adding, removing or reordering a column means changing both.
        return (Row9) super.fieldsRow();
    }
}
