/*
 * Declares extra repository queries over job batches, keyed mostly by a scheduler id. They cover
 * existence checks, updates of a batch's params, domain, status and errors, paged event listings,
 * lookups of the latest job and its status, counting latest failed jobs, and deletion. Only the
 * signatures are here; the implementing repository defines the query logic.
 */
package org.cyberix.softwlc.executor.database.repository;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.cyberix.softwlc.executor.database.pojo.JobBatch;
import org.cyberix.softwlc.executor.database.pojo.JobEvent;
import org.cyberix.softwlc.executor.database.pojo.JobStatus;
import org.cyberix.softwlc.executor.dto.schedule.JobIdentity;
import org.springframework.batch.core.BatchStatus;

public interface JobBatchRepositoryCustom {

    boolean isExists(
            final String schedulerId
    );

    /**
     * Params arrive as map entries and errors as a list, so one call records both the batch status
     * and any failures.
     */
    void updateById(
            final String schedulerId,
            final String domainId,
            final Set<Map.Entry<String, Object>> params,
            final BatchStatus status,
            final List<Throwable> exceptions
    );

    /**
     * Results are paged: skip entries are passed over, then at most limit are returned.
     */
    List<JobEvent> findJobsBySchedulerId(
            final String schedulerId,
            final int skip,
            final int limit
    );

    /**
     * Поиск последнего джоба по schedulerId
     */
    Optional<JobBatch> findLastJobBySchedulerId(
            final String schedulerId
    );

    /**
     * Нахождение статуса последнего джоба по идентификатору джоба
     */
    JobStatus findLastJobStatusByJobIdentity(
            final JobIdentity jobIdentity
    );

    /**
     * Расчёт последних джобов со статусом FAILED по идентификатору шедулера
     */
    Long countLastJobStatusIsFailed(
            final String schedulerId
    );

    String deleteJobBySchedulerId(
            final String schedulerId
    );

}
