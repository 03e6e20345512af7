/*
 * Declares jOOQ key metadata for six tables: enforced single-column unique keys first, then
 * foreign keys that name those unique keys as their targets. The references form two chains ending
 * at job_batch: event_result to event to job_batch, and param_value to job_param to job_batch.
 * Both chains reach job_batch through its scheduler_id unique key rather than its id key.
 */
package org.cyberix.softwlc.generated;

import org.cyberix.softwlc.generated.tables.Attachment;
import org.cyberix.softwlc.generated.tables.Event;
import org.cyberix.softwlc.generated.tables.EventResult;
import org.cyberix.softwlc.generated.tables.JobBatch;
import org.cyberix.softwlc.generated.tables.JobParam;
import org.cyberix.softwlc.generated.tables.ParamValue;
import org.cyberix.softwlc.generated.tables.records.AttachmentRecord;
import org.cyberix.softwlc.generated.tables.records.EventRecord;
import org.cyberix.softwlc.generated.tables.records.EventResultRecord;
import org.cyberix.softwlc.generated.tables.records.JobBatchRecord;
import org.cyberix.softwlc.generated.tables.records.JobParamRecord;
import org.cyberix.softwlc.generated.tables.records.ParamValueRecord;
import org.jooq.ForeignKey;
import org.jooq.TableField;
import org.jooq.UniqueKey;
import org.jooq.impl.DSL;
import org.jooq.impl.Internal;

/**
 * A class modelling foreign key relationships and constraints of tables of 
 * the default schema.
 */
@SuppressWarnings({"all", "unchecked", "rawtypes"})
public class Keys {

    // -------------------------------------------------------------------------
    // UNIQUE and PRIMARY KEY definitions
    // -------------------------------------------------------------------------

    public static final UniqueKey<AttachmentRecord> CONSTRAINT_8 = Internal.createUniqueKey(Attachment.ATTACHMENT, DSL.name("CONSTRAINT_8"), new TableField[] { Attachment.ATTACHMENT.ID }, true);
    // Referenced by EVENT_ID_FK, so event_result.event_id values must match an event.ID.
    public static final UniqueKey<EventRecord> CONSTRAINT_5C = Internal.createUniqueKey(Event.EVENT, DSL.name("CONSTRAINT_5C"), new TableField[] { Event.EVENT.ID }, true);
    public static final UniqueKey<EventResultRecord> CONSTRAINT_3 = Internal.createUniqueKey(EventResult.EVENT_RESULT, DSL.name("CONSTRAINT_3"), new TableField[] { EventResult.EVENT_RESULT.ID }, true);
    public static final UniqueKey<JobBatchRecord> CONSTRAINT_5 = Internal.createUniqueKey(JobBatch.JOB_BATCH, DSL.name("CONSTRAINT_5"), new TableField[] { JobBatch.JOB_BATCH.ID }, true);
    // Second unique key on job_batch, over SCHEDULER_ID instead of ID. EVENT_BATCH_ID_FK and
    // JOB_ID_FK point here, so event.batch_id and job_param.job_id hold scheduler ids. For
    // example, an event with batch_id 42 links to the job_batch row whose SCHEDULER_ID is 42,
    // whatever that row's ID.
    public static final UniqueKey<JobBatchRecord> CONSTRAINT_56 = Internal.createUniqueKey(JobBatch.JOB_BATCH, DSL.name("CONSTRAINT_56"), new TableField[] { JobBatch.JOB_BATCH.SCHEDULER_ID }, true);
    // Target of PARAM_ID_FK, which links param_value rows to job_param by ID.
    public static final UniqueKey<JobParamRecord> CONSTRAINT_57 = Internal.createUniqueKey(JobParam.JOB_PARAM, DSL.name("CONSTRAINT_57"), new TableField[] { JobParam.JOB_PARAM.ID }, true);
    public static final UniqueKey<ParamValueRecord> CONSTRAINT_4 = Internal.createUniqueKey(ParamValue.PARAM_VALUE, DSL.name("CONSTRAINT_4"), new TableField[] { ParamValue.PARAM_VALUE.ID }, true);

    // -------------------------------------------------------------------------
    // FOREIGN KEY definitions
    // -------------------------------------------------------------------------

    public static final ForeignKey<EventRecord, JobBatchRecord> EVENT_BATCH_ID_FK = Internal.createForeignKey(Event.EVENT, DSL.name("event_batch_id_fk"), new TableField[] { Event.EVENT.BATCH_ID }, Keys.CONSTRAINT_56, new TableField[] { JobBatch.JOB_BATCH.SCHEDULER_ID }, true);
    // Each foreign key names its target through Keys.CONSTRAINT_*, a qualified reference the
    // compiler accepts even before that field's declaration. The unique keys must stay above these
    // lines, or static initialization would pass null as the referenced key.
    public static final ForeignKey<EventResultRecord, EventRecord> EVENT_ID_FK = Internal.createForeignKey(EventResult.EVENT_RESULT, DSL.name("event_id_fk"), new TableField[] { EventResult.EVENT_RESULT.EVENT_ID }, Keys.CONSTRAINT_5C, new TableField[] { Event.EVENT.ID }, true);
    public static final ForeignKey<JobParamRecord, JobBatchRecord> JOB_ID_FK = Internal.createForeignKey(JobParam.JOB_PARAM, DSL.name("job_id_fk"), new TableField[] { JobParam.JOB_PARAM.JOB_ID }, Keys.CONSTRAINT_56, new TableField[] { JobBatch.JOB_BATCH.SCHEDULER_ID }, true);
    // Completes the param chain: param_value.param_id leads to job_param.ID, and job_param.job_id
    // leads on to job_batch.SCHEDULER_ID.
    public static final ForeignKey<ParamValueRecord, JobParamRecord> PARAM_ID_FK = Internal.createForeignKey(ParamValue.PARAM_VALUE, DSL.name("param_id_fk"), new TableField[] { ParamValue.PARAM_VALUE.PARAM_ID }, Keys.CONSTRAINT_57, new TableField[] { JobParam.JOB_PARAM.ID }, true);
}
