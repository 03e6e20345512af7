package org.cyberix.softwlc.generated;

import org.cyberix.softwlc.generated.tables.JobBatch;
import org.jooq.Index;
import org.jooq.OrderField;
import org.jooq.impl.DSL;
import org.jooq.impl.Internal;

/**
 * A class modelling indexes of tables of the default schema.
 */
@SuppressWarnings({"all", "unchecked", "rawtypes"})
public class Indexes {

    // -------------------------------------------------------------------------
    // INDEX definitions
    // -------------------------------------------------------------------------

    public static final Index SCHEDULER_ID_INDEX = Internal.createIndex(DSL.name("scheduler_id_index"), JobBatch.JOB_BATCH, new OrderField[] { JobBatch.JOB_BATCH.SCHEDULER_ID }, false);
}
