/*
 * Stores e-mail records in the generated Emails table and reads them back through a jOOQ
 * DSLContext. Filters become one Condition: AbstractDao.getCondition builds the time, domain,
 * geo-domain and SSID parts by calling back into the four field getters at the end of this class,
 * and getConditionFromFilter adds address and subject substrings on top. Times are converted
 * between Instant and LocalDateTime in the system default zone on every write and read. Single
 * inserts read the stored row back, while batch inserts do not.
 */
package org.cyberix.softwlc.notification.database.jooq.impl;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.notification.database.jooq.EmailsDao;
import org.cyberix.softwlc.notification.generated.tables.Emails;
import org.cyberix.softwlc.notification.generated.tables.records.EmailsRecord;
import org.cyberix.softwlc.notification.mail.EmailFilter;
import org.cyberix.softwlc.notification.object.email.Email;
import org.cyberix.softwlc.notification.object.email.EmailQuery;
import org.cyberix.softwlc.notification.stats.Domain;
import org.jetbrains.annotations.NotNull;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.DeleteConditionStep;
import org.jooq.SelectConditionStep;
import org.jooq.TableField;
import org.jooq.impl.DSL;

/**
 * Имплементация {@link EmailsDao}
 */
public class EmailsDaoImpl extends AbstractDao<EmailsRecord, Emails> implements EmailsDao {

    private static final Emails TABLE = Emails.EMAILS;
    private final DSLContext context;

    public EmailsDaoImpl(DSLContext context) {
        this.context = context;
    }

    @Override
    @NotNull
    public Email create(@NotNull Email email) {
        // returning().fetchOne() reads the inserted row back, and mapRecord turns that row into
        // the Email returned to the caller.
        EmailsRecord emailRecord =
                context.insertInto(TABLE)
                        .set(TABLE.ADDRESS, email.getAddress())
                        .set(TABLE.BODY, email.getBody())
                        .set(TABLE.SUBJECT, email.getSubject())
                        .set(TABLE.DOMAIN, email.getDomain())
                        .set(TABLE.GEO_DOMAIN, email.getGeoDomain())
                        .set(TABLE.SSID, email.getSsid())
                        .set(TABLE.PORTAL, email.getPortal())
                        .set(TABLE.CREATED, DaoUtils.instantToDate(email.getTimeCreated()))
                        .returning()
                        .fetchOne();
        return mapRecord(emailRecord);
    }

    @Override
    public void create(@NotNull List<Email> emails) {
        // Each Email becomes a detached record through createRecord, and all of them go to the
        // database as one batchInsert. Unlike the single create, nothing is read back.
        List<EmailsRecord> records =
                emails
                        .stream()
                        .map(EmailsDaoImpl::createRecord)
                        .collect(Collectors.toList());
        context.batchInsert(records).execute();
    }

    @Override
    public int count() {
        return context.select(DSL.count()).from(TABLE).fetchOne().value1();
    }

    @Override
    public int count(@NotNull EmailFilter filter) {
        // Uses the same condition builder as find, so a count matches the number of rows an
        // unlimited find would return for that filter.
        Condition condition = getConditionFromFilter(filter);
        return context.select(DSL.count()).from(TABLE).where(condition).fetchOne().value1();
    }

    @Override
    @NotNull
    public List<Email> find(@NotNull EmailQuery filter) {
        Condition condition = getConditionFromFilter(filter.getFilter());
        SelectConditionStep<EmailsRecord> query = context.selectFrom(TABLE).where(condition);
        int limit = filter.getLimit();
        int offset = filter.getOffset();
        // Zero means "not set" for both values. For example, limit 0 with offset 20 returns every
        // matching row after the first 20.
        if (limit != 0) {
            query.limit(limit);
        }
        if (offset != 0) {
            query.offset(offset);
        }
        return query.fetch(EmailsDaoImpl::mapRecord);
    }

    @NotNull
    private Condition getConditionFromFilter(@NotNull EmailFilter filter) {
        String addressSubstring = filter.getAddressSubstring();
        String subjectSubstring = filter.getSubjectSubstring();
        Condition condition = super.getCondition(filter);
        // The address uses isNotBlank, so a whitespace-only value adds no filter. The subject uses
        // isNotEmpty, so a value of " " still filters on a space.
        if (StringUtils.isNotBlank(addressSubstring)) {
            condition = condition.and(TABLE.ADDRESS.contains(addressSubstring));
        }
        if (StringUtils.isNotEmpty(subjectSubstring)) {
            condition = condition.and(TABLE.SUBJECT.contains(subjectSubstring));
        }
        return condition;
    }

    @Override
    public int delete(Instant before, int limit) {
        // Matches only rows created strictly before the given instant, after converting that
        // instant to local time in the system zone.
        DeleteConditionStep<EmailsRecord> deleteQuery = context
                .deleteFrom(TABLE)
                .where(TABLE.CREATED.lt(DaoUtils.instantToDate(before)));
        // A limit of zero or below removes every matching row in one statement.
        if (limit > 0)
            return deleteQuery.limit(limit).execute();
        else
            return deleteQuery.execute();
    }

    @Override
    public void optimizeTable() {
        // The OPTIMIZE TABLE statement is built from the generated table's name.
        String sql = String.format("optimize table %s", TABLE.getName());
        context.execute(sql);
    }

    @NotNull
    private static Email mapRecord(@NotNull EmailsRecord record) {
        // CREATED is converted back to an Instant in the system zone, and the optional fields are
        // applied through chained setters on the new Email.
        return new Email(record.getAddress(), record.getSubject(), record.getBody(), DaoUtils.dateToInstant(record.getCreated()))
                .setDomain(record.getDomain())
                .setGeoDomain(record.getGeoDomain())
                .setPortal(record.getPortal())
                .setSsid(record.getSsid());
    }

    @NotNull
    private static EmailsRecord createRecord(@NotNull Email email) {
        // Sets the same columns as the single create, so batch and single inserts store identical
        // data.
        EmailsRecord record = new EmailsRecord();
        record.setAddress(email.getAddress());
        record.setBody(email.getBody());
        record.setSubject(email.getSubject());
        record.setDomain(email.getDomain());
        record.setGeoDomain(email.getGeoDomain());
        record.setPortal(email.getPortal());
        record.setSsid(email.getSsid());
        record.setCreated(DaoUtils.instantToDate(email.getTimeCreated()));
        return record;
    }

    /**
     * CREATED is the column that both the filter's time range and delete use.
     */
    @Override
    protected TableField<EmailsRecord, LocalDateTime> getTimeField() {
        return TABLE.CREATED;
    }

    @Override
    protected TableField<EmailsRecord, Domain> getDomainField() {
        return TABLE.DOMAIN;
    }

    @Override
    protected TableField<EmailsRecord, Domain> getGeoDomainField() {
        return TABLE.GEO_DOMAIN;
    }

    @Override
    protected TableField<EmailsRecord, String> getSsidField() {
        return TABLE.SSID;
    }
}
