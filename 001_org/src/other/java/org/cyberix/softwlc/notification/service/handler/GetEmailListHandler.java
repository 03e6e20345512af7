/*
 * Returns one page of emails matching a filter, together with the total number of matches. The
 * request's OldEmailFilter is converted once to an EmailFilter. That filter is used both for the
 * count and, with limit and offset, for the page query. Each found Email is then mapped to an
 * EmailItem.
 */
package org.cyberix.softwlc.notification.service.handler;

import java.util.List;
import java.util.stream.Collectors;

import org.cyberix.softwlc.notification.database.jooq.EmailsDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.general.AbstractItemListRequest;
import org.cyberix.softwlc.notification.mail.EmailFilter;
import org.cyberix.softwlc.notification.mail.EmailItem;
import org.cyberix.softwlc.notification.mail.OldEmailFilter;
import org.cyberix.softwlc.notification.object.email.Email;
import org.cyberix.softwlc.notification.object.email.EmailQuery;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.stats.ItemListResponse;
import org.jetbrains.annotations.NotNull;

/**
 * Обработчик запроса получения списка писем.
 */
public class GetEmailListHandler<I, RQ extends AbstractItemListRequest<? extends OldEmailFilter, I>>
        extends SyncRequestHandler<RQ, ItemListResponse<I>> {
    private final EmailsDao emailsDao;

    /**
     * Создает экземпляр обработчика запроса на получение списка писем
     *
     * @param database подключение к БД
     */
    public GetEmailListHandler(@NotNull NgwDatabase database) {
        this.emailsDao = database.getEmailsDao();
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected ItemListResponse<I> process(RequestContext<RQ, ?> context) {
        RQ request = context.getRequest();
        int limit = request.getLimit();
        int offset = request.getOffset();
        // The request must carry a filter, because it is converted here without a null check.
        OldEmailFilter filter = request.getFilter();
        EmailFilter emailFilter = filter.toEmailFilter();
        EmailQuery query = new EmailQuery()
                .setFilter(emailFilter)
                .setLimit(limit)
                .setOffset(offset);
        // The count uses the same filter but no limit or offset, so it reports all matches, not
        // the page size. For example, 250 matches with limit 50 and offset 100 give total 250 and
        // 50 items.
        long total = emailsDao.count(emailFilter);
        List<EmailItem> emails = emailsDao.find(query).stream()
                .map(Email::toEmailItem)
                .collect(Collectors.toList());
        // A raw ItemListResponse is built because the list holds EmailItem while the declared item
        // type is I; the unchecked warning is suppressed above.
        return new ItemListResponse(total, emails);
    }
}
