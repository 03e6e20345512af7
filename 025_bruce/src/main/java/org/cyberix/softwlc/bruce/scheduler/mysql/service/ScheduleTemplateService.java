package org.cyberix.softwlc.bruce.scheduler.mysql.service;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.bruce.scheduler.common.Page;
import org.cyberix.softwlc.bruce.scheduler.common.scheduler.ScheduleInfo;
import org.cyberix.softwlc.bruce.scheduler.common.scheduler.model.Parameter;
import org.cyberix.softwlc.bruce.scheduler.common.scheduler.model.ScheduleTemplate;
import org.cyberix.softwlc.bruce.scheduler.common.scheduler.model.Value;
import org.cyberix.softwlc.bruce.scheduler.mysql.repository.ParamsRepository;
import org.cyberix.softwlc.bruce.scheduler.mysql.repository.ScheduleTemplateRepository;
import org.cyberix.softwlc.bruce.scheduler.mysql.repository.ValuesRepository;
import org.cyberix.softwlc.bruce.scheduler.rest.client.JobsClient;
import org.cyberix.softwlc.bruce.scheduler.validators.FilterValidator;
import org.cyberix.softwlc.jobs.client.model.JobIdentity;
import org.cyberix.softwlc.jobs.client.model.JobStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Сервис для работы с шаблоном расписания {@link ScheduleTemplate}
 */
@Service
public class ScheduleTemplateService {

    private static final Logger logger = LogManager.getLogger(ScheduleTemplateService.class);

    public final ScheduleTemplateRepository repository;

    public final ParamsRepository paramsRepository;

    public final ValuesRepository valuesRepository;

    public final JobsClient jobsClient;

    protected static final Set<String> allowedSortFields = new HashSet<>();
    private final FilterValidator filterValidator = new FilterValidator();

    static {
        allowedSortFields.add("type");
        allowedSortFields.add("cron");
        allowedSortFields.add("executeOnce");
        allowedSortFields.add("domain");
        allowedSortFields.add("creationTime");
        allowedSortFields.add("lastStartupTime");
    }

    @Autowired
    public ScheduleTemplateService(ScheduleTemplateRepository repository,
                                   JobsClient jobsClient,
                                   ParamsRepository paramsRepository,
                                   ValuesRepository valuesRepository) {
        this.repository = repository;
        this.jobsClient = jobsClient;
        this.paramsRepository = paramsRepository;
        this.valuesRepository = valuesRepository;
    }

    /**
     * Сохранить или обновить существующую задачу. Идентификатор задачи используется для сохранения
     * @param data шаблон задачи
     */
    @Transactional
    public void saveOrUpdate(ScheduleTemplate data) {
        // Back-references are set before any save, so each parameter points at this template and
        // each value at its parameter when the rows are written.
        data.getParameters().forEach(param -> {
            param.setJob(data);
            param.getValues()
                .forEach(value -> value.setParameter(param));
        });

        // The template is saved first, then parameters, then values, so each child is written
        // after the row it refers to. All three saves run in one transaction, so a failure in a
        // later save rolls back the earlier ones.
        repository.save(data);

        List<Parameter> parameters = data.getParameters();
        paramsRepository.saveAll(parameters);

        // Values from every parameter are flattened into one list and stored with a single saveAll
        // call.
        List<Value> values = parameters.stream()
            .flatMap(parameter -> parameter.getValues().stream())
            .collect(Collectors.toList());

        valuesRepository.saveAll(values);
    }

    /**
     * Удалить шаблон расписания по уникальному идентификатору
     * @param schedulerId уникальный идентификатор расписания
     */
    @Transactional
    public void removeBySchedulerId(String schedulerId) {
        repository.deleteBySchedulerId(schedulerId);
    }

    /**
     * Найти шаблоны задач по уникальным идентификаторам расписания
     * @param ids список уникальных идентификаторов расписаний
     * @return список найденных шаблонов задач
     */
    public List<ScheduleTemplate> findByIds(List<String> ids) {
        // Parameters are not taken from the template query; each found template gets them from a
        // separate lookup by its database id.
        List<ScheduleTemplate> templates = repository.findAllBySchedulerIdIn(ids);
        templates.forEach(template ->
            template.setParameters(getParametersByTemplateId(template.getId()))
        );

        return templates;
    }

    /**
     * Получить список параметоров задачи по идентификатору задачи
     * @param id идентификатор заначи
     * @return список параметров
     */
    private List<Parameter> getParametersByTemplateId(Long id) {
        // This costs one query for the parameters plus one query per parameter for its values.
        List<Parameter> params = paramsRepository.findAllByJobId(id);
        params.forEach(parameter ->
            parameter.setValues(valuesRepository.findAllByParameter(parameter))
        );
        return params;
    }

    /**
     * Получить все существующие задачи
     * @return список шаблонов задач из БД
     */
    public List<ScheduleTemplate> getAll() {
        List<ScheduleTemplate> all = repository.findAll();

        all.forEach(template ->
            template.setParameters(getParametersByTemplateId(template.getId()))
        );
        return all;
    }

