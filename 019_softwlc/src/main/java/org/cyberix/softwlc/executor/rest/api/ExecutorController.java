/*
 * Exposes the executor's HTTP API under /executor. Job launches go to ExecutorJobService, while
 * listings, status lookups, counts and schedule removal go to JobBatchService, and file downloads
 * are streamed from ResourceManager. The controller holds no state beyond its three injected
 * services and a logger, so most requests are a single delegation. The exception is the download:
 * it validates the name, sets the headers and returns a body that Spring writes after the method
 * has returned.
 */
package org.cyberix.softwlc.executor.rest.api;

import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.cyberix.softwlc.executor.database.pojo.JobEvent;
import org.cyberix.softwlc.executor.database.pojo.JobStatus;
import org.cyberix.softwlc.executor.dto.schedule.JobIdentity;
import org.cyberix.softwlc.executor.dto.schedule.JobParams;
import org.cyberix.softwlc.executor.services.executor.ExecutorJobService;
import org.cyberix.softwlc.executor.services.executor.JobBatchService;
import org.cyberix.softwlc.executor.services.exporter.ReportExporterType;
import org.cyberix.softwlc.executor.services.resource.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@RestController
@RequestMapping("/executor")
public class ExecutorController {

    private final Logger logger = LoggerFactory.getLogger(ExecutorController.class);

    /**
     * Size in bytes of each chunk copied in downloadFile; a 10,000-byte file goes out as two full
     * 4096-byte writes followed by one of 1808 bytes.
     */
    public static final int BUFFER_SIZE = 4096;

    private final ExecutorJobService jobService;
    private final JobBatchService jobBatchService;
    private final ResourceManager resourceManager;

    @Autowired
    public ExecutorController(ExecutorJobService jobService, JobBatchService jobBatchService, ResourceManager resourceManager) {
        this.jobService = jobService;
        this.jobBatchService = jobBatchService;
        this.resourceManager = resourceManager;
    }

    /**
     * This controller is responsible for running a job from Scheduler
     *
     * @param job that should run
     */
    @PostMapping()
    public void executeJob(@RequestBody JobParams job) {
        // Answers with an empty success response even when nothing ran, because ExecutorJobService
        // returns null instead of throwing when the job is not registered or the launch fails, so
        // the outcome must be read back through /status.
        jobService.executeJob(job);
    }


    @GetMapping("/jobs")
    public List<JobEvent> getJobsBySchedulerId(@RequestParam(value = "schedulerId") String schedulerId,
                                               @RequestParam(value = "count") Integer jobsCount,
                                               @RequestParam(value = "offset") Integer jobsOffset) {
        // Both count and offset are required request parameters, so a request missing either is
        // rejected before this line; the paging itself happens in the repository query.
        return jobBatchService.getJobsBySchedulerId(schedulerId, jobsCount, jobsOffset);
    }

    @PostMapping("/status")
    public List<JobStatus> getJobStatus(@RequestBody List<JobIdentity> jobIdentityList) {
        return jobBatchService.getJobStatusesByJobIdentity(jobIdentityList);
    }

    @DeleteMapping("/schedules/{schedulerId}")
    public String removeJob(@PathVariable(name = "schedulerId") String schedulerId) {
        return jobBatchService.removeJobBySchedulerId(schedulerId);
    }

    @GetMapping("/jobs/failed")
    public Long getFailedJobsCount(@RequestParam String domain,
                                   @RequestParam(value = "schedulerId", defaultValue = "", required = false) String schedulerId) {
        // An absent schedulerId arrives here as an empty string, not null, and is passed on
        // unchanged; getAllJobsCount below requires the parameter instead.
        return jobBatchService.getFailedJobsCount(domain, schedulerId);
    }

    @GetMapping("/jobs/all")
    public Long getAllJobsCount(@RequestParam String domain, @RequestParam String schedulerId) {
        return jobBatchService.getAllJobsCount(domain, schedulerId);
    }

    /**
     * This controller is responsible for downloading files from the ResourceManager
     *
     * @param filename name of file with extension
     */
    @GetMapping(value = "/download", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public StreamingResponseBody downloadFile(HttpServletResponse response, @RequestParam String filename) {
        // The name is checked before any header is set or any stream opened, so a rejected name
        // gets a plain 400 response with no attachment headers.
        if (!isRelativeInsideBase(filename)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Invalid file name");
        }
        String extension = FilenameUtils.getExtension(filename);
        // The MIME type comes from the extension alone, for example 'pdf' from 'reports/a.pdf',
        // looked up through ReportExporterType.
        ReportExporterType exporterType = ReportExporterType.getExporterTypeByName(extension);
        response.setContentType(exporterType.getMimeType());
        response.setHeader("Content-Disposition", "attachment;filename=\"" + filename + "\"");

        // This lambda runs later, when Spring writes the response body, so the input stream is
        // opened and closed there rather than inside this method.
        return (outputStream) -> {
            byte[] buffer = new byte[BUFFER_SIZE];
            try (InputStream inputStream = resourceManager.getFileIO(filename)) {
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            } catch (Exception e) {
                // Once streaming has begun the status can no longer change, so the failure is only
                // logged and the client keeps whatever bytes were already written.
                logger.error("Error occurred during transfer streaming file content", e);
            }
        };
    }

    /**
     * Accepts only relative names that stay inside the base after normalization: null and names
     * containing a NUL character fail, normalize returns null when '..' climbs above the start,
     * and a non-zero prefix length marks an absolute or drive-qualified path. For example,
     * 'reports/a.pdf' passes, '../a.pdf' normalizes to null and fails, and '/tmp/a.pdf' has prefix
     * length 1 and fails.
     */
    private static boolean isRelativeInsideBase(String filename) {
        if (filename == null || filename.indexOf('\0') >= 0) {
            return false;
        }
        String normalized = FilenameUtils.normalize(filename);
        return normalized != null
                && FilenameUtils.getPrefixLength(filename) == 0
                && FilenameUtils.getPrefixLength(normalized) == 0;
    }
}
