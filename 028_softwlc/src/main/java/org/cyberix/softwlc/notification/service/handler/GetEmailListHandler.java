/*
 * Serves a paged list of emails. The request's filter is converted to an EmailFilter, which is
 * used both to count every matching email and to fetch one page by limit and offset. Each Email is
 * then mapped to an EmailItem.
 */
package org.cyberix.softwlc.notification.service.handler;

import java.util.List;
import java.util.stream.Collectors;

import org.cyberix.softwlc.notification.database.jooq.EmailsDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.general.AbstractItemListRequest;
import org.cyberix.softwlc.notification.mail.EmailFilter;
import org.cyberix.softwlc.notification.mail.EmailItem;
import org.cyberix.softwlc.notification.mail.GetEmailListRequest;
import org.cyberix.softwlc.notification.mail.OldEmailFilter;
import org.cyberix.softwlc.notification.object.email.Email;
import org.cyberix.softwlc.notification.object.email.EmailQuery;
import org.cyberix.softwlc.notification.service.bean.AsyncHandler;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.stats.ItemListResponse;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

@AsyncHandler(request = "getEmailListRequest")
public class GetEmailListHandler<I, RQ extends AbstractItemListRequest<? extends OldEmailFilter, I>>
        extends SyncRequestHandler<RQ, ItemListResponse<I>> {

    private final EmailsDao emailsDao;

    public GetEmailListHandler(@NotNull NgwDatabase database) {
        emailsDao = database.getEmailsDao();
    }

    @Override
    protected ItemListResponse<I> process(RequestContext<RQ, ?> context) {
        RQ request = context.getRequest();
        int limit = request.getLimit();
        int offset = request.getOffset();
        OldEmailFilter filter = request.getFilter();
        EmailFilter emailFilter = filter.toEmailFilter();
        EmailQuery query = new EmailQuery()
                .setFilter(emailFilter)
                .setLimit(limit)
                .setOffset(offset);
        // The total counts every match no matter what the limit and offset are, so a client can
        // work out the page count; it is a separate query from find.
        long total = emailsDao.count(emailFilter);
        List<EmailItem> emails = emailsDao.find(query)
                .stream()
                .map(Email::toEmailItem)
                .collect(Collectors.toList());
        return new ItemListResponse<>(total, (List<I>) emails);
    }

    @Override
    public RQ getInstanceOfRequest(JSONObject jsonObject) {
        // The raw cast lets the concrete request be returned as the generic RQ.
        return (RQ) (AbstractItemListRequest) new GetEmailListRequest(jsonObject);
    }
}
