/*
 * Stores job batches, their parameters and their execution events in five tables through jOOQ,
 * taking a fresh connection from the injected data source on each call. save writes a JOB_BATCH
 * row, then one JOB_PARAM row per parameter name and one PARAM_VALUE row per value. insertById and
 * updateById write an EVENT row keyed by scheduler and job id, plus one EVENT_RESULT row linked by
 * event id. The find and count methods read these back, and deleteJobBySchedulerId removes them
 * children first. A caught SQLException is logged and rethrown as a TracelessException that
 * carries only its message.
 */
package org.cyberix.softwlc.executor.database.repository;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.cyberix.softwlc.executor.database.mapper.JobEventMapper;
import org.cyberix.softwlc.executor.database.pojo.JobBatch;
import org.cyberix.softwlc.executor.database.pojo.JobEvent;
import org.cyberix.softwlc.executor.dto.schedule.Value;
import org.cyberix.softwlc.executor.steps.exception.TracelessException;
import org.cyberix.softwlc.generated.Tables;
import org.jooq.DSLContext;
import org.jooq.Record1;
import org.jooq.SelectConditionStep;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository
public class JobBatchRepositoryCustomImpl implements JobBatchRepository {

    private static final Logger log = LoggerFactory.getLogger(JobBatchRepositoryCustomImpl.class);
    /**
     * Each method opens a connection from this source in try-with-resources, so the connection is
     * closed when the method returns or throws.
     */
    private final DataSource dataSource;

