/*
 * Describes the job_param table for jOOQ queries. It has a non-null integer identity id, a job_id
 * of up to 36 characters and a param_name of up to 128. Its one foreign key, JOB_ID_FK, points at
 * job_batch, and jobBatch() turns that key into a join path to JobBatch. Aliasing, renaming and
 * the child/foreign-key path constructor follow the same rules as in JobBatch, with JOB_PARAM as
 * the base table.
 */
package org.cyberix.softwlc.generated.tables;

import java.util.Arrays;
import java.util.List;

import org.cyberix.softwlc.generated.DefaultSchema;
import org.cyberix.softwlc.generated.Keys;
import org.cyberix.softwlc.generated.tables.records.JobParamRecord;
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

/**
 * Параметры для задачи.
 */
public class JobParam extends TableImpl<JobParamRecord> {

    private static final long serialVersionUID = 1;

    /**
     * The reference instance of <code>job_param</code>
     */
    public static final JobParam JOB_PARAM = new JobParam();

    @Override
    public Class<JobParamRecord> getRecordType() {
        return JobParamRecord.class;
    }

    /**
     * The column <code>job_param.id</code>.
     */
    public final TableField<JobParamRecord, Integer> ID = createField(DSL.name("id"), SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>job_param.job_id</code>.
     */
    public final TableField<JobParamRecord, String> JOB_ID = createField(DSL.name("job_id"), SQLDataType.VARCHAR(36).nullable(false), this, "");

    /**
     * The column <code>job_param.param_name</code>.
     */
    public final TableField<JobParamRecord, String> PARAM_NAME = createField(DSL.name("param_name"), SQLDataType.VARCHAR(128).nullable(false), this, "");

    private JobParam(Name alias, Table<JobParamRecord> aliased) {
        this(alias, aliased, null);
    }

    private JobParam(Name alias, Table<JobParamRecord> aliased, Field<?>[] parameters) {
        // Its only caller passes null parameters, so this reference is a plain table and not a
        // table-valued function call.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table());
    }

    /**
     * Create an aliased <code>job_param</code> table reference
     */
    public JobParam(String alias) {
        this(DSL.name(alias), JOB_PARAM);
    }

    /**
     * Create an aliased <code>job_param</code> table reference
     */
    public JobParam(Name alias) {
        this(alias, JOB_PARAM);
    }

    /**
     * Create a <code>job_param</code> table reference
     */
    public JobParam() {
        this(DSL.name("job_param"), null);
    }

    public <O extends org.jooq.Record> JobParam(Table<O> child, ForeignKey<O, JobParamRecord> key) {
        // ParamValue.jobParam uses this to build the path from param_value through PARAM_ID_FK
        // back to this table.
        super(child, key, JOB_PARAM);
    }

    @Override
    public Schema getSchema() {
        return DefaultSchema.DEFAULT_SCHEMA;
    }

    @Override
    public Identity<JobParamRecord, Integer> getIdentity() {
        return (Identity<JobParamRecord, Integer>) super.getIdentity();
    }

    @Override
    public UniqueKey<JobParamRecord> getPrimaryKey() {
        // CONSTRAINT_57 is also the only entry getKeys reports, so it is both the primary key and
        // the sole unique key.
        return Keys.CONSTRAINT_57;
    }

    @Override
    public List<UniqueKey<JobParamRecord>> getKeys() {
        return Arrays.asList(Keys.CONSTRAINT_57);
    }

    @Override
    public List<ForeignKey<JobParamRecord, ?>> getReferences() {
        return Arrays.asList(Keys.JOB_ID_FK);
    }

    /**
     * Cached join path to job_batch; being transient it is null again after deserialization, and
     * jobBatch then rebuilds it.
     */
    private transient JobBatch _jobBatch;

    public JobBatch jobBatch() {
        // Built on the first call and reused afterwards; the path hangs off this instance, so an
        // aliased JobParam builds its own path from that alias.
        if (_jobBatch == null)
            _jobBatch = new JobBatch(this, Keys.JOB_ID_FK);

        return _jobBatch;
    }

    @Override
    public JobParam as(String alias) {
        // Aliases this instance, so aliases of aliases nest, and the new reference starts without
        // a cached jobBatch path.
        return new JobParam(DSL.name(alias), this);
    }

    @Override
    public JobParam as(Name alias) {
        return new JobParam(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public JobParam rename(String name) {
        return new JobParam(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public JobParam rename(Name name) {
        return new JobParam(name, null);
    }

    // -------------------------------------------------------------------------
    // Row3 type methods
    // -------------------------------------------------------------------------

    @Override
    public Row3<Integer, String, String> fieldsRow() {
        // Columns are created in the order id, job_id, param_name, matching Integer, String,
        // String; keep this Row3 type in step with them.
        return (Row3) super.fieldsRow();
    }
}
