package org.cyberix.softwlc.jobs.client;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

import org.cyberix.softwlc.jobs.client.model.JobEvent;
import org.cyberix.softwlc.jobs.client.model.JobIdentity;
import org.cyberix.softwlc.jobs.client.model.JobParams;
import org.cyberix.softwlc.jobs.client.model.JobStatus;

/**
 * Client of the jobs executor's REST API under /executor.
 */
public class ExecutorApi {

    private final ApiClient apiClient;

    public ExecutorApi() {
        this(new ApiClient());
    }

    public ExecutorApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    /**
     * POST /executor: runs the job that the scheduler fired.
     */
    public void executeNewJob(JobParams jobParams) throws ApiException {
        apiClient.invokeAPI("POST", "/executor", jobParams, new TypeReference<Void>() { });
    }

    /**
     * POST /executor/status: the last status of each given job run.
     */
    public List<JobStatus> getJobsStatusList(List<JobIdentity> jobIdentities) throws ApiException {
        return apiClient.invokeAPI("POST", "/executor/status", jobIdentities, new TypeReference<List<JobStatus>>() { });
    }

    /**
     * GET /executor/jobs/failed: how many schedules of the domain failed last time.
     *
     * @param schedulerId comma list of scheduler ids; empty for all
     */
    public Long getFailedJobsCount(String domain, String schedulerId) throws ApiException {
        return apiClient.invokeAPI("GET", "/executor/jobs/failed", null, new TypeReference<Long>() { },
                "domain", domain, "schedulerId", schedulerId);
    }

    /**
     * GET /executor/jobs: the run history of a schedule.
     */
    public List<JobEvent> getJobsBySchedulerId(String schedulerId, Integer count, Integer offset) throws ApiException {
        return apiClient.invokeAPI("GET", "/executor/jobs", null, new TypeReference<List<JobEvent>>() { },
                "schedulerId", schedulerId, "count", count, "offset", offset);
    }

    /**
     * DELETE /executor/schedules/{schedulerId}: drops the history of a schedule.
     *
     * @return the scheduler id the executor echoes
     */
    public String removeJob(String schedulerId) throws ApiException {
        return apiClient.invokeAPI("DELETE", "/executor/schedules/" + ApiClient.encode(schedulerId), null,
                new TypeReference<String>() { });
    }
}
