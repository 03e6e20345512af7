/*
 * Turns one joined EVENT and EVENT_RESULT row into a JobEvent. The event columns fill its fields,
 * and the five result columns go into a map under the same keys the repository uses when it writes
 * result data.
 */
package org.cyberix.softwlc.executor.database.mapper;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.softwlc.executor.database.pojo.JobEvent;
import org.cyberix.softwlc.generated.Tables;
import org.jooq.Record;
import org.jooq.RecordMapper;
import org.springframework.batch.core.BatchStatus;

public class JobEventMapper implements RecordMapper<Record, JobEvent> {

    @Override
    public JobEvent map(Record record) {
        JobEvent jobEvent = new JobEvent();
        jobEvent.setId(record.get(Tables.EVENT.ID));
        jobEvent.setJobId(record.get(Tables.EVENT.JOB_ID));
        // The stored text is read back with BatchStatus.valueOf, so it must equal an enum constant
        // name. The repository writes it with status.toString(), and any other text throws
        // IllegalArgumentException.
        jobEvent.setStatus(BatchStatus.valueOf(record.get(Tables.EVENT.STATUS)));
        jobEvent.setExecutionDate(record.get(Tables.EVENT.EXECUTION_DATE));
        jobEvent.setFailureReason(record.get(Tables.EVENT.FAILURE_REASON));

        Map<String, Object> eventResult = new HashMap<>();
        eventResult.put("output", record.get(Tables.EVENT_RESULT.OUTPUT));
        eventResult.put("attachment_filename", record.get(Tables.EVENT_RESULT.ATTACHMENT_FILENAME));
        eventResult.put("mime_type", record.get(Tables.EVENT_RESULT.MIME_TYPE));
        eventResult.put("subject", record.get(Tables.EVENT_RESULT.SUBJECT));
        eventResult.put("body", record.get(Tables.EVENT_RESULT.BODY));

        jobEvent.setResult(eventResult);

        return jobEvent;
    }
}