    /**
     * Получить шаблон задачи по идентификатору задачи
     * @param id идентификатор задачи
     * @return шаблон задачи или {@link Optional#empty()}, если шаблон задачи не найден
     */
    public Optional<ScheduleTemplate> findById(long id) {
        Optional<ScheduleTemplate> template = repository.findById(id);
        if (template.isPresent()) {
            ScheduleTemplate scheduleTemplate = template.get();
            // Like the other lookups, parameters are loaded together with their values.
            scheduleTemplate.setParameters(getParametersByTemplateId(id));
            template = Optional.of(scheduleTemplate);
        }

        return template;
    }

    /**
     * Получить шаблон задачи по его уникальному идентификатору
     * @param schedulerId уникальный идентификатор задачи
     * @return шаблон задачи или {@link Optional#empty()}, если шаблон задачи не найден
     */
    public Optional<ScheduleTemplate> findBySchedulerId(String schedulerId) {
        Optional<ScheduleTemplate> template = repository.findBySchedulerId(schedulerId);
        if (template.isPresent()) {
            ScheduleTemplate scheduleTemplate = template.get();
            scheduleTemplate.setParameters(
                getParametersByTemplateId(scheduleTemplate.getId())
            );
        }

        return template;
    }

    /**
     * Проверить наличие шаблона расписания в БД
     * @param template шаблон расписания
     * @return результат проверки
     */
    public boolean templateExists(ScheduleTemplate template) {
        // The check works on a copy so that the fields cleared below stay set on the caller's
        // template.
        ScheduleTemplate copy = new ScheduleTemplate(template);

        // Id, scheduler id, creation time and last startup time differ between any two saved
        // templates, so they are cleared. Query by Example then skips these null fields and
        // matches only on the remaining settings.
        copy.setId(null);
        copy.setSchedulerId(null);
        copy.setCreationTime(null);
        copy.setLastStartupTime(null);

        List<ScheduleTemplate> matchingTemplates = repository.findAll(Example.of(copy));

        if (matchingTemplates.isEmpty())
            return false;

        return matchingTemplates.stream()
            .anyMatch(existingTemplate -> {
                // A matched template whose parameter list is null is never counted as a duplicate.
                List<Parameter> existingParams = existingTemplate.getParameters();
                return existingParams != null &&
                    compareParameters(template.getParameters(), existingParams);
            });
    }

    /**
     * Сравнить два списка параметров расписаний
     * @param params1 список параметров первого расписания
     * @param params2 список параметров второго расписания
     * @return результат сравнения
     */
    private boolean compareParameters(List<Parameter> params1, List<Parameter> params2) {
        // An empty list on either side counts as a match. So a template with no parameters matches
        // any stored template with the same settings, and the reverse holds too.
        if (params1.equals(params2) || params1.isEmpty() || params2.isEmpty())
            return true;

        // Each parameter of the first list has to be found in the second, so a longer first list
        // can never match.
        if (params1.size() > params2.size())
            return false;

        // This is a subset check that ignores order and matches each parameter by name and equal
        // values. For example, [a] against [a, b] gives true, and [a, b] against [a] gives false.
        return params1.stream().allMatch(
            param1 -> params2.stream().anyMatch(param2 ->
                param1.getName().equals(param2.getName()) &&
                param1.getValues().equals(param2.getValues())
            )
        );
    }

    /**
     * Получить все существующие расписания по фильтрам с пагинацией
     * @param domain домен расписаний
     * @param limit максимально возможное количество возвращаемых расписаний
     * @param offset начальное смещение
     * @param order поле, указывающее порядок расписаний
     * @param direction направление сортировки {@link Sort.Direction}
     * @param filter критерий для фильтрации
     * @param filterValue значение, основываясь на котором будет происходить фильтрация
     * @return список запрошей задач с указанным статусом и текстом ошибки
     */
    public Page<ScheduleInfo> schedulersPageable(
        String domain,
        int limit, int offset,
        String order, String direction,
        String filter, String filterValue
    ) {
        List<ScheduleTemplate> templates =
            getAllByDomainWithFiltersPageable(
                domain, direction, order, limit, offset, filter, filterValue);

        List<JobIdentity> jobIdentityList = templates.stream()
            .map(scheduleTemplate -> {
                Date lastStartupTime = scheduleTemplate.getLastStartupTime();
                // A template that has never started is sent with an execution time of 0.
                return new JobIdentity()
                    .schedulerId(scheduleTemplate.getSchedulerId())
                    .jobName(scheduleTemplate.getType().name())
                    .executionTime(lastStartupTime == null ? 0 : lastStartupTime.getTime());
            }).collect(Collectors.toList());

        logger.debug("jobIdentityList: {}", jobIdentityList);

        List<JobStatus> jobStatusList;
        try {
            jobStatusList = jobsClient.getJobStatusList(jobIdentityList);
        } catch (IllegalStateException e) {
            // Without the jobs service the templates are still listed, with no status.
            jobStatusList = Collections.emptyList();
        }
        logger.debug("jobStatusList: {}", jobStatusList);
        List<ScheduleInfo> result = new LinkedList<>();

        for (ScheduleTemplate template : templates) {
            String id = template.getSchedulerId();

            // Statuses are matched to templates by scheduler id; if there are several, the first
            // one wins.
            Optional<JobStatus> jobStatusOpt = jobStatusList.stream()
                .filter(jobStatus -> Objects.equals(jobStatus.getJobId(), id))
                .findFirst();

            // With no status, or with null fields in the status, the result holds empty strings
            // and never null.
            String status = "";
            String failureReason = "";

            if (jobStatusOpt.isPresent()) {
                String jobStatus = jobStatusOpt.get().getStatus();
                status = jobStatus == null ? status : jobStatus;

                String jobFailureReason = jobStatusOpt.get().getReason();
                logger.debug("jobFailureReason: {}", jobFailureReason);
                failureReason = jobFailureReason == null ? failureReason : jobFailureReason;
            }

            result.add(new ScheduleInfo(template, status, failureReason));
        }

        // The total is counted again with the same domain and filter, so it covers every match,
        // not only this page.
        Long count = allSchedulesCount(domain, filter, filterValue);
        return Page.of(count, result);
    }

