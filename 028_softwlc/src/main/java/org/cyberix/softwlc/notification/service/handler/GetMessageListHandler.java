/*
 * Returns a page of outgoing SMS records. process turns the request's SmsFilter into a
 * MessageFilter and applies the type and status criteria. It then either asks MessagesDao only for
 * a count, or fetches a limited, offset page of four columns and maps each Message to an SmsItem.
 * The DAO is taken from NgwDatabase once in the constructor and reused for every request.
 * getInstanceOfRequest always builds a GetMessageListRequest, so process relies on that request's
 * filter being an SmsFilter.
 */
package org.cyberix.softwlc.notification.service.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.MessageStatus;
import org.cyberix.softwlc.notification.database.jooq.MessagesDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.general.AbstractItemListRequest;
import org.cyberix.softwlc.notification.object.BasicField;
import org.cyberix.softwlc.notification.object.message.MessageColumn;
import org.cyberix.softwlc.notification.object.message.MessageField;
import org.cyberix.softwlc.notification.object.message.MessageQuery;
import org.cyberix.softwlc.notification.service.bean.AsyncHandler;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.sms.GetMessageListRequest;
import org.cyberix.softwlc.notification.sms.MessageFilter;
import org.cyberix.softwlc.notification.sms.SmsFilter;
import org.cyberix.softwlc.notification.sms.SmsItem;
import org.cyberix.softwlc.notification.stats.ItemFilter;
import org.cyberix.softwlc.notification.stats.ItemListResponse;
import org.json.JSONObject;

/**
 * Обработчик запроса списка исходящих SMS-сообщений
 */
@AsyncHandler(request = "getOutgoingSmsList")
public class GetMessageListHandler<I, RQ extends AbstractItemListRequest<? extends ItemFilter, I>>
        extends SyncRequestHandler<RQ, ItemListResponse<I>> {

    /**
     * Shared by the count path and the page path, and fixed for the handler's lifetime.
     */
    private final MessagesDao messagesDao;

    /**
     * Инициализирует обработчик запросов на получение списков сообщений
     *
     * @param database database
     */
    public GetMessageListHandler(NgwDatabase database) {
        messagesDao = database.getMessagesDao();
    }

    @Override
    protected ItemListResponse<I> process(RequestContext<RQ, ?> context) {
        RQ request = context.getRequest();

        int limit = request.getLimit();
        int offset = request.getOffset();

        // The cast throws ClassCastException if the request carries any other ItemFilter subtype.
        SmsFilter smsFilter = (SmsFilter) request.getFilter();
        MessageFilter messageFilter = smsFilter.toMessageFilter();

        String smsType = smsFilter.getType();
        // A null or empty type leaves whatever type toMessageFilter produced untouched.
        if (smsType != null && !smsType.isEmpty()) {
            messageFilter.setType(smsType);
        }

        Set<MessageStatus> smsStatuses = smsFilter.getStatuses();
        // Statuses are matched by enum constant name, so the new set holds the same MessageStatus
        // values. An empty set leaves the filter's status set as toMessageFilter built it.
        if (!smsStatuses.isEmpty()) {
            messageFilter.setStatusSet(smsStatuses.stream()
                    .map(smsStatus -> MessageStatus.valueOf(smsStatus.name()))
                    .collect(Collectors.toSet()));
        }

        // A limit of zero is a count-only request: no rows are fetched, and the response carries
        // the number of matching rows with an empty list.
        if (limit == 0) {
            int total = messagesDao.count(messageFilter);
            return new ItemListResponse<>(total, new LinkedList<>());
        }

        // Only phone, domain, send time and status are selected, which are exactly the Message
        // getters read in the loop below.
        MessageQuery query = new MessageQuery()
                .setFields(Arrays.asList(
                        BasicField.from(MessageColumn.PHONE),
                        BasicField.from(MessageColumn.DOMAIN),
                        BasicField.from(MessageColumn.TIME_SENT),
                        BasicField.from(MessageColumn.STATUS)
                ))
                .setLimit(limit)
                .setOffset(offset)
                .setFilter(messageFilter);

        List<Message> messages = messagesDao.getList(query);

        List<SmsItem> items = new ArrayList<>();
        for (Message message : messages) {
            // The domain is wrapped in a fresh ClientInfo for each item, so items share no
            // ClientInfo instance.
            ClientInfo domain = new ClientInfo().setDomain(message.getDomain());
            MessageStatus smsStatus = message.getStatus();
            items.add(new SmsItem(message.getPhone())
                    .setClientInfo(domain)
                    .setTimeSent(message.getTimeSent())
                    .setStatus(smsStatus));
        }

        // Here the first argument is the size of the returned page, not a DAO count; for example,
        // 3 rows fetched give 3.
        return new ItemListResponse(items.size(), items);
    }

    @Override
    public RQ getInstanceOfRequest(JSONObject jsonObject) {
        //noinspection unchecked
        return (RQ) new GetMessageListRequest(jsonObject);
    }
}
