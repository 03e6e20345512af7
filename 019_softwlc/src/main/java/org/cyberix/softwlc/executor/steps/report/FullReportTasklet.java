package org.cyberix.softwlc.executor.steps.report;

import com.google.common.base.Strings;

import java.io.OutputStream;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimplePdfExporterConfiguration;

import org.cyberix.softwlc.executor.dto.Result;
import org.cyberix.softwlc.executor.dto.schedule.Parameter;
import org.cyberix.softwlc.executor.misc.Period;
import org.cyberix.softwlc.executor.misc.ReportCheckbox;
import org.cyberix.softwlc.executor.misc.TimeStep;
import org.cyberix.softwlc.executor.services.executor.FullReportCreator;
import org.cyberix.softwlc.executor.services.exporter.ReportExporterType;
import org.cyberix.softwlc.executor.services.resource.ResourceManager;
import org.cyberix.softwlc.executor.steps.JobsType;
import org.cyberix.softwlc.executor.steps.NextOutputTasklet;
import org.cyberix.softwlc.executor.steps.exception.TracelessException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Обработчик шага JasperReports
 */
public class FullReportTasklet extends NextOutputTasklet implements Tasklet {
    // логгер класса
    private static final Logger logger = LoggerFactory.getLogger(FullReportTasklet.class);
    // короткое имя задачи
    private static final String TASK_NAME = "full_report";
    // формат даты в тексте отправляемого письма
    private final DateTimeFormatter emailDateTimeFormatter =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss Z'['VV']'");

    // "менеджер", отвечающий за сохранение отгенерированных файлов отчетов
    private ResourceManager resourceManager;
    // "генератор", позволяющий создать fullReport
    private FullReportCreator fullReportCreator;

    @Autowired
    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    @Autowired
    public void setFullReportCreator(FullReportCreator fullReportCreator) {
        this.fullReportCreator = fullReportCreator;
    }

    @Override
    public void beforeStep(StepExecution stepExecution) {
        // вывод в логах имени шага
        logger.info(FullReportTasklet.class.getSimpleName());
    }

