package org.cyberix.softwlc.bruce.scheduler.mongodb.repository;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.bruce.scheduler.common.Page;
import org.cyberix.softwlc.bruce.scheduler.common.scheduler.ScheduleInfo;
import org.cyberix.softwlc.bruce.scheduler.common.scheduler.ScheduleTemplate;
import org.cyberix.softwlc.bruce.scheduler.rest.client.JobsClient;
import org.cyberix.softwlc.jobs.client.model.JobIdentity;
import org.cyberix.softwlc.jobs.client.model.JobStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Сервис для управления задачами по расписанию.
 */
@Service
public class ScheduleTemplateService {

    private static final Logger logger = LogManager.getLogger(ScheduleTemplateService.class);

    public final ScheduleTemplateRepository repository;
    public final JobsClient jobsClient;

    /**
     * Конструктор.
     *
     * @param repository репозиторий
     */
    @Autowired
    public ScheduleTemplateService(final ScheduleTemplateRepository repository,
                                   final JobsClient jobsClient) {
        this.repository = repository;
        this.jobsClient = jobsClient;
    }

    /**
     * Создаёт или обновляет шаблон
     *
     * @param data шаблон
     */
    public void saveOrUpdate(final ScheduleTemplate data) {
        repository.saveOrUpdate(data);
    }

    /**
     * Обновляет шаблон
     *
     * @param template шаблон
     */
    public void update(final ScheduleTemplate template) {
        repository.update(template);
    }

    /**
     * Удаляет шаблон по идентификатору.
     *
     * @param id идентификатор шаблона
     */
    public void removeById(final String id) {
        repository.remove(id);
    }

    /**
     * Находит шаблоны по идентификаторам.
     *
     * @param ids коллекция идентификаторов
     * @return коллекция шаблонов
     */
    public List<ScheduleTemplate> findByIds(final List<String> ids) {
        return repository.findByIds(ids);
    }

    /**
     * Получает все шаблоны.
     *
     * @return список шаблонов
     */
    public List<ScheduleTemplate> getAll() {
        return repository.getAll();
    }

    /**
     * Ищет шаблоны в БД по ID
     *
     * @param id идентификатор
     * @return {@link ScheduleTemplate}
     */
    public Optional<ScheduleTemplate> findById(final String id) {
        return repository.findById(id);
    }

    /**
     * Находит шаблон по запросу повторения шаблона.
     *
     * @param schedule шаблон
     * @return шаблон
     */
    public Optional<ScheduleTemplate> findOne(final ScheduleTemplate schedule) {
        return repository.findOne(schedule);
    }

    /**
     * Возвращает список шаблонов, с информацией о статусе соответствующей им job-ы.
     *
     * @param domain     - домен
     * @param limit      - лимит
     * @param offset     - смещение
     * @param order      - упорядочивание
     * @param direction  - направление сортировки
     * @param filter     - предикат фильтрации
     * @param filterValue - значение фильтрации
     * @return - список шаблонов, с информацией о статусе соответствующей им job-ы
     */
    public Page<ScheduleInfo> schedulersPageable(final String domain,
                                                 final int limit,
                                                 final int offset,
                                                 final String order,
                                                 final String direction,
                                                 final String filter,
                                                 final String filterValue) {
        // A template with a null type makes getType().name() throw, so this stage relies on
        // templates being valid before they are saved.
        final List<ScheduleTemplate> templates = repository.getAllByDomainWithFiltersPageable(domain, direction, order,
                limit, offset, filter, filterValue);
        final List<JobIdentity> jobIdentityList = templates
                .stream()
                .map(scheduleTemplate -> {
                    final Date lastStartupTime = scheduleTemplate.getLastStartupTime();
                    return new JobIdentity()
                            .schedulerId(scheduleTemplate.getId())
                            .jobName(scheduleTemplate.getType().name())
                            .executionTime(lastStartupTime == null ? 0L : lastStartupTime.getTime());
                }).collect(Collectors.toList());
        logger.info("jobIdentityList:  " + jobIdentityList);
        // One batch call covers the whole page instead of one call per template.
        final List<JobStatus> jobStatusList = jobsClient.getJobStatusList(jobIdentityList);
        logger.info("jobStatusList:  " + jobStatusList);
        final List<ScheduleInfo> result = new LinkedList<>();
        for (final ScheduleTemplate template : templates) {
            final String id = template.getId();
            // Statuses are matched by jobId equal to the template id; if several match, only the
            // first is used. The search is linear, so a page of n templates costs n times the
            // status count.
            final Optional<JobStatus> jobStatusOpt = jobStatusList
                    .stream()
                    .filter(jobStatus -> Objects.equals(jobStatus.getJobId(), id))
                    .findFirst();
            // With no status, or with null fields, empty strings are passed instead of null, so
            // ScheduleInfo never gets null here.
            String status = "";
            String failureReason = "";
            if (jobStatusOpt.isPresent()) {
                final String jobStatus = jobStatusOpt.get().getStatus();
                status = jobStatus == null ? status : jobStatus;
                final String jobFailureReason = jobStatusOpt.get().getReason();
                logger.info("jobFailureReason: " + jobFailureReason);
                failureReason = jobFailureReason == null ? failureReason : jobFailureReason;
            }
            result.add(new ScheduleInfo(
                    template,
                    status,
                    failureReason
            ));
        }
        // The count comes from a separate query, so it can differ from the page if data changes
        // between the two calls.
        final Long count = repository.allSchedulesCount(domain, filter, filterValue);
        return Page.of(count,
                result);
    }
}
