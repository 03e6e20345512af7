/*
 * Describes the public.incoming_events table for jOOQ and serves as its query handle. Rows carry a
 * non-null identity id, phone, event_type and time_updated (which defaults to CURRENT_TIMESTAMP),
 * plus nullable portal, ssid, domain, geo_domain and message. Domain and geo_domain are
 * VARCHAR(255) in the database but typed as Domain in Java, through a DomainConverter on each
 * column. getIndexes reports the domain and time_updated indexes from Indexes, and the primary key
 * Keys.CONSTRAINT_E7 is the only unique key. INCOMING_EVENTS is the base instance that aliases and
 * path tables point to.
 */
package org.cyberix.softwlc.notification.generated.tables;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.cyberix.softwlc.notification.database.jooq.converter.DomainConverter;
import org.cyberix.softwlc.notification.generated.Indexes;
import org.cyberix.softwlc.notification.generated.Keys;
import org.cyberix.softwlc.notification.generated.Public;
import org.cyberix.softwlc.notification.generated.tables.records.IncomingEventsRecord;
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

public class IncomingEvents extends TableImpl<IncomingEventsRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.incoming_events</code>
     */
    public static final IncomingEvents INCOMING_EVENTS = new IncomingEvents();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<IncomingEventsRecord> getRecordType() {
        // jOOQ uses this class to create a record for each fetched row of this table.
        return IncomingEventsRecord.class;
    }

    /**
     * The column <code>public.incoming_events.id</code>.
     */
    public final TableField<IncomingEventsRecord, Integer> ID = createField(DSL.name("id"), SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>public.incoming_events.phone</code>.
     */
    public final TableField<IncomingEventsRecord, String> PHONE = createField(DSL.name("phone"), SQLDataType.VARCHAR(16).nullable(false), this, "");

    /**
     * The column <code>public.incoming_events.event_type</code>.
     */
    public final TableField<IncomingEventsRecord, String> EVENT_TYPE = createField(DSL.name("event_type"), SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>public.incoming_events.time_updated</code>.
     */
    public final TableField<IncomingEventsRecord, LocalDateTime> TIME_UPDATED = createField(DSL.name("time_updated"), SQLDataType.LOCALDATETIME(6).nullable(false).defaultValue(DSL.field("CURRENT_TIMESTAMP", SQLDataType.LOCALDATETIME)), this, "");

    /**
     * The column <code>public.incoming_events.portal</code>.
     */
    public final TableField<IncomingEventsRecord, String> PORTAL = createField(DSL.name("portal"), SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>public.incoming_events.ssid</code>.
     */
    public final TableField<IncomingEventsRecord, String> SSID = createField(DSL.name("ssid"), SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>public.incoming_events.domain</code>.
     */
    public final TableField<IncomingEventsRecord, Domain> DOMAIN = createField(DSL.name("domain"), SQLDataType.VARCHAR(255), this, "", new DomainConverter());

    /**
     * The column <code>public.incoming_events.geo_domain</code>.
     */
    public final TableField<IncomingEventsRecord, Domain> GEO_DOMAIN = createField(DSL.name("geo_domain"), SQLDataType.VARCHAR(255), this, "", new DomainConverter());

    /**
     * The column <code>public.incoming_events.message</code>.
     */
    public final TableField<IncomingEventsRecord, String> MESSAGE = createField(DSL.name("message"), SQLDataType.VARCHAR(255), this, "");

    private IncomingEvents(Name alias, Table<IncomingEventsRecord> aliased) {
        // The table takes no parameters, so the parameter array is null.
        this(alias, aliased, null);
    }

    private IncomingEvents(Name alias, Table<IncomingEventsRecord> aliased, Field<?>[] parameters) {
        // The schema argument is null here; getSchema is overridden to supply Public.PUBLIC
        // instead.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table());
    }

    /**
     * Create an aliased <code>public.incoming_events</code> table reference
     */
    public IncomingEvents(String alias) {
        // Alias constructors wrap INCOMING_EVENTS, so the alias refers to the base table.
        this(DSL.name(alias), INCOMING_EVENTS);
    }

    /**
     * Create an aliased <code>public.incoming_events</code> table reference
     */
    public IncomingEvents(Name alias) {
        this(alias, INCOMING_EVENTS);
    }

    /**
     * Create a <code>public.incoming_events</code> table reference
     */
    public IncomingEvents() {
        // A null aliased table makes this the base table under its real name; INCOMING_EVENTS is
        // built this way.
        this(DSL.name("incoming_events"), null);
    }

    public <O extends org.jooq.Record> IncomingEvents(Table<O> child, ForeignKey<O, IncomingEventsRecord> key) {
        // Builds a path table reached from child through key, with INCOMING_EVENTS as the target.
        super(child, key, INCOMING_EVENTS);
    }

    @Override
    public Schema getSchema() {
        return Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // Lists the domain and time_updated indexes; a new index must be declared in Indexes and
        // also added here to be reported for this table.
        return Arrays.<Index>asList(Indexes.INCOMING_EVENTS_BY_DOMAIN, Indexes.INCOMING_EVENTS_BY_TIME_UPDATED);
    }

    @Override
    public Identity<IncomingEventsRecord, Integer> getIdentity() {
        // The cast relies on ID, the only column declared with identity(true), being an Integer
        // identity.
        return (Identity<IncomingEventsRecord, Integer>) super.getIdentity();
    }

    @Override
    public UniqueKey<IncomingEventsRecord> getPrimaryKey() {
        return Keys.CONSTRAINT_E7;
    }

    @Override
    public List<UniqueKey<IncomingEventsRecord>> getKeys() {
        // The primary key is also the sole entry in the unique-key list.
        return Arrays.<UniqueKey<IncomingEventsRecord>>asList(Keys.CONSTRAINT_E7);
    }

    @Override
    public IncomingEvents as(String alias) {
        // Wraps this rather than INCOMING_EVENTS, so aliasing an alias nests the two.
        return new IncomingEvents(DSL.name(alias), this);
    }

    @Override
    public IncomingEvents as(Name alias) {
        return new IncomingEvents(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public IncomingEvents rename(String name) {
        // Null aliased gives an unaliased table under the new name, not an alias of this one.
        return new IncomingEvents(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public IncomingEvents rename(Name name) {
        return new IncomingEvents(name, null);
    }

    @Override
    public Row9<Integer, String, String, LocalDateTime, String, String, Domain, Domain, String> fieldsRow() {
        // Raw cast; Row9's type parameters follow the field declaration order id, phone,
        // event_type, time_updated, portal, ssid, domain, geo_domain, message. Adding or
        // reordering a field means changing this signature.
        return (Row9) super.fieldsRow();
    }
}
