/*
 * Describes the job_batch table for jOOQ queries. It has a non-null integer identity id, a
 * scheduler_id of up to 36 characters and a name of up to 32. JOB_BATCH is the base table, and
 * as() wraps the current reference under an alias. rename() builds a reference under a new name
 * that is not an alias of job_batch, and the child/foreign-key constructor builds a join path back
 * here from a referencing table. Keys, the index and the schema come from the shared Keys, Indexes
 * and DefaultSchema holders.
 */
package org.cyberix.softwlc.generated.tables;

import java.util.Arrays;
import java.util.List;

import org.cyberix.softwlc.generated.DefaultSchema;
import org.cyberix.softwlc.generated.Indexes;
import org.cyberix.softwlc.generated.Keys;
import org.cyberix.softwlc.generated.tables.records.JobBatchRecord;
import org.jooq.Field;
import org.jooq.ForeignKey;
import org.jooq.Identity;
import org.jooq.Index;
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
 * Контейнер с запусками скриптов.
 */
public class JobBatch extends TableImpl<JobBatchRecord> {

    private static final long serialVersionUID = 1;

    /**
     * The reference instance of <code>job_batch</code>
     */
    public static final JobBatch JOB_BATCH = new JobBatch();

    @Override
    public Class<JobBatchRecord> getRecordType() {
        return JobBatchRecord.class;
    }

    /**
     * The column <code>job_batch.id</code>.
     */
    public final TableField<JobBatchRecord, Integer> ID = createField(DSL.name("id"), SQLDataType.INTEGER.nullable(false).identity(true), this, "");

    /**
     * The column <code>job_batch.scheduler_id</code>.
     */
    public final TableField<JobBatchRecord, String> SCHEDULER_ID = createField(DSL.name("scheduler_id"), SQLDataType.VARCHAR(36).nullable(false), this, "");

    /**
     * The column <code>job_batch.name</code>.
     */
    public final TableField<JobBatchRecord, String> NAME = createField(DSL.name("name"), SQLDataType.VARCHAR(32).nullable(false), this, "");

    private JobBatch(Name alias, Table<JobBatchRecord> aliased) {
        this(alias, aliased, null);
    }

    private JobBatch(Name alias, Table<JobBatchRecord> aliased, Field<?>[] parameters) {
        // The schema argument is null, so the schema comes only from the getSchema override; the
        // empty comment and table options mark a plain table.
        super(alias, null, aliased, parameters, DSL.comment(""), TableOptions.table());
    }

    /**
     * Create an aliased <code>job_batch</code> table reference
     */
    public JobBatch(String alias) {
        this(DSL.name(alias), JOB_BATCH);
    }

    /**
     * Create an aliased <code>job_batch</code> table reference
     */
    public JobBatch(Name alias) {
        this(alias, JOB_BATCH);
    }

    /**
     * Create a <code>job_batch</code> table reference
     */
    public JobBatch() {
        this(DSL.name("job_batch"), null);
    }

    public <O extends org.jooq.Record> JobBatch(Table<O> child, ForeignKey<O, JobBatchRecord> key) {
        // Builds the path reached from child through key; JobParam.jobBatch calls it with
        // JOB_ID_FK so queries can join from job_param back here.
        super(child, key, JOB_BATCH);
    }

    @Override
    public Schema getSchema() {
        return DefaultSchema.DEFAULT_SCHEMA;
    }

    @Override
    public List<Index> getIndexes() {
        return Arrays.asList(Indexes.SCHEDULER_ID_INDEX);
    }

    @Override
    public Identity<JobBatchRecord, Integer> getIdentity() {
        // Narrowing to Integer matches the id column, which is declared with identity(true); the
        // cast is unchecked.
        return (Identity<JobBatchRecord, Integer>) super.getIdentity();
    }

    @Override
    public UniqueKey<JobBatchRecord> getPrimaryKey() {
        return Keys.CONSTRAINT_5;
    }

    @Override
    public List<UniqueKey<JobBatchRecord>> getKeys() {
        return Arrays.asList(Keys.CONSTRAINT_5, Keys.CONSTRAINT_56);
    }

    @Override
    public JobBatch as(String alias) {
        // Aliases this instance rather than JOB_BATCH, so calling as() on an already aliased
        // reference nests the aliases.
        return new JobBatch(DSL.name(alias), this);
    }

    @Override
    public JobBatch as(Name alias) {
        return new JobBatch(alias, this);
    }

    /**
     * Rename this table
     */
    @Override
    public JobBatch rename(String name) {
        // A null aliased table gives a standalone table under the new name that no longer refers
        // back to job_batch.
        return new JobBatch(DSL.name(name), null);
    }

    /**
     * Rename this table
     */
    @Override
    public JobBatch rename(Name name) {
        return new JobBatch(name, null);
    }

    // -------------------------------------------------------------------------
    // Row3 type methods
    // -------------------------------------------------------------------------

    @Override
    public Row3<Integer, String, String> fieldsRow() {
        // The raw cast holds because the columns are created in the order id, scheduler_id, name,
        // which matches Integer, String, String; adding or reordering columns means changing this
        // Row3 type too.
        return (Row3) super.fieldsRow();
    }
}