    /**
     * Запрос на получение всех существующих расписаний с пагинацией
     * @param domain домен расписаний
     * @param direction направление сортировки
     * @param order поле, указывающее порядок расписаний
     * @param limit максимально возможное количество возвращаемых задач
     * @param offset начальное смещение
     * @param filter критерий для фильтрации
     * @param filterValue значение, основываясь на котором будет происходить фильтрация
     * @return список шаблонов задач
     */
    public List<ScheduleTemplate> getAllByDomainWithFiltersPageable(
        String domain,
        String direction, String order,
        int limit, int offset,
        String filter, String filterValue
    ) {
        // Offset counts rows, so it replaces the offset the page index would give. A limit below 1
        // fails.
        PageRequest request = new PageRequest(offset / limit, limit, getDefaultSort(direction, order)) {
            @Override
            public long getOffset() {
                return offset;
            }
        };

        // A null or empty filter value, or a filter name the validator rejects, skips filtering
        // and returns the whole domain page.
        if (
            filterValue != null && !filterValue.isEmpty() &&
            filterValidator.test(filter)
        ) {
            List<ScheduleTemplate> result;

            // Any accepted filter name other than email, reportName or id falls through to the
            // combined filter query.
            switch (filter) {
                case "email" :
                    result = repository.findAllByDomainWithEmailFilterPageable(domain, filterValue, request);
                    break;
                case "reportName" :
                    result = repository.findAllByDomainWithReportNameFiltersPageable(domain, filterValue, request);
                    break;
                case "id" :
                    result = repository.findAllByDomainWithIdFiltersPageable(domain, filterValue, request);
                    break;
                default :
                    result = repository.findAllByDomainWithFiltersPageable(domain, filterValue, request);
            }

            result.forEach(template ->
                template.setParameters(getParametersByTemplateId(template.getId()))
            );

            return result;
        }

        // Templates in this unfiltered branch are returned without loading their parameters.
        return repository.findAllByDomain(domain, request);
    }

    /**
     * Установить сортировку по умолчанию
     * @param direction направление сортировки
     * @param order поле для сортировки
     * @return установленная сортировка
     */
    private Sort getDefaultSort(String direction, String order) {

        Sort.Direction sortDirection;
        try {
            // A direction Spring cannot parse, such as "up", falls back to descending instead of
            // failing the request.
            sortDirection = Sort.Direction.fromString(direction);
        } catch (IllegalArgumentException e) {
            sortDirection = Sort.Direction.DESC;
        }

        // Only listed fields may be used for ordering; any other value sorts by creationTime.
        if (allowedSortFields.contains(order))
            return Sort.by(sortDirection, order);

        return Sort.by(sortDirection, "creationTime");
    }

    /**
     * Получить общее количество расписаний по фильтрам
     * @param domain домен задач
     * @param filter критерий для фильтрации
     * @param filterValue значение, основываясь на котором будет происходить фильтрация
     * @return общее количество расписаний
     */
    public Long allSchedulesCount(String domain, String filter, String filterValue) {
        // This condition and the switch below must stay the same as in
        // getAllByDomainWithFiltersPageable. Otherwise the page total would count a different set
        // of rows than the page shows.
        if (filterValue != null && !filterValue.isEmpty() && filterValidator.test(filter)) {
            switch (filter) {
                case "email" :
                    return repository.countByDomainAndEmailFilter(domain, filterValue);
                case "reportName" :
                    return repository.countByDomainAndReportName(domain, filterValue);
                case "id" :
                    return repository.countByDomainAndId(domain, filterValue);
                default :
                    return repository.countByDomainAndIdOrName(domain, filterValue);
            }
        }

        return repository.countByDomain(domain);
    }

}
