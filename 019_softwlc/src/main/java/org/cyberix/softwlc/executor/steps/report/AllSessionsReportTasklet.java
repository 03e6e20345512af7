/*
 * Spring Batch tasklet that writes a report of all user sessions as CSV and records its e-mail
 * details for the job. It reads the required job parameters "domain" and "ssidType", and a period
 * taken either from an explicit START_DATE/END_DATE pair or from a named period counted back from
 * now, through the validation helpers inherited from NextOutputTasklet. Any missing value is
 * logged and raised as TracelessException. RadiusStorage then streams the report into the upload
 * stream given by ResourceManager, inside a zip archive when compressStoredFiles is set. Last, the
 * file name, MIME type, body and subject go into the job execution context.
 */
package org.cyberix.softwlc.executor.steps.report;

import java.io.OutputStream;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cyberix.softwlc.executor.dto.DateRange;
import org.cyberix.softwlc.executor.dto.Result;
import org.cyberix.softwlc.executor.dto.report.AllSessionRequest;
import org.cyberix.softwlc.executor.dto.schedule.Parameter;
import org.cyberix.softwlc.executor.misc.Period;
import org.cyberix.softwlc.executor.services.exporter.ReportExporterFactory;
import org.cyberix.softwlc.executor.services.exporter.ReportExporterType;
import org.cyberix.softwlc.executor.services.exporter.TypeReportExporterFactory;
import org.cyberix.softwlc.executor.services.resource.ResourceManager;
import org.cyberix.softwlc.executor.sql.RadiusStorage;
import org.cyberix.softwlc.executor.steps.JobsType;
import org.cyberix.softwlc.executor.steps.NextOutputTasklet;
import org.cyberix.softwlc.executor.steps.exception.TracelessException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class AllSessionsReportTasklet extends NextOutputTasklet
        implements Tasklet {
    private static final Logger logger = LoggerFactory.getLogger(AllSessionsReportTasklet.class);

    /**
     * Formats instants with second precision in the JVM default zone; the zone is required because
     * an Instant has no date fields of its own, and formatting it without one throws.
     */
    private static final DateTimeFormatter PERIOD_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                    .withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault());

    private static final String TASK_NAME = "report_all_session";

    /**
     * When true, the stored file gets the ZIP extension and MIME type and holds a single entry
     * named with the original CSV extension.
     */
    @Value("${services.report.allSessions.compress}")
    public boolean compressStoredFiles;

    private ResourceManager resourceManager;
    private RadiusStorage radiusStorage;

    @Autowired
    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * Injects the RadiusStorage that runs the session query and writes the report rows.
     */
    @Autowired
    public void setEmsStorage(RadiusStorage radiusStorage) {
        this.radiusStorage = radiusStorage;
    }

    @Override
    public void beforeStep(StepExecution stepExecution) { }

    @Override
    public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) {
        // The context comes from the job execution rather than the step, so the values put into it
        // below stay visible to later steps of the same job.
        StepExecution stepExecution = contribution.getStepExecution();
        JobParameters jobParameters = stepExecution.getJobParameters();
        ExecutionContext executionContext =
                stepExecution.getJobExecution().getExecutionContext();

        // The export format is fixed to CSV here; no format parameter is read.
        ReportExporterType reportExporterType = ReportExporterType.getExporterTypeByName("csv");

        // Парсим доменное имя
        String stringClassSimpleName = String.class.getSimpleName();
        // Parameters are looked up by name plus a type label; for plain strings the label is the
        // simple class name "String".
        Parameter domainParameter =
                getParameterWithNameAndType("domain", stringClassSimpleName);
        Result<String> domainResult = validateAndGetValue(domainParameter, jobParameters);
        if (domainResult.isErr()) {
            String errorMessage = "No domain was set for generating report: " + domainResult.getErr();
            logger.error(errorMessage);
            throw new TracelessException(errorMessage);
        }

        // Тип SSID
        Parameter ssidTypeParameter =
                getParameterWithNameAndType("ssidType", stringClassSimpleName);
        Result<String> ssidTypeResult = validateAndGetValue(ssidTypeParameter, jobParameters);
        if (ssidTypeResult.isErr()) {
            String errorMessage = "No ssid type was set for generating report: " + ssidTypeResult.getErr();
            logger.error(errorMessage);
            throw new TracelessException(errorMessage);
        }
        // ssidType is converted with Integer.parseInt further down. A non-numeric value throws
        // NumberFormatException before any file is opened, and that exception is not wrapped in
        // TracelessException.
        String ssidType = ssidTypeResult.unwrap();

        // Парсим период для отчета
        Result<DateRange> dateRangeResult = getDateRangeFromJobParameters(jobParameters);
        if (dateRangeResult.isErr()) {
            String errorMessage = "No period was set for generating report: " + dateRangeResult.getErr();
            logger.error(errorMessage);
            throw new TracelessException(errorMessage);
        }
        DateRange dateRange = dateRangeResult.unwrap();

        // The factory is given the exporter type, so RadiusStorage can create a CSV exporter for
        // the stream.
        ReportExporterFactory reportExporterFactory =
                new TypeReportExporterFactory(reportExporterType);

        AllSessionRequest allSessionRequest = new AllSessionRequest(
                domainResult.unwrap(),
                Integer.parseInt(ssidType),
                dateRange.getStartDate(),
                dateRange.getEndDate()
        );

        // The base name comes from the inherited helper, using the step execution and this task's
        // name.
        String reportName = getReportName(stepExecution, TASK_NAME);

        // Расширение будет меняться при включенном архивном режиме
        String reportFilenameWithExtension = reportName +
                "." + requestFiletype(reportExporterType.getTypeName());

        // try-with-resources closes the upload stream on both branches, including after a failure.
        try (OutputStream outputStream =
                     resourceManager.getUploadFileStream(reportFilenameWithExtension)) {
            if (compressStoredFiles) {
                String filenameWithOriginalExtension = reportName + "." + reportExporterType.getTypeName();
                ZipEntry zipEntry = new ZipEntry(filenameWithOriginalExtension);
                ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);
                // DEFLATED lets the entry's size and CRC be written after its data, so they need
                // not be known before the report is streamed.
                zipOutputStream.setMethod(ZipOutputStream.DEFLATED);
                zipOutputStream.putNextEntry(zipEntry);
                radiusStorage.createAllSessionReport(
                        reportExporterFactory,
                        allSessionRequest,
                        zipOutputStream
                );
                // finish() writes the zip's central directory without closing the underlying
                // stream, which the try block then closes. Without it the archive would be
                // incomplete.
                zipOutputStream.flush();
                zipOutputStream.finish();
            } else {
                radiusStorage.createAllSessionReport(
                        reportExporterFactory,
                        allSessionRequest,
                        outputStream
                );
            }
        } catch (Exception e) {
            // Any failure while writing is logged with its trace, then rethrown carrying only the
            // message, which fails the step.
            logger.error("Error print report into file", e);
            throw new TracelessException(e.getMessage());
        }

        // These keys are set only after the file has been fully written and closed.
        executionContext.put("attachment_filename", reportFilenameWithExtension);
        executionContext.put("mime_type", requestMimetype(reportExporterType.getMimeType()));

        sendReportEmailDetails(executionContext);

        stepExecution.setExitStatus(ExitStatus.COMPLETED);
        return RepeatStatus.FINISHED;
    }

    /**
     * Returns the ZIP extension when compression is on, otherwise the given one.
     */
    public String requestFiletype(String filetype) {
        return compressStoredFiles ? ReportExporterType.ZIP.getTypeName() : filetype;
    }

    /**
     * Returns the ZIP MIME type when compression is on, otherwise the given one.
     */
    public String requestMimetype(String mimetype) {
        return compressStoredFiles ? ReportExporterType.ZIP.getMimeType() : mimetype;
    }

    /**
     * Проверяет полученные из расписания параметры, и при необходимости
     * берет текущую дату как конец периода и вычисляет минусом начало
     * @param jobParameters параметры
     *                      поддерживаемые: dateRange, period
     * @return даты
     */
    private Result<DateRange> getDateRangeFromJobParameters(JobParameters jobParameters) {
        // Both bounds share the parameter name "dateRange" and differ only by their type label.
        Parameter endDateRange = getParameterWithNameAndType("dateRange", "END_DATE");
        Parameter startDateRange = getParameterWithNameAndType("dateRange", "START_DATE");
        Result<String> endDateRangeResult = validateAndGetValue(endDateRange, jobParameters);
        Result<String> startDateRangeResult = validateAndGetValue(startDateRange, jobParameters);

        // An explicit range is used only when both bounds are present. If either is missing, its
        // error is discarded and only the period parameter's error can be reported.
        if (!endDateRangeResult.isErr() && !startDateRangeResult.isErr()) {
            String endDate = endDateRangeResult.unwrap();
            String startDate = startDateRangeResult.unwrap();
            return new Result.Ok<>(new DateRange(startDate, endDate));
        } else {
            Parameter periodParameter =
                    getParameterWithNameAndType("period", String.class.getSimpleName());
            Result<String> periodResult = validateAndGetValue(periodParameter, jobParameters);
            if (periodResult.isErr()) {
                return new Result.Err<>(periodResult.getErr());
            }
            // The end is formatted from the current time before the calendar is handed to
            // Period.getDiffForName, whose returned calendar gives the start of the range.
            Calendar calendar = Calendar.getInstance();
            String endTime = PERIOD_FORMATTER.format(calendar.toInstant());
            String periodName = periodResult.unwrap();
            calendar = Period.getDiffForName(calendar, periodName);
            String startTime = PERIOD_FORMATTER.format(calendar.toInstant());
            return new Result.Ok<>(new DateRange(startTime, endTime));
        }
    }

    /**
     * Stores a fixed Russian-language body and the subject taken from the job type's description.
     */
    private void sendReportEmailDetails(ExecutionContext executionContext) {
        String body = "Отчет о всех сессиях пользователей приложен к письму";
        executionContext.put("body", body);
        executionContext.put("subject", JobsType.ALL_SESSIONS_REPORT.getDescription());
    }
}
