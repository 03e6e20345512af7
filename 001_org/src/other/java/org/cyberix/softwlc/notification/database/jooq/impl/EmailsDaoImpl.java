/*
 * Stores emails in the EMAILS table through jOOQ and maps rows to and from Email objects. Inserts
 * and reads copy the same seven columns, but reads take them from createRecord's mirror,
 * mapRecord. Filtering builds on AbstractDao.getCondition, which the column getters at the end
 * wire to CREATED, DOMAIN, GEO_DOMAIN and SSID, then adds address and subject substring terms.
 * count(filter) and find share that filter logic. delete removes rows by creation time with an
 * optional row cap.
 */
package org.cyberix.softwlc.notification.database.jooq.impl;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.notification.database.jooq.Cleanable;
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
import org.jooq.DeleteLimitStep;
import org.jooq.DeleteReturningStep;
import org.jooq.SelectConditionStep;
import org.jooq.TableField;
import org.jooq.impl.DSL;

public class EmailsDaoImpl extends AbstractDao<EmailsRecord, Emails> implements EmailsDao, Cleanable {
    /**
     * Shared generated table reference; every query here uses it.
     */
    private static final Emails TABLE = Emails.EMAILS;
    private final DSLContext context;

    public EmailsDaoImpl(DSLContext context) {
        this.context = context;
    }

    @NotNull
    @Override
    public Email create(@NotNull Email email) {
        // Calls value() on both domains, so Email must carry non-null Domain objects; EmailFactory
        // fills in NO_DOMAIN for this. RETURNING reads the stored row back, and that row, not the
        // argument, is mapped and returned.
        EmailsRecord emailRecord = context.insertInto(TABLE)
                .set(TABLE.ADDRESS, email.getAddress())
                .set(TABLE.BODY, email.getBody())
                .set(TABLE.SUBJECT, email.getSubject())
                .set(TABLE.DOMAIN, email.getDomain().value())
                .set(TABLE.GEO_DOMAIN, email.getGeoDomain().value())
                .set(TABLE.SSID, email.getSsid())
                .set(TABLE.PORTAL, email.getPortal())
                .returning()
                .fetchOne();
        return mapRecord(emailRecord);
    }

    @Override
    public void create(@NotNull List<Email> emails) {
        // Builds detached records and sends them in one jOOQ batch; no stored rows are read back,
        // so generated values are not returned.
        List<EmailsRecord> records = emails.stream()
                .map(EmailsDaoImpl::createRecord)
                .collect(Collectors.toList());
        context.batchInsert(records).execute();
    }

    @Override
    public int count() {
        // A COUNT query yields exactly one row, so fetchOne here returns a value.
        return context.select(DSL.count())
                .from(TABLE)
                .fetchOne()
                .value1();
    }

    @Override
    public int count(@NotNull EmailFilter filter) {
        final Condition condition = getConditionFromFilter(filter);
        return context.select(DSL.count())
                .from(TABLE)
                .where(condition)
                .fetchOne()
                .value1();
    }

    @NotNull
    @Override
    public List<Email> find(@NotNull EmailQuery filter) {
        // The query's filter goes through the same condition builder as count(filter), so a count
        // and a page always agree on which rows match.
        Condition condition = getConditionFromFilter(filter.getFilter());
        SelectConditionStep<EmailsRecord> query = context.selectFrom(TABLE)
                .where(condition);
        int limit = filter.getLimit();
        int offset = filter.getOffset();
        // Zero means no LIMIT or OFFSET; other values go into the SQL as given. Example: limit 20,
        // offset 40 returns rows 41 to 60.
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
        // Address uses isNotBlank, so a whitespace-only address is ignored. Subject uses
        // isNotEmpty, so a subject of " " still filters on a space.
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
        // Matches rows strictly older than before, compared in UTC.
        DeleteReturningStep<EmailsRecord> query = context.deleteFrom(TABLE)
                .where(TABLE.CREATED.lt(DaoUtils.instantToDate(before)));
        // A limit of zero or less deletes every matching row. The cast relies on jOOQ's WHERE step
        // also being a DeleteLimitStep.
        if (limit > 0) {
            query = ((DeleteLimitStep<EmailsRecord>) query).limit(limit);
        }
        return query.execute();
    }

    @NotNull
    private static Email mapRecord(@NotNull EmailsRecord record) {
        // Rebuilds Domain objects from the stored strings; the CREATED column is not carried into
        // Email.
        return new Email(record.getAddress(), record.getSubject(), record.getBody())
                .setDomain(new Domain(record.getDomain()))
                .setGeoDomain(new Domain(record.getGeoDomain()))
                .setPortal(record.getPortal())
                .setSsid(record.getSsid());
    }

    @NotNull
    private static EmailsRecord createRecord(@NotNull Email email) {
        // Sets the same columns as the single-row create so batch and single inserts store
        // identical data.
        EmailsRecord record = new EmailsRecord();
        record.setAddress(email.getAddress());
        record.setBody(email.getBody());
        record.setSubject(email.getSubject());
        record.setDomain(email.getDomain().value());
        record.setGeoDomain(email.getGeoDomain().value());
        record.setPortal(email.getPortal());
        record.setSsid(email.getSsid());
        return record;
    }

    /**
     * Emails are filtered by creation time, so AbstractDao's time range applies to CREATED.
     */
    @Override
    protected TableField<EmailsRecord, LocalDateTime> getTimeField() {
        return TABLE.CREATED;
    }

    @Override
    protected TableField<EmailsRecord, String> getDomainField() {
        return TABLE.DOMAIN;
    }

    @Override
    protected TableField<EmailsRecord, String> getGeoDomainField() {
        return TABLE.GEO_DOMAIN;
    }

    @Override
    protected TableField<EmailsRecord, String> getSsidField() {
        return TABLE.SSID;
    }
}
