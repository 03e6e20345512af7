/*
 * Stores, reads and counts scheduled job templates in one MongoDB collection, whose name comes
 * from the template class's Document annotation. Writes go directly to the driver collection as a
 * $set of the converted template, keyed by id, while reads use MongoTemplate queries mapped back
 * to templates. The paged listing and the count build the same domain-prefix and optional filter
 * criteria, so a page can be paired with the total matching it; only the listing adds sort, skip
 * and limit.
 */
package org.cyberix.softwlc.bruce.scheduler.mongodb.repository;

import com.mongodb.client.model.UpdateOptions;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.cyberix.softwlc.bruce.scheduler.common.scheduler.AvailableFilters;
import org.cyberix.softwlc.bruce.scheduler.common.scheduler.ScheduleTemplate;
import org.cyberix.softwlc.bruce.scheduler.validators.FilterValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * Реализация доступа к БД для шаблонов задач по расписанию.
 */
@Repository
public class ScheduleTemplateRepository {

    protected final MongoTemplate mongoTemplate;

    /**
     * Fields a caller may sort by, filled once in the static block and only read afterwards; any
     * other order value falls back to creationTime.
     */
    protected static final Set<String> allowedSortFields = new HashSet<>();

    @Autowired
    public ScheduleTemplateRepository(final MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    private Query getIdQuery(final String id) {
        return new Query(Criteria.where("_id").is(id));
    }

    private Query getDomainQuery(final String domain) {
        final Query query = new Query();
        // Anchored prefix match with the domain quoted literally: for domain a.b the dot is not a
        // wildcard, so a.b, a.bc and a.b.x match while xa.b does not.
        query.addCriteria(Criteria.where("domain").regex("^" + Pattern.quote(domain)));
        return query;
    }

    private final FilterValidator filterValidator = new FilterValidator();

    static {
        allowedSortFields.add("type");
        allowedSortFields.add("cron");
        allowedSortFields.add("executeOnce");
        allowedSortFields.add("domain");
        allowedSortFields.add("creationTime");
        allowedSortFields.add("lastStartupTime");
    }

    /**
     * Read once from the annotation on ScheduleTemplate, so every operation here uses the same
     * collection as the entity mapping.
     */
    protected final String collectionName = ScheduleTemplate.class.getAnnotation(Document.class).collection();

    /**
     * Сохраняет или обновляет шаблон.
     *
     * @param template шаблон
     */
    public void saveOrUpdate(final ScheduleTemplate template) {
        final org.bson.Document dbDoc = new org.bson.Document();
        mongoTemplate.getConverter().write(template, dbDoc);
        // The id is taken out of the $set document and used only in the filter, so the update
        // never touches the immutable _id field.
        dbDoc.remove("_id");
        final org.bson.Document find = new org.bson.Document("_id", template.getId());
        final org.bson.Document update = new org.bson.Document("$set", dbDoc);
        // With upsert, an id that matches nothing inserts a new document with that id; on a match,
        // fields absent from dbDoc keep their stored values, since $set only changes the keys it
        // lists.
        final UpdateOptions options = new UpdateOptions().upsert(true);
        mongoTemplate.getDb().getCollection(collectionName).updateOne(find, update, options);
    }

    /**
     * Обновляет шаблон.
     *
     * @param template шаблон
     */
    public void update(final ScheduleTemplate template) {
        final org.bson.Document dbDoc = new org.bson.Document();
        mongoTemplate.getConverter().write(template, dbDoc);
        dbDoc.remove("_id");
        final org.bson.Document find = new org.bson.Document("_id", template.getId());
        final org.bson.Document update = new org.bson.Document("$set", dbDoc);
        // Without upsert, an id that matches nothing leaves the collection unchanged and raises no
        // error.
        mongoTemplate.getDb().getCollection(collectionName).updateOne(find, update);
    }

    /**
     * Удаляет шаблон.
     *
     * @param id идентификатор шаблона
     */
    public void remove(final String id) {
        final Query q = getIdQuery(id);
        mongoTemplate.remove(q, ScheduleTemplate.class, collectionName);
    }

    /**
     * Возвращает список всех шаблонов.
     *
     * @return - список всех шаблонов
     */
    public List<ScheduleTemplate> getAll() {
        return mongoTemplate.findAll(ScheduleTemplate.class, collectionName);
    }

    /**
     * Возвращает шаблон по идентификатору.
     *
     * @param id идентификатор
     * @return Optional шаблона
     */
    public Optional<ScheduleTemplate> findById(final String id) {
        final Query idQuery = getIdQuery(id);
        return mongoTemplate.find(idQuery, ScheduleTemplate.class, collectionName).stream().findFirst();
    }

    /**
     * Возвращает список шаблонов по списку идентификаторов.
     * <p>
     * Если в коллекции нет шаблонов по указанным идентификаторам, вернется пустая коллекция.
     * </p>
     *
     * @param ids Collection of id
     * @return Collection of ScheduleTemplates
     */
    public List<ScheduleTemplate> findByIds(final List<String> ids) {
        final Criteria in = Criteria.where("_id").in(ids);
        final Query query = new Query(in);
        return mongoTemplate.find(query, ScheduleTemplate.class, collectionName);
    }

    /**
     * Возвращает список шаблонов по домену.
     *
     * @param domain домен
     * @return список найденных шаблонов
     */
    public List<ScheduleTemplate> getAllByDomainWithFiltersPageable(final String domain,
                                                                    final String direction,
                                                                    final String order,
                                                                    final int limit,
                                                                    final int offset,
                                                                    final String filter,
                                                                    final String filterValue) {
        final Query query = getDomainQuery(domain);
        // MongoDB sorts before skipping and limiting, whatever order they are set in here; offset
        // 20 with limit 10 returns sorted results 21 to 30.
        query.skip(offset);
        query.limit(limit);
        query.with(getDefaultSort(direction, order));
        // A filter is added only when the validator accepts its name and the value is non-empty;
        // otherwise only the domain narrows the page.
        if (filterValidator.test(filter) && !(filterValue == null || filterValue.isEmpty())) {
            // The lowercase name email is searched inside parameter values; every other accepted
            // name is mapped to a field through AvailableFilters and matched as an unanchored
            // literal substring.
            if (filter.equals("EMAIL".toLowerCase())) {
                query.addCriteria(getEmailCriteria(filterValue));
            } else {
                query.addCriteria(
                        Criteria.where(AvailableFilters.valueOf(filter).getCriteriaField())
                                .regex(Pattern.quote(filterValue)));
            }
        }
        return mongoTemplate.find(query, ScheduleTemplate.class, collectionName);
    }

    /**
     * Находит первый подходящий по запросу шаблон.
     *
     * @param schedule Template
     * @return Optional of Template
     */
    public Optional<ScheduleTemplate> findOne(final ScheduleTemplate schedule) {
        // Works on a copy so the caller's template is unchanged; clearing id and both timestamps
        // leaves only definition fields for the example to compare.
        final ScheduleTemplate copy = new ScheduleTemplate(schedule);
        copy.setId(null);
        copy.setCreationTime(null);
        copy.setLastStartupTime(null);
        final Query query = new Query();
        // An example match by default skips null properties, so fields left null on the copy add
        // no condition.
        query.addCriteria(Criteria.byExample(copy));
        return Optional.ofNullable(mongoTemplate.findOne(query, ScheduleTemplate.class, collectionName));
    }

    private Sort getDefaultSort(final String direction,
                                final String order) {
        Sort.Direction sortDirection;
        try {
            sortDirection = Sort.Direction.fromString(direction);
        } catch (IllegalArgumentException e) {
            // An unrecognised direction falls back to descending: up gives DESC, while asc gives
            // ASC.
            sortDirection = Sort.Direction.DESC;
        }
        if (allowedSortFields.contains(order)) {
            return Sort.by(sortDirection, order);
        }
        return Sort.by(sortDirection, "creationTime");
    }

    private Criteria getEmailCriteria(final String filterValue) {
        // Matches a template when any parameters element has a values array with any element whose
        // value contains the filter text literally.
        return Criteria.where("parameters").elemMatch(
                Criteria.where("values").elemMatch(
                        Criteria.where("value").regex(Pattern.quote(filterValue))));
    }

    /**
     * Подсчитывает кол-во записей по указанному домену.
     *
     * @param domain домен
     * @return кол-во записей
     */
    public Long allSchedulesCount(final String domain,
                                  final String filter,
                                  final String filterValue) {
        final Query query = new Query();
        query.addCriteria(Criteria.where("domain").regex("^" + Pattern.quote(domain)));
        // Same domain and filter rules as the paged listing, but without skip, limit or sort, so
        // the count is the total across all pages.
        if (filterValidator.test(filter) && !(filterValue == null || filterValue.isEmpty())) {
            if (filter.equals("EMAIL".toLowerCase())) {
                query.addCriteria(getEmailCriteria(filterValue));
            } else {
                query.addCriteria(
                        Criteria.where(AvailableFilters.valueOf(filter).getCriteriaField())
                                .regex(Pattern.quote(filterValue)));
            }
        }
        return mongoTemplate.count(query, ScheduleTemplate.class, collectionName);
    }
}
