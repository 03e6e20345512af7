package org.cyberix.softwlc.bruce.scheduler.rest.api;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.validation.Valid;

import org.cyberix.softwlc.bruce.scheduler.common.Page;
import org.cyberix.softwlc.bruce.scheduler.common.errors.BruceErrorList;
import org.cyberix.softwlc.bruce.scheduler.common.scheduler.ScheduleInfo;
import org.cyberix.softwlc.bruce.scheduler.common.scheduler.model.ScheduleTemplate;
import org.cyberix.softwlc.bruce.scheduler.mysql.service.ScheduleTemplateService;
import org.cyberix.softwlc.bruce.scheduler.rest.client.JobsClient;
import org.cyberix.softwlc.bruce.scheduler.rest.exception.ResponseException;
import org.cyberix.softwlc.bruce.scheduler.services.ScheduleService;
import org.cyberix.softwlc.jobs.client.model.JobEvent;
import org.cyberix.softwlc.jobs.client.model.JobIdentity;
import org.cyberix.softwlc.jobs.client.model.JobStatus;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST-контроллер для для работы с {@link ScheduleTemplate}
 */
@RestController
@RequestMapping("/scheduler")
public class SchedulerController {

    private final ScheduleService scheduleService;
    private final ScheduleTemplateService schedulerTemplateService;
    private final JobsClient jobsClient;

    /**
     * REST-контроллер для для работы с {@link ScheduleTemplate}
     * @param scheduleService сервис для работы с расписаниями джоб
     * @param schedulerTemplateService сервис для работы с шаблоном расписания {@link ScheduleTemplate}
     */
    public SchedulerController(
        ScheduleService scheduleService,
        ScheduleTemplateService schedulerTemplateService,
        JobsClient jobsClient
    ) {
        this.scheduleService = scheduleService;
        this.schedulerTemplateService = schedulerTemplateService;
        this.jobsClient = jobsClient;
    }

    /**
     * Запрос на создание нового шаблона задачи
     * @param schedule шаблон создаваемой задачи
     * @return код 204, если создание произошло успешно, иначе код ошибки
     */
    @PostMapping("/create")
    public ResponseEntity<String> createSchedule(@Valid @RequestBody ScheduleTemplate schedule) {
        // The server sets the creation time, so any value from the client is overwritten.
        schedule.setCreationTime(Date.from(Instant.now()));

        // The returned exception supplies both the HTTP status and the response body; no exception
        // gives 204 with no body.
        Optional<ResponseException> exception = scheduleService.createSchedule(schedule, true);

        return exception
            .map(e -> ResponseEntity.status(e.getStatus())
                    .body(e.getLocalizedMessage())
            ).orElseGet(() -> ResponseEntity.noContent().build());
    }

    /**
     * Запрос на удаление шаблона задачи по уникальному идентификатору расписания
     * @param id уникальный идентификатор расписания
     * @return код 204, если удаление произошло успешно, иначе код 500
     */
    @DeleteMapping("/remove")
    public ResponseEntity<String> removeSchedule(@RequestParam(value = "id") String id) {
        Optional<Exception> exception = scheduleService.deleteSchedule(id);

        // Any deletion failure is reported as 500, whatever caused it.
        return exception
            .map(e -> ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(e.getLocalizedMessage())
            ).orElseGet(() -> ResponseEntity.noContent().build());
    }

    /**
     * Запрос на удаление шаблонов задач по уникальным идентификаторам расписания
     * @param ids список уникальных идентификаторов расписаний
     * @return код 204, если удаление произошло успешно, иначе код 500
     */
    @PostMapping("/remove/all")
    public ResponseEntity<BruceErrorList> removeSchedules(@RequestBody List<String> ids) {
        Optional<BruceErrorList> resultOpt = scheduleService.deleteSchedules(ids);

        // A non-empty result lists the failures and is returned with 500 as a whole, even if some
        // ids were deleted.
        return resultOpt
            .map(list -> ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(list))
            .orElseGet(() -> ResponseEntity.noContent().build());
    }

