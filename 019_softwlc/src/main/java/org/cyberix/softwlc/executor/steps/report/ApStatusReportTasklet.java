/*
 * Spring Batch tasklet that writes a report on access point status for one domain and prepares the
 * e-mail that carries it. The format comes from the optional "reportFormat" job parameter and
 * falls back to CSV. The "domain" parameter is required, and without it the step fails with
 * TracelessException. CyberixStorage writes the report into an upload stream from ResourceManager
 * and returns counts of working, unavailable, problem and total access points. Those counts form
 * the e-mail body. The attachment name, MIME type, body and subject are stored in the job
 * execution context.
 */
package org.cyberix.softwlc.executor.steps.report;

import java.io.OutputStream;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.cyberix.softwlc.executor.dto.Result;
import org.cyberix.softwlc.executor.dto.report.ApStatusStatistics;
import org.cyberix.softwlc.executor.dto.schedule.Parameter;
import org.cyberix.softwlc.executor.services.exporter.ReportExporterFactory;
import org.cyberix.softwlc.executor.services.exporter.ReportExporterType;
import org.cyberix.softwlc.executor.services.exporter.TypeReportExporterFactory;
import org.cyberix.softwlc.executor.services.resource.ResourceManager;
import org.cyberix.softwlc.executor.sql.CyberixStorage;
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

public class ApStatusReportTasklet extends NextOutputTasklet
        implements Tasklet {
    private static final Logger logger = LoggerFactory.getLogger(ApStatusReportTasklet.class);

    private ResourceManager resourceManager;
    private CyberixStorage emsStorage;

    private static final String TASK_NAME = "report_ap_status";

    @Autowired
    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * Injects the CyberixStorage that builds the report and returns its statistics.
     */
    @Autowired
    public void setEmsStorage(CyberixStorage emsStorage) {
        this.emsStorage = emsStorage;
    }

    @Override
    public void beforeStep(StepExecution  stepExecution) {
        // Logs only the class's simple name when the step starts.
        logger.info(ApStatusReportTasklet.class.getSimpleName());
    }

    @Override
    public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) {
        StepExecution stepExecution = stepContribution.getStepExecution();
        JobParameters jobParameters = stepExecution.getJobParameters();
        ExecutionContext executionContext =
                stepExecution.getJobExecution().getExecutionContext();

        ReportExporterType reportExporterType = ReportExporterType.getExporterTypeByName("csv");

        // Парсим формат отчета
        Parameter reportTypeParameter =
                getParameterWithNameAndType("reportFormat", String.class.getSimpleName());
        Result<String> reportTypeResult = validateAndGetValue(reportTypeParameter, jobParameters);
        // A present reportFormat replaces the CSV default. Otherwise the error is logged as a
        // warning and CSV is kept.
        if (reportTypeResult.isOk()) {
            reportExporterType = ReportExporterType.getExporterTypeByName(reportTypeResult.unwrap());
        } else {
            logger.warn("Using default report type - CSV: " + reportTypeResult.getErr());
        }

        // The factory is built after the format is settled, so it uses the chosen type.
        ReportExporterFactory reportExporterFactory =
                new TypeReportExporterFactory(reportExporterType);

        // Парсим доменное имя
        Parameter domainParameter =
                getParameterWithNameAndType("domain", String.class.getSimpleName());
        Result<String> domainResult = validateAndGetValue(domainParameter, jobParameters);
        if (domainResult.isOk()) {

            String reportName = getReportName(stepExecution, TASK_NAME);
            // No compression here, so the extension is always the exporter type's own name.
            String reportFilenameWithExtension = reportName + "." + reportExporterType.getTypeName();

            try (OutputStream outputStream =
                         resourceManager.getUploadFileStream(reportFilenameWithExtension)) {
                // One call both writes the report and returns the counts used in the e-mail body.
                ApStatusStatistics apStatusStatistics = emsStorage.createApStatusReport(reportExporterFactory, domainResult.unwrap(), outputStream);

                // Called inside the try block, so the body and subject are stored only when the
                // report call returned without an exception.
                sendReportEmailDetails(executionContext, apStatusStatistics);

            } catch (Exception e) {
                logger.error("Error print report into file", e);
                throw new TracelessException(e.getMessage());
            }
            // The attachment keys are set after the stream has been closed by try-with-resources.
            executionContext.put("attachment_filename", reportFilenameWithExtension);
            executionContext.put("mime_type", reportExporterType.getMimeType());
            stepExecution.setExitStatus(ExitStatus.COMPLETED);
            return RepeatStatus.FINISHED;

        } else {
            // A missing domain fails the step before any file is created.
            String errorMessage = "No domain was set for generating report: " + domainResult.getErr();
            logger.error(errorMessage);
            throw new TracelessException(errorMessage);
        }
    }
    /**
     * Pattern is day/month/year and time, then the numeric offset (Z, for example +0300) and the
     * zone ID (VV) inside literal square brackets.
     */
    private static final DateTimeFormatter emailDateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss Z'['VV']'");

    private void sendReportEmailDetails(ExecutionContext executionContext, ApStatusStatistics apStatusStatistics) {
        // The current time in the JVM default zone stamps the moment the counts describe.
        ZonedDateTime zonedDateTime = ZonedDateTime.now();
        String body = "Состояние сети на " + zonedDateTime.format(emailDateTimeFormatter) + "\n" +
                "Доступных ТД - "                                         + apStatusStatistics.getApWorking() + "\n" +
                "Недоступных ТД - "                                       + apStatusStatistics.getApUnavailable() + "\n" +
                "ТД, доступных, но инициализированных с проблемами - "    + apStatusStatistics.getApWithProblems() + "\n" +
                "Всего ТД - "                                             + apStatusStatistics.getApTotal() + "\n" +
                "Подробный отчет приложен к письму";
        // Each count is on its own line of the body, followed by a closing line about the
        // attachment.
        executionContext.put("body", body);
        executionContext.put("subject", JobsType.AP_STATUS_REPORT.getDescription());
    }
}
