/*
 * Describes the public.files table to jOOQ: six typed columns, an identity on id, one primary key
 * and one index, with rows read into FilesRecord. The static FILES instance is the base that the
 * public constructors alias. as() wraps the instance it is called on, while rename() builds a new
 * unaliased table under another name. The constructor that takes a child table and foreign key
 * lets a query walk from a referencing row to its file. Query code builds on the column fields and
 * the key and index lookups below.
 */
package org.cyberix.softwlc.notification.generated.tables;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.cyberix.softwlc.notification.generated.Indexes;
import org.cyberix.softwlc.notification.generated.Keys;
import org.cyberix.softwlc.notification.generated.Public;
import org.cyberix.softwlc.notification.generated.tables.records.FilesRecord;
import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Identity;
import org.jooq.Index;
import org.jooq.Name;
import org.jooq.Row6;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.TableOptions;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

/**
 * Table metadata for public.files: one row per uploaded attachment, whose data lies in
 * file_chunks.
 */
public class Files extends TableImpl<FilesRecord> {

    /**
     * TableImpl is serializable, so table objects carry a fixed serial version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The reference instance of <code>public.files</code>
     */
    public static final Files FILES = new Files();

    /**
     * The class holding records for this type
     */
    @Override
    public Class<FilesRecord> getRecordType() {
        // jOOQ creates an instance of this class for each row fetched from the table.
        return FilesRecord.class;
    }

    /**
     * The column <code>public.files.id</code>.
     */
    public final TableField<FilesRecord, Integer> ID = createField(DSL.name("id"), SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>public.files.file_name</code>.
     */
    public final TableField<FilesRecord, String> FILE_NAME = createField(DSL.name("file_name"), SQLDataType.VARCHAR(255).nullable(false), this, "");

    /**
     * The column <code>public.files.mime_type</code>.
     */
    public final TableField<FilesRecord, String> MIME_TYPE = createField(DSL.name("mime_type"), SQLDataType.VARCHAR(255), this, "");

    /**
     * The column <code>public.files.size</code>.
     */
    public final TableField<FilesRecord, Long> SIZE = createField(DSL.name("size"), SQLDataType.BIGINT.nullable(false), this, "");

    /**
     * The column <code>public.files.chunk_size</code>.
     */
    public final TableField<FilesRecord, Integer> CHUNK_SIZE = createField(DSL.name("chunk_size"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>public.files.created</code>.
     */
    public final TableField<FilesRecord, LocalDateTime> CREATED = createField(DSL.name("created"), SQLDataType.LOCALDATETIME(6).nullable(false).defaultValue(DSL.field("CURRENT_TIMESTAMP", SQLDataType.LOCALDATETIME)), this, "");

    /**
     * An alias of a plain table has no parameters, so null is passed on for them.
     */
    private Files(Name alias, Table<FilesRecord> aliased) {
        this(alias, aliased, null);
    }

    /**
     * The schema argument is null here; getSchema supplies PUBLIC. Every constructor ends up here
     * or in the path constructor.
     */
    private Files(Name alias, Table<FilesRecord> aliased, Field<?>[] parameters) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table());
    }

    /**
     * Create an aliased <code>public.files</code> table reference
     */
    public Files(String alias) {
        // The alias is always taken against the shared FILES instance, whatever table the caller
        // holds.
        this(DSL.name(alias), FILES);
    }

    /**
     * Create an aliased <code>public.files</code> table reference
     */
    public Files(Name alias) {
        // Same as the String form, for a name that is already built, such as a quoted or qualified
        // one.
        this(alias, FILES);
    }

    /**
     * Create a <code>public.files</code> table reference
     */
    public Files() {
        // A null aliased table marks this as the table itself, named "files", rather than an alias
        // of another one.
        this(DSL.name("files"), null);
    }

    /**
     * Used by FileChunks.files() to navigate from a chunk to its file.
     */
    public <O extends org.jooq.Record> Files(Table<O> child, ForeignKey<O, FilesRecord> key) {
        // Builds the joined path from a child table through its foreign key, with FILES as the
        // table that the key points to.
        super(child, key, FILES);
    }

    /**
     * The schema comes from here because the constructors pass null for it.
     */
    @Override
    public Schema getSchema() {
        return Public.PUBLIC;
    }

    @Override
    public List<Index> getIndexes() {
        // FILES_BY_CREATED is the only index reported. A new list is built on each call.
        return Arrays.<Index>asList(Indexes.FILES_BY_CREATED);
    }

    /**
     * The unchecked cast holds because id is the one column declared with identity(true).
     */
    @Override
    public Identity<FilesRecord, Integer> getIdentity() {
        return (Identity<FilesRecord, Integer>) super.getIdentity();
    }

    /**
     * CONSTRAINT_5 is the primary key and also the only entry that getKeys reports.
     */
    @Override
    public UniqueKey<FilesRecord> getPrimaryKey() {
        return Keys.CONSTRAINT_5;
    }

    @Override
    public List<UniqueKey<FilesRecord>> getKeys() {
        return Arrays.<UniqueKey<FilesRecord>>asList(Keys.CONSTRAINT_5);
    }

    /**
     * Unlike the alias constructors, this aliases the current instance, so an alias of an alias
     * refers to its direct source.
     */
    @Override
    public Files as(String alias) {
        return new Files(DSL.name(alias), this);
    }

    @Override
    public Files as(Name alias) {
        return new Files(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public Files rename(String name) {
        return new Files(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public Files rename(Name name) {
        return new Files(name, null);
    }

    /**
     * The raw cast is sound because the row's types follow the declared field order: id,
     * file_name, mime_type, size, chunk_size, created.
     */
    @Override
    public Row6<Integer, String, String, Long, Integer, LocalDateTime> fieldsRow() {
        return (Row6) super.fieldsRow();
    }
}
