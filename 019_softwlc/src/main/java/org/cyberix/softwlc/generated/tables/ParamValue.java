/*
 * Describes the param_value table for jOOQ queries. It has a non-null integer identity id, an
 * integer param_id, a type of up to 128 characters and the stored value of up to 255. Because
 * PARAM_VALUE already names the static base-table instance, the param_value column is exposed as
 * PARAM_VALUE_. Its foreign key PARAM_ID_FK points at job_param, and jobParam() turns it into a
 * join path, so jobParam().jobBatch() reaches job_batch through both keys. Aliasing and renaming
 * behave as in the other table classes.
 */
package org.cyberix.softwlc.generated.tables;

import java.util.Arrays;
import java.util.List;

import org.cyberix.softwlc.generated.DefaultSchema;
import org.cyberix.softwlc.generated.Keys;
import org.cyberix.softwlc.generated.tables.records.ParamValueRecord;
import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Identity;
import org.jooq.Name;
import org.jooq.Row4;
import org.jooq.Schema;
import org.jooq.Table;
import org.jooq.TableField;
import org.jooq.TableOptions;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

/**
 * Значения параметра.
 */
public class ParamValue extends TableImpl<ParamValueRecord> {

    private static final long serialVersionUID = 1;

    /**
     * The reference instance of <code>param_value</code>
     */
    public static final ParamValue PARAM_VALUE = new ParamValue();

    @Override
    public Class<ParamValueRecord> getRecordType() {
        return ParamValueRecord.class;
    }

    /**
     * The column <code>param_value.id</code>.
     */
    public final TableField<ParamValueRecord, Integer> ID = createField(DSL.name("id"), SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>param_value.param_id</code>.
     */
    public final TableField<ParamValueRecord, Integer> PARAM_ID = createField(DSL.name("param_id"), SQLDataType.INTEGER.nullable(false), this, "");

    /**
     * The column <code>param_value.type</code>.
     */
    public final TableField<ParamValueRecord, String> TYPE = createField(DSL.name("type"), SQLDataType.VARCHAR(128).nullable(false), this, "");

    /**
     * The column <code>param_value.param_value</code>.
     */
    public final TableField<ParamValueRecord, String> PARAM_VALUE_ = createField(DSL.name("param_value"), SQLDataType.VARCHAR(255).nullable(false), this, "");

    private ParamValue(Name alias, Table<ParamValueRecord> aliased) {
        this(alias, aliased, null);
    }

    private ParamValue(Name alias, Table<ParamValueRecord> aliased, Field<?>[] parameters) {
        // A null schema and null parameters mean the schema comes from getSchema and the reference
        // is a plain table.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table());
    }

    /**
     * Create an aliased <code>param_value</code> table reference
     */
    public ParamValue(String alias) {
        this(DSL.name(alias), PARAM_VALUE);
    }

    /**
     * Create an aliased <code>param_value</code> table reference
     */
    public ParamValue(Name alias) {
        this(alias, PARAM_VALUE);
    }

    /**
     * Create a <code>param_value</code> table reference
     */
    public ParamValue() {
        this(DSL.name("param_value"), null);
    }

    public <O extends org.jooq.Record> ParamValue(Table<O> child, ForeignKey<O, ParamValueRecord> key) {
        // Builds a path table reached from child through key, with PARAM_VALUE as the target
        // table.
        super(child, key, PARAM_VALUE);
    }

    @Override
    public Schema getSchema() {
        return DefaultSchema.DEFAULT_SCHEMA;
    }

    @Override
    public Identity<ParamValueRecord, Integer> getIdentity() {
        // The cast to Integer follows from id being the column declared with identity(true).
        return (Identity<ParamValueRecord, Integer>) super.getIdentity();
    }

    @Override
    public UniqueKey<ParamValueRecord> getPrimaryKey() {
        return Keys.CONSTRAINT_4;
    }

    @Override
    public List<UniqueKey<ParamValueRecord>> getKeys() {
        return Arrays.asList(Keys.CONSTRAINT_4);
    }

    @Override
    public List<ForeignKey<ParamValueRecord, ?>> getReferences() {
        // The only outgoing reference, from param_id to job_param.
        return Arrays.asList(Keys.PARAM_ID_FK);
    }

    /**
     * Cached path to job_param; transient, so it is dropped on serialization and rebuilt on the
     * next jobParam call.
     */
    private transient JobParam _jobParam;

    public JobParam jobParam() {
        // Lazily builds the path on the first call. An alias made with as() is a new instance, so
        // it builds its own path from the aliased name.
        if (_jobParam == null)
            _jobParam = new JobParam(this, Keys.PARAM_ID_FK);

        return _jobParam;
    }

    @Override
    public ParamValue as(String alias) {
        return new ParamValue(DSL.name(alias), this);
    }

    @Override
    public ParamValue as(Name alias) {
        return new ParamValue(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public ParamValue rename(String name) {
        // A null aliased table makes the result stand alone under the new name.
        return new ParamValue(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public ParamValue rename(Name name) {
        return new ParamValue(name, null);
    }

    // -------------------------------------------------------------------------
    // Row4 type methods
    // -------------------------------------------------------------------------

    @Override
    public Row4<Integer, Integer, String, String> fieldsRow() {
        // Columns are created as id, param_id, type, param_value, which gives Integer, Integer,
        // String, String in this Row4.
        return (Row4) super.fieldsRow();
    }
}