    /**
     * The qualifier picks the bean named jobsDataSource when several DataSource beans exist.
     */
    public JobBatchRepositoryCustomImpl(@Qualifier("jobsDataSource") DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void insertById(String schedulerId,
                           String jobId,
                           Set<Map.Entry<String, Object>> resultData,
                           BatchStatus status,
                           List<Throwable> failureReasons
    ) {
        try (Connection connection = dataSource.getConnection()) {
            DSLContext context = DSL.using(connection);

            // Failure messages are joined with semicolons: messages "timeout" and "disk full" give
            // "timeout;disk full". An empty list gives an empty string, and a null message becomes
            // the text "null".
            String failureReason = failureReasons.stream()
                    .map(Throwable::getMessage)
                    .collect(Collectors.joining(";"));

            // The event row must be written first, because its generated ID, returned here, is the
            // link stored in the result row written next.
            int eventId = context.insertInto(Tables.EVENT,
                            Tables.EVENT.BATCH_ID,
                            Tables.EVENT.JOB_ID,
                            Tables.EVENT.STATUS,
                            Tables.EVENT.EXECUTION_DATE,
                            Tables.EVENT.FAILURE_REASON
                    )
                    .values(schedulerId, jobId, status.toString(),
                            new Timestamp(new Date().getTime()), failureReason)
                    .returningResult(Tables.EVENT.ID)
                    .fetch()
                    .get(0).component1();

            // Each result column takes the value under its matching key in resultData, or an empty
            // string when that key is absent.
            context.insertInto(Tables.EVENT_RESULT,
                            Tables.EVENT_RESULT.EVENT_ID,
                            Tables.EVENT_RESULT.OUTPUT,
                            Tables.EVENT_RESULT.ATTACHMENT_FILENAME,
                            Tables.EVENT_RESULT.MIME_TYPE,
                            Tables.EVENT_RESULT.SUBJECT,
                            Tables.EVENT_RESULT.BODY
                    )
                    .values(
                            eventId,
                            getResultDataParamByName(resultData, "output"),
                            getResultDataParamByName(resultData, "attachment_filename"),
                            getResultDataParamByName(resultData, "mime_type"),
                            getResultDataParamByName(resultData, "subject"),
                            getResultDataParamByName(resultData, "body")
                    )
                    .execute();
        } catch (SQLException e) {
            // The new exception receives only the message text; the full exception with its stack
            // trace is logged here just before.
            log.error("Error while inserting job: ", e);
            throw new TracelessException(e.getLocalizedMessage());
        }
    }


    @Override
    public void updateById(String schedulerId,
                           String jobId,
                           Set<Map.Entry<String, Object>> resultData,
                           BatchStatus status,
                           List<Throwable> failureReasons
    ) {
        try (Connection connection = dataSource.getConnection()) {
            DSLContext context = DSL.using(connection);

            String failureReason = failureReasons.stream()
                    .map(Throwable::getMessage)
                    .collect(Collectors.joining(";"));

            // The lookup and both updates run in one jOOQ transaction, so they commit together or
            // all roll back if the lambda throws.
            context.transaction(configuration -> {
                DSLContext dslContext = DSL.using(configuration);

                // fetchOne expects at most one event per scheduler and job id pair; jOOQ throws if
                // more rows match.
                Integer eventId = dslContext
                        .select(Tables.EVENT.ID)
                        .from(Tables.EVENT)
                        .where(Tables.EVENT.BATCH_ID.eq(schedulerId))
                        .and(Tables.EVENT.JOB_ID.eq(jobId))
                        .fetchOne(Tables.EVENT.ID);

                // The execution date is reset to now, so the updated event sorts as newest in
                // findJobsBySchedulerId and counts as latest in countLastJobStatusIsFailed.
                dslContext.update(Tables.EVENT)
                        .set(Tables.EVENT.STATUS, status.toString())
                        .set(Tables.EVENT.EXECUTION_DATE, new Timestamp(new Date().getTime()))
                        .set(Tables.EVENT.FAILURE_REASON, failureReason)
                        .where(Tables.EVENT.ID.eq(eventId))
                        .execute();

                // All five result columns are overwritten, so a key missing from resultData sets
                // its column to an empty string instead of keeping the stored value.
                dslContext.update(Tables.EVENT_RESULT)
                        .set(Tables.EVENT_RESULT.OUTPUT, getResultDataParamByName(resultData, "output"))
                        .set(Tables.EVENT_RESULT.ATTACHMENT_FILENAME, getResultDataParamByName(resultData, "attachment_filename"))
                        .set(Tables.EVENT_RESULT.MIME_TYPE, getResultDataParamByName(resultData, "mime_type"))
                        .set(Tables.EVENT_RESULT.SUBJECT, getResultDataParamByName(resultData, "subject"))
                        .set(Tables.EVENT_RESULT.BODY, getResultDataParamByName(resultData, "body"))
                        .where(Tables.EVENT_RESULT.EVENT_ID.eq(eventId))
                        .execute();
            });
        } catch (SQLException e) {
            log.error("Error while updating job: ", e);
            throw new TracelessException(e.getLocalizedMessage());
        }
    }

    /**
     * Returns the value of the first entry whose key equals paramName, turned into text with
     * String.valueOf. For example, {output=42} gives "42", a null value gives "null", and no match
     * gives an empty string. If a key appears twice, the set's iteration order decides which value
     * wins.
     */
    private String getResultDataParamByName(Set<Map.Entry<String, Object>> resultData, String paramName) {
        return resultData.stream()
                .filter(item -> item.getKey().equals(paramName))
                .map(Map.Entry::getValue)
                .map(String::valueOf)
                .findFirst()
                .orElse("");
    }

    @Override
    public boolean isExists(String schedulerId) {
        try (Connection connection = dataSource.getConnection()) {
            DSLContext context = DSL.using(connection);

            // The count of matching JOB_BATCH rows is compared with zero, so duplicate rows still
            // give true.
            return context.select(DSL.count(Tables.JOB_BATCH.SCHEDULER_ID))
                    .from(Tables.JOB_BATCH)
                    .where(Tables.JOB_BATCH.SCHEDULER_ID.eq(schedulerId))
                    .fetch()
                    .get(0).component1() > 0;
        } catch (SQLException e) {
            log.error("Error while checking for exist: ", e);
            throw new TracelessException(e.getLocalizedMessage());
        }
    }

    @Override
    public String deleteJobBySchedulerId(String schedulerId) {
        try (Connection connection = dataSource.getConnection()) {
            DSLContext context = DSL.using(connection);

            // Event ids are collected first because result rows are found by event id, and those
            // rows must go before the events they point to.
            List<Integer> eventIds = context.selectFrom(Tables.EVENT)
                    .where(Tables.EVENT.BATCH_ID.eq(schedulerId))
                    .fetch()
                    .getValues(Tables.EVENT.ID, Integer.class);

            context.deleteFrom(Tables.EVENT_RESULT)
                    .where(Tables.EVENT_RESULT.EVENT_ID.in(eventIds))
                    .execute();

            context.deleteFrom(Tables.EVENT)
                    .where(Tables.EVENT.ID.in(eventIds))
                    .execute();

            // Parameters are matched by JOB_ID holding the scheduler id, the same value save
            // writes there; their values are deleted before the parameter rows.
            List<Integer> paramIds = context.selectFrom(Tables.JOB_PARAM)
                    .where(Tables.JOB_PARAM.JOB_ID.eq(schedulerId))
                    .fetch()
                    .getValues(Tables.JOB_PARAM.ID, Integer.class);

            context.deleteFrom(Tables.PARAM_VALUE)
                    .where(Tables.PARAM_VALUE.PARAM_ID.in(paramIds))
                    .execute();

            context.deleteFrom(Tables.JOB_PARAM)
                    .where(Tables.JOB_PARAM.ID.in(paramIds))
                    .execute();

            // The batch row goes last, after the events and parameters that refer to it. The
            // method always returns the input id, even when no batch row matched.
            context.deleteFrom(Tables.JOB_BATCH)
                    .where(Tables.JOB_BATCH.SCHEDULER_ID.eq(schedulerId))
                    .execute();

            return schedulerId;
        } catch (SQLException e) {
            log.error("Error while deleting job: ", e);
            throw new TracelessException(e.getLocalizedMessage());
        }
    }

    @Override
    public List<JobEvent> findJobsBySchedulerId(String schedulerId, int count, int offset) {
        try (Connection connection = dataSource.getConnection()) {
            DSLContext context = DSL.using(connection);

            // The inner join keeps only events that have a result row. Selecting every column of
            // both tables lets JobEventMapper read both from one record. Newest events come first,
            // and count with offset pages through them: count 10 and offset 20 return the 21st to
            // 30th newest.
            return context.select()
                    .from(Tables.EVENT)
                    .join(Tables.EVENT_RESULT)
                    .on(Tables.EVENT_RESULT.EVENT_ID.eq(Tables.EVENT.ID))
                    .where(Tables.EVENT.BATCH_ID.eq(schedulerId))
                    .orderBy(Tables.EVENT.EXECUTION_DATE.desc())
                    .limit(count)
                    .offset(offset)
                    .fetch(new JobEventMapper());
        } catch (SQLException e) {
            log.error("Error while searching jobs: ", e);
            throw new TracelessException(e.getLocalizedMessage());
        }
    }

    @Override
    public Optional<JobEvent> findLastJobBySchedulerId(String schedulerId) {
        try (Connection connection = dataSource.getConnection()) {
            DSLContext context = DSL.using(connection);

            // Only EVENT columns are read, and jOOQ's default mapping fills JobEvent instead of
            // JobEventMapper, so the result map is not filled from EVENT_RESULT. No events gives
            // an empty Optional.
            return context.selectFrom(Tables.EVENT)
                    .where(Tables.EVENT.BATCH_ID.eq(schedulerId))
                    .orderBy(Tables.EVENT.EXECUTION_DATE.desc())
                    .limit(1)
                    .fetchOptionalInto(JobEvent.class);
        } catch (SQLException e) {
            log.error("Error while searching job: ", e);
            throw new TracelessException(e.getLocalizedMessage());
        }
    }

    @Override
    public Long countLastJobStatusIsFailed(String domain, String schedulerId) {
        try (Connection connection = dataSource.getConnection()) {
            DSLContext context = DSL.using(connection);

            // Latest execution date per batch
            Table<?> latestEvents = context.select(Tables.EVENT.BATCH_ID, DSL.max(Tables.EVENT.EXECUTION_DATE).as("latest_execution"))
                    .from(Tables.EVENT)
                    .groupBy(Tables.EVENT.BATCH_ID)
                    .asTable("latest_events");

            // Joining on both batch id and the latest date keeps only each batch's newest event.
            // The parameter joins keep batches with some parameter value starting with domain, so
            // an empty domain matches every value. selectDistinct lists each batch once even when
            // several values match or two events share the latest date.
            SelectConditionStep<Record1<String>> query = context.selectDistinct(Tables.EVENT.BATCH_ID)
                    .from(Tables.EVENT)
                    .join(latestEvents)
                    .on(Tables.EVENT.BATCH_ID.eq(latestEvents.field(Tables.EVENT.BATCH_ID))
                            .and(Tables.EVENT.EXECUTION_DATE.eq(latestEvents.field("latest_execution", Timestamp.class))))
                    .join(Tables.JOB_PARAM)
                    .on(Tables.EVENT.BATCH_ID.eq(Tables.JOB_PARAM.JOB_ID))
                    .join(Tables.PARAM_VALUE)
                    .on(Tables.JOB_PARAM.ID.eq(Tables.PARAM_VALUE.PARAM_ID)
                            .and(Tables.PARAM_VALUE.PARAM_VALUE_.startsWith(domain)))
                    .where(Tables.EVENT.STATUS.eq(BatchStatus.FAILED.toString()));

            // schedulerId must not be null. An empty string counts across all batches, while "a,b"
            // restricts the count to batches a and b. The returned step is not reassigned because
            // jOOQ adds the condition to the same query object.
            if (!schedulerId.isEmpty()) {
                query.and(Tables.EVENT.BATCH_ID.in(Arrays.asList(schedulerId.split(","))));
            }

            // Counts the distinct batch ids the query returns, which is the number of batches
            // whose latest event has FAILED status.
            return (long) query.fetchCount();
        } catch (SQLException e) {
            log.error("Error while counting jobs: ", e);
            throw new TracelessException(e.getLocalizedMessage());
        }
    }

    @Override
    public Long countAllJobs(String domain, String schedulerId) {
        try (Connection connection = dataSource.getConnection()) {
            DSLContext context = DSL.using(connection);

            // Only events of this one batch are counted, and domain is not used.
            return context.select(DSL.count(Tables.EVENT.ID))
                    .from(Tables.EVENT)
                    .where(Tables.EVENT.BATCH_ID.eq(schedulerId))
                    .fetch()
                    .get(0).component1().longValue();
        } catch (SQLException e) {
            log.error("Error while count all jobs: ", e);
            throw new TracelessException(e.getLocalizedMessage());
        }
    }

    @Override
    public void save(JobBatch jobBatch) {
        try (Connection connection = dataSource.getConnection()) {
            DSLContext context = DSL.using(connection);

            // The batch row goes in first; its scheduler id then becomes the JOB_ID of each
            // parameter row.
            String schedulerId = jobBatch.getSchedulerId();

            context.insertInto(Tables.JOB_BATCH, Tables.JOB_BATCH.SCHEDULER_ID, Tables.JOB_BATCH.NAME)
                    .values(schedulerId, jobBatch.getName())
                    .execute();

            Map<String, List<Value>> params = jobBatch.getParams();

            for (String paramName : params.keySet()) {
                // Each parameter name gets one JOB_PARAM row whose generated ID links its values.
                // A name with an empty value list still gets its row.
                int paramId = context.insertInto(Tables.JOB_PARAM, Tables.JOB_PARAM.JOB_ID, Tables.JOB_PARAM.PARAM_NAME)
                        .values(schedulerId, paramName)
                        .returningResult(Tables.JOB_PARAM.ID)
                        .fetchOne().value1();

                for (Value value : params.get(paramName)) {
                    context.insertInto(Tables.PARAM_VALUE, Tables.PARAM_VALUE.PARAM_ID, Tables.PARAM_VALUE.TYPE, Tables.PARAM_VALUE.PARAM_VALUE_)
                            .values(paramId, value.getType(), value.getValue())
                            .execute();
                }
            }
        } catch (SQLException e) {
            log.error("Error while saving jobs: ", e);
            throw new TracelessException(e.getLocalizedMessage());
        }
    }

    @Override
    public void deleteAll() {
        try (Connection connection = dataSource.getConnection()) {
            DSLContext context = DSL.using(connection);

            // A single delete on JOB_BATCH with no condition. No other table is named here, unlike
            // deleteJobBySchedulerId, which clears events and parameters first.
            context.deleteFrom(Tables.JOB_BATCH).execute();
        } catch (SQLException e) {
            log.error("Error while deleting jobs: ", e);
            throw new TracelessException(e.getLocalizedMessage());
        }
    }
}