    @Override
    public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext)
            throws InterruptedException {
        // извлечение StepExecution из StepContribution (StepContribution -> StepExecution)
        StepExecution stepExecution = stepContribution.getStepExecution();
        // извлечение JobExecution из StepExecution (StepContribution -> StepExecution -> JobExecution)
        JobExecution jobExecution = stepExecution.getJobExecution();
        // извлечение JobParameters из JobExecution
        JobParameters jobParameters = jobExecution.getJobParameters();
        // извлечение ExecutionContext, в которую возможно занести
        ExecutionContext executionContext = jobExecution.getExecutionContext();

        // получения формата файла по имени
        ReportExporterType reportExporterType = ReportExporterType.getExporterTypeByName("pdf");
        // сборка имени отчета из информации о нем
        String reportName = getReportName(stepExecution, TASK_NAME) + "." + reportExporterType.getTypeName();

        // получение списка выбранных пользователем детализированных
        List<ReportCheckbox> pickedCheckboxes = getPickedCheckbox(jobParameters);

        // при отсутствии таковых
        if (pickedCheckboxes.isEmpty()) {
            // отчет отгенерировать не удастся
            final String errorMessage =
                    "No reports or charts chosen for report %s. Skip processing".formatted(reportName);
            logger.error(errorMessage);
            throw new TracelessException(errorMessage);
        }

        // необходимые параметры для отчета:
        // - период
        // - уровень
        // - и тд..
        Map<String, String> fullReportParams = getFullReportParams(jobParameters);

        // The stream is opened before the report is built, so a failure in generation or export
        // can leave a partial file under reportName; the try-with-resources closes it on every
        // path.
        try (final OutputStream outputStream = resourceManager.getUploadFileStream(reportName)) {
            // генерация списка отгенерированных отчетов
            List<JasperPrint> reportsToSend = fullReportCreator.createFullReport(fullReportParams, pickedCheckboxes);
            // сохранение и экспорт отгенерированного отчета, в файл
            exportReports(reportsToSend, outputStream);
            // Email body and subject go into the context only after export succeeds, so a failed
            // export leaves no mail details behind.
            sendReportEmailDetails(executionContext);
        } catch (Exception e) {
            logger.error("Error print report into file", e);
            // Every failure, including a checked JRException, is rethrown as TracelessException
            // with only the message, and the cause is kept only in the log above.
            throw new TracelessException(e.getMessage());
        }

        // занесение в ExecutionContext имени получаемого файла
        executionContext.put("attachment_filename", reportName);
        // The attachment name and MIME type are written only after the file is exported, so a
        // later step never sees a name for a file that failed.
        executionContext.put("mime_type", reportExporterType.getMimeType());
        // установка статуса выполнения шага
        stepExecution.setExitStatus(ExitStatus.COMPLETED);
        // FINISHED makes the tasklet run once per step execution rather than repeat.
        return RepeatStatus.FINISHED;
    }

    /**
     * Сохранение и экспорт отгенерированного отчета
     * @param reportsToSend - отгенерированный отчет
     * @param outputStream - поток, сохраняющий файл в нужной папке
     */
    private void exportReports(List<JasperPrint> reportsToSend, OutputStream outputStream) throws JRException {
        // PDF-экспортер
        JRPdfExporter exporter = new JRPdfExporter();

        // установка в экспортер список отгенерированных отчетов
        exporter.setExporterInput(SimpleExporterInput.getInstance(reportsToSend));
        // The exporter writes into the caller's stream, and closing it is left to the
        // try-with-resources in execute.
        exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(outputStream));

        // Конфигурация настроек экспорта
        SimplePdfExporterConfiguration configuration = new SimplePdfExporterConfiguration();
        exporter.setConfiguration(configuration);

        // непосредственно экспорт
        exporter.exportReport();
    }

    /**
     * Устанавливает параметры необходимые для отправки письма
     * @param executionContext текущий executionContext
     */
    private void sendReportEmailDetails(ExecutionContext executionContext) {
        ZonedDateTime zonedDateTime = ZonedDateTime.now();
        String body = "Полный отчет о состоянии элементов SoftWLC на " +
                zonedDateTime.format(emailDateTimeFormatter) + " приложен к письму.";
        executionContext.put("body", body);
        executionContext.put("subject", JobsType.FULL_REPORT.getDescription());
    }

    /**
     * Получить выбранные флаги из параметров задачи
     * @param jobParameters - параметры задачи
     * @return выбранные флаги
     */
    private List<ReportCheckbox> getPickedCheckbox(JobParameters jobParameters) {
        // The result keeps the order of ReportCheckbox.values(); a flag that is missing, invalid
        // or not "true" leaves the checkbox out, and an empty list makes execute fail.
        return Arrays.stream(ReportCheckbox.values())
                .filter(reportCheckbox -> {
                    // извлечение соответствующего рассматриваемому параметра из jobParameters
                    Parameter parameter =
                            getParameterWithNameAndType(
                                    reportCheckbox.name(),
                                    Boolean.class.getSimpleName()
                            );
                    // значение параметра
                    var paramResult = validateAndGetValue(parameter, jobParameters);
                    if (paramResult.isOk()) {
                        var paramValue = paramResult.unwrap();
                        // Boolean.parseBoolean accepts only "true" in any letter case; anything
                        // else counts as not picked.
                        return Boolean.parseBoolean(paramValue);
                    } else {
                        // логирование ошибки не нужно
                        return false;
                    }
                }).collect(Collectors.toList());
    }

    /**
     * Параметры для отчета
     * @param jobParameters - параметры задачи
     * @return отображение параметр-значение
     */
    private Map<String, String> getFullReportParams(JobParameters jobParameters) {
        HashMap<String, String> fullReportParams = new HashMap<>();
        // имя типа (String - $P!{*}, etc.)
        String classSimpleName = String.class.getSimpleName();

        // получение шага

        Result<String> stepResult =
                validateAndGetValue(getParameterWithNameAndType("step", classSimpleName), jobParameters);
        // при отсутствии шага
        if (stepResult.isErr()) {
            // отчет отгенерировать не удастся
            String errorMessage = "No step was set for generating report: " + stepResult.getErr();
            logger.error(errorMessage);
            throw new TracelessException(errorMessage);
        }
        // TimeStep.valueOf throws IllegalArgumentException for an unknown name; this call runs
        // before the try in execute, so that exception is not turned into TracelessException.
        TimeStep timeStep = TimeStep.valueOf(stepResult.unwrap());
        int stepSeconds = timeStep.getSeconds();
        String step = String.valueOf(stepSeconds);
        fullReportParams.put("step", step);

        // шаг не больше суток - формат с временем
        String axisDateFormat;
        // 86400 seconds is one day, so a step of exactly one day still gets the time of day on the
        // axis.
        if (stepSeconds <= 86400) {
            axisDateFormat = "dd/MM/yyyy HH:mm:ss";
        } else {
            axisDateFormat = "dd/MM/yyyy";
        }
        fullReportParams.put("axis_date_format", axisDateFormat);

        // Получение домена NAS

        Result<String> domainResult =
                validateAndGetValue(getParameterWithNameAndType("domain", classSimpleName), jobParameters);
        // при отсутствии домена NAS
        if (domainResult.isErr()) {
            // отчет отгенерировать не удастся
            String errorMessage = "No domain was set for generating report: " + domainResult.getErr();
            logger.error(errorMessage);
            throw new TracelessException(errorMessage);
        }
        // The parameter holds the domain reversed; for example "moc.elpmaxe" becomes
        // ".example.com".
        String domain = getCorrectDomain(domainResult.unwrap());
        fullReportParams.put("domain", domain);

        // Получение языка

        Result<String> languageResult =
                validateAndGetValue(getParameterWithNameAndType("language", classSimpleName), jobParameters);
        // при отсутствии языка
        if (languageResult.isErr()) {
            // отчет отгенерировать не удастся
            String errorMessage = "No language was set for generating report: " + languageResult.getErr();
            logger.error(errorMessage);
            throw new TracelessException(errorMessage);
        }
        fullReportParams.put("language", languageResult.unwrap());

        // остальные параметры: необязательные

        // Опциональные параметры - их может не быть

        Result<String> filterNasIpResult =
                validateAndGetValue(getParameterWithNameAndType("filter_nas_ip", classSimpleName), jobParameters);
        // Optional parameters are put into the map only when present, so the report sees a missing
        // key rather than an empty value.
        if (filterNasIpResult.isOk()) {
            fullReportParams.put("filter_nas_ip", filterNasIpResult.unwrap());
        }

        Result<String> filterApNameResult =
                validateAndGetValue(getParameterWithNameAndType("filter_ap_name", classSimpleName), jobParameters);
        if (filterApNameResult.isOk()) {
            fullReportParams.put("filter_ap_name", filterApNameResult.unwrap());
        }

        Result<String> returnVisitPeriodResult =
                validateAndGetValue(getParameterWithNameAndType("return_visit_period", classSimpleName), jobParameters);
        if (returnVisitPeriodResult.isOk()) {
            fullReportParams.put("return_visit_period", returnVisitPeriodResult.unwrap());
        }

        // получение диапазона дат
        Result<String> fromDateResult =
                validateAndGetValue(getParameterWithNameAndType("START_DATE", classSimpleName), jobParameters);
        if (fromDateResult.isOk()) {
            fullReportParams.put("START_DATE", fromDateResult.unwrap());
        }
        Result<String> toDateResult =
                validateAndGetValue(getParameterWithNameAndType("END_DATE", classSimpleName), jobParameters);
        if (toDateResult.isOk()) {
            fullReportParams.put("END_DATE", toDateResult.unwrap());
        }

        // A value from dateRange overwrites a plain START_DATE set above, and a period below
        // overwrites both.
        Result<String> dateRangeOfFromDate =
                validateAndGetValue(getParameterWithNameAndType("dateRange", "START_DATE"), jobParameters);
        if (dateRangeOfFromDate.isOk()) {
            fullReportParams.put("START_DATE", dateRangeOfFromDate.unwrap());
        }

        Result<String> dateRangeOfToDate =
                validateAndGetValue(getParameterWithNameAndType("dateRange", "END_DATE"), jobParameters);
        if (dateRangeOfToDate.isOk()) {
            fullReportParams.put("END_DATE", dateRangeOfToDate.unwrap());
        }

        Result<String> periodResult =
                validateAndGetValue(getParameterWithNameAndType("period", classSimpleName), jobParameters);
        if (periodResult.isOk()) {
            // необходимая конвертация: период (день, неделя, месяц) в диапазон (время C - время D)
            checkAndConvertPeriodToDateRange(periodResult.unwrap(), fullReportParams);
        }

        // This reads the same return_visit_period parameter again and puts the same value a second
        // time.
        Result<String> returnVisitPeriodCountResult =
                validateAndGetValue(getParameterWithNameAndType("return_visit_period", classSimpleName), jobParameters);
        if (returnVisitPeriodCountResult.isOk()) {
            fullReportParams.put("return_visit_period", returnVisitPeriodCountResult.unwrap());
        }

        // определение значений диапазона дат
        String startDateRange = fullReportParams.get("START_DATE");
        // The step fails unless START_DATE and END_DATE are both set and non-empty after all the
        // sources above are applied.
        String endDateRange = fullReportParams.get("END_DATE");

        // при отсутствии диапазона дат
        if (Strings.isNullOrEmpty(startDateRange) || Strings.isNullOrEmpty(endDateRange)) {
            final String errorMessage = "No date range set for report";
            logger.error(errorMessage);
            throw new TracelessException(errorMessage);
         }

        return fullReportParams;
    }

    /**
     * Установка параметров диапазона дат (START_DATE - END_DATE)
     * @param period период (день, неделя, месяц)
     * @param params параметры
     */
    private void checkAndConvertPeriodToDateRange(String period, Map<String, String> params) {
        // установка формата даты
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter
                .ofPattern("yyyy-MM-dd HH:mm:ss")
                .withLocale(Locale.getDefault())
                .withZone(ZoneId.systemDefault());

        // определение нужного конечноого времени (время D)
        Calendar calendar = Calendar.getInstance();
        // END_DATE is the current moment, formatted in the system zone before the calendar is
        // shifted.
        String endDateRange = dateTimeFormatter.format(calendar.toInstant());

        // Period.getDiffForName is given the calendar after END_DATE is taken, so START_DATE is
        // derived from that same moment.
        calendar = Period.getDiffForName(calendar, period);
        String startDateRange = dateTimeFormatter.format(calendar.toInstant());

        params.put("START_DATE", startDateRange);
        params.put("END_DATE", endDateRange);
    }

    /**
     * Корректный домен: строка домена в обратном порядке с точкой в начале
     * @param reverseDomain домен
     */
    private String getCorrectDomain(String reverseDomain) {
        // Reversing works per char, so a surrogate pair is kept whole by StringBuilder.reverse.
        return "." + new StringBuilder(reverseDomain).reverse();
    }
}
