/*
 * Describes the public.file_chunks table for jOOQ: an identity resource_id, a start_offset and a
 * binary data column, all non-null. The static FILE_CHUNKS instance is the base table. as()
 * returns aliases that wrap the receiving table, rename() returns a fresh unaliased table, and the
 * foreign-key constructor builds path tables. files() follows Keys.CONSTRAINT_5E4, the only listed
 * reference, to a Files path table that it builds once per instance and then reuses.
 */
package org.cyberix.softwlc.notification.generated.tables;

import java.util.Arrays;
import java.util.List;

import org.cyberix.softwlc.notification.generated.Keys;
import org.cyberix.softwlc.notification.generated.Public;
import org.cyberix.softwlc.notification.generated.tables.records.FileChunksRecord;
import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Identity;
import org.jooq.Name;
import org.jooq.Row3;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.TableOptions;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

public class FileChunks extends TableImpl<FileChunksRecord> {

    private static final long serialVersionUID = 1L;

    public static final FileChunks FILE_CHUNKS = new FileChunks();

    public Class<FileChunksRecord> getRecordType() {
        return FileChunksRecord.class;
    }

    public final TableField<FileChunksRecord, Integer> RESOURCE_ID = createField(DSL.name("resource_id"), SQLDataType.INTEGER.nullable(false).identity(true), this, "");
    public final TableField<FileChunksRecord, Integer> START_OFFSET = createField(DSL.name("start_offset"), SQLDataType.INTEGER.nullable(false), this, "");
    public final TableField<FileChunksRecord, byte[]> DATA = createField(DSL.name("data"), SQLDataType.BLOB.nullable(false), this, "");

    /**
     * Cache for files(). It is transient, so serialization skips it and the next call rebuilds it.
     */
    private transient Files _files;

    private FileChunks(Name alias, Table<FileChunksRecord> aliased) {
        this(alias, aliased, null);
    }

    private FileChunks(Name alias, Table<FileChunksRecord> aliased, Field<?>[] parameters) {
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table());
    }

    public FileChunks(String alias) {
        this(DSL.name(alias), FILE_CHUNKS);
    }

    public FileChunks(Name alias) {
        this(alias, FILE_CHUNKS);
    }

    public FileChunks() {
        // A null aliased table makes this the base table named file_chunks; FILE_CHUNKS itself is
        // created through here.
        this(DSL.name("file_chunks"), null);
    }

    /**
     * Path constructor: the result stands for file_chunks as reached from child through key, with
     * FILE_CHUNKS as the path's target table.
     */
    public <O extends org.jooq.Record> FileChunks(Table<O> child, ForeignKey<O, FileChunksRecord> key) {
        super(child, key, FILE_CHUNKS);
    }

    @Override
    public Schema getSchema() {
        return Public.PUBLIC;
    }

    @Override
    public Identity<FileChunksRecord, Integer> getIdentity() {
        // The cast to an Integer identity relies on RESOURCE_ID being the column declared with
        // identity(true).
        return (Identity<FileChunksRecord, Integer>) super.getIdentity();
    }

    @Override
    public UniqueKey<FileChunksRecord> getPrimaryKey() {
        return Keys.CONSTRAINT_5E;
    }

    @Override
    public List<UniqueKey<FileChunksRecord>> getKeys() {
        return Arrays.<UniqueKey<FileChunksRecord>>asList(Keys.CONSTRAINT_5E);
    }

    @Override
    public List<ForeignKey<FileChunksRecord, ?>> getReferences() {
        return Arrays.<ForeignKey<FileChunksRecord, ?>>asList(Keys.CONSTRAINT_5E4);
    }

    public Files files() {
        if (_files == null)
            _files = new Files(this, Keys.CONSTRAINT_5E4);

        return _files;
    }

    @Override
    public FileChunks as(String alias) {
        return new FileChunks(DSL.name(alias), this);
    }

    @Override
    public FileChunks as(Name alias) {
        return new FileChunks(alias, this);
    }

    @Override
    public FileChunks rename(String name) {
        // Passing null instead of this yields an unaliased table under the new name rather than an
        // alias of this one.
        return new FileChunks(DSL.name(name), null);
    }

    @Override
    public FileChunks rename(Name name) {
        return new FileChunks(name, null);
    }

    @Override
    public Row3<Integer, Integer, byte[]> fieldsRow() {
        // Raw cast; Row3's type parameters must follow the field declaration order resource_id,
        // start_offset, data.
        return (Row3) super.fieldsRow();
    }
}