    /**
     * Запрос на получение всех существующих расписаний с пагинацией
     * @param domain домен расписаний
     * @param limit максимально возможное количество возвращаемых расписаний
     * @param offset начальное смещение
     * @param order поле, указывающее порядок расписаний
     * @param direction направление сортировки
     * @param filter критерий для фильтрации
     * @param filterValue значение, основываясь на котором будет происходить фильтрация
     * @return список запрошей задач с указанным статусом и текстом ошибки
     */
    @GetMapping("/all")
    public ResponseEntity<Page<ScheduleInfo>> getAllSchedules(
        @RequestParam(value = "domain") String domain,
        @RequestParam(value = "order", defaultValue = "creationTime") String order,
        @RequestParam(value = "direction", defaultValue = "DESC") String direction,
        @RequestParam(value = "limit", defaultValue = "100") Integer limit,
        @RequestParam(value = "offset", defaultValue = "0") Integer offset,
        @RequestParam(value = "filterName", defaultValue = "", required = false)
        String filter,
        @RequestParam(value = "filterValue", defaultValue = "", required = false)
        String filterValue
    ) {
        // The parameters are passed in a different order here than in the service's own signature,
        // so each name is checked against its position.
        return ResponseEntity.ok(
            schedulerTemplateService.schedulersPageable(domain, limit, offset, order, direction, filter, filterValue));
    }

    /**
     * Получить список запрошей задач с указанием статуса и текста ошибки
     * @param jobIdentityList список запрошей задач
     * @return список запрошей задач с указанным статусом и текстом ошибки
     */
    @PostMapping("/status")
    public ResponseEntity<List<JobStatus>> getJobStatusList(@RequestBody List<JobIdentity> jobIdentityList) {
        // The request is passed straight to the jobs service with no changes here.
        return ResponseEntity.ok(jobsClient.getJobStatusList(jobIdentityList));
    }

    /**
     * Получить общее количество выполненных с ошибкой задач
     * @param domain тенант, к которому относится запрос
     * @param schedulerId уникальный идентификатор расписания
     * @return общее количество выполненных с ошибкой задач
     */
    @GetMapping("/status/failed")
    public ResponseEntity<Long> getFailedJobsCount(
        @RequestParam(value = "domain") String domain,
        @RequestParam(value = "schedulerId", defaultValue = "", required = false)
        String schedulerId
    ) {
        // An empty schedulerId is passed on unchanged when none is given.
        return ResponseEntity.ok(jobsClient.getFailedJobsCount(domain, schedulerId));
    }

    /**
     * Получить события задач по уникальному идентификатору расписания
     * @param schedulerId уникальный идентификатор расписания
     * @param count количество возвращаемых событий
     * @param offset смещение
     * @return список JobEvent ответ сервиса
     */
    @GetMapping("/jobs/all")
    public ResponseEntity<List<JobEvent>> getJobsBySchedulerId(
        @RequestParam(value = "schedulerId") String schedulerId,
        @RequestParam(defaultValue = "20") Integer count,
        @RequestParam(defaultValue = "0") Integer offset
    ) {
        // Count and offset are passed to the jobs service unchanged.
        return ResponseEntity.ok(jobsClient.getJobsBySchedulerId(
            schedulerId, count, offset
        ));
    }

    /**
     * Запрос для немедленного запуска имеющихся расписаний
     * @param ids список уникальных идентификаторов расписаний
     * @return код 204, если запуск произошел успешно, иначе код 500
     */
    @PostMapping(value = "/trigger")
    public ResponseEntity<BruceErrorList> triggerSchedules(@RequestBody List<String> ids) {
        // A non-empty result lists the schedules that could not be triggered and is returned with
        // 500.
        Optional<BruceErrorList> resultOpt = scheduleService.triggerSchedules(ids);

        return resultOpt
            .map(e -> ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e))
            .orElseGet(() -> ResponseEntity.noContent().build());
    }
}
