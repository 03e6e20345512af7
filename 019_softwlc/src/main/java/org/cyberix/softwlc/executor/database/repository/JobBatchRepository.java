/*
 * Declares the storage operations for job batches and their execution events. It saves a batch
 * with its parameters, records or updates one event per scheduler and job id with result data and
 * failure reasons, pages and counts events, and deletes them. resultData is passed as key/value
 * entries, and each value is looked up by its key.
 */
package org.cyberix.softwlc.executor.database.repository;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.cyberix.softwlc.executor.database.pojo.JobBatch;
import org.cyberix.softwlc.executor.database.pojo.JobEvent;
import org.springframework.batch.core.BatchStatus;

public interface JobBatchRepository {

    boolean isExists(String schedulerId);

    void updateById(String schedulerId,
                    String jobId,
                    Set<Map.Entry<String, Object>> resultData,
                    BatchStatus status,
                    List<Throwable> failureReasons);

    void insertById(String schedulerId,
                    String jobId,
                    Set<Map.Entry<String, Object>> resultData,
                    BatchStatus status,
                    List<Throwable> failureReasons);

    List<JobEvent> findJobsBySchedulerId(String schedulerId, int count, int offset);

    Optional<JobEvent> findLastJobBySchedulerId(String schedulerId);

    Long countLastJobStatusIsFailed(String domain, String schedulerId);

    Long countAllJobs(String domain, String schedulerId);

    String deleteJobBySchedulerId(String schedulerId);

    void save(JobBatch jobBatch);

    void deleteAll();
}
