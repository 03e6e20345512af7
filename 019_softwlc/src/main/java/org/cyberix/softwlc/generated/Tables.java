package org.cyberix.softwlc.generated;

import org.cyberix.softwlc.generated.tables.Attachment;
import org.cyberix.softwlc.generated.tables.Event;
import org.cyberix.softwlc.generated.tables.EventResult;
import org.cyberix.softwlc.generated.tables.JobBatch;
import org.cyberix.softwlc.generated.tables.JobParam;
import org.cyberix.softwlc.generated.tables.ParamValue;

/**
 * Convenience access to all tables in the default schema.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class Tables {

    /**
     * The table <code>attachment</code>.
     */
    public static final Attachment ATTACHMENT = Attachment.ATTACHMENT;

    /**
     * The table <code>event</code>.
     */
    public static final Event EVENT = Event.EVENT;

    /**
     * The table <code>event_result</code>.
     */
    public static final EventResult EVENT_RESULT = EventResult.EVENT_RESULT;

    /**
     * The table <code>job_batch</code>.
     */
    public static final JobBatch JOB_BATCH = JobBatch.JOB_BATCH;

    /**
     * The table <code>job_param</code>.
     */
    public static final JobParam JOB_PARAM = JobParam.JOB_PARAM;

    /**
     * The table <code>param_value</code>.
     */
    public static final ParamValue PARAM_VALUE = ParamValue.PARAM_VALUE;
}
