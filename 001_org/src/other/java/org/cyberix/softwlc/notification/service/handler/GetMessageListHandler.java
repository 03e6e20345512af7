/*
 * Returns one page of messages matching an SMS filter, together with the total number of matches.
 * The SmsFilter is converted to a MessageFilter, and its type and status set are copied in when
 * present. Only phone, domain, send time and status are fetched. Each Message becomes an SmsItem,
 * with its status translated by enum name.
 */
package org.cyberix.softwlc.notification.service.handler;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.sms.MessageFilter;
import org.cyberix.softwlc.notification.sms.SmsFilter;
import org.cyberix.softwlc.notification.sms.SmsItem;
import org.cyberix.softwlc.notification.sms.SmsStatus;
import org.cyberix.softwlc.notification.stats.ItemFilter;
import org.cyberix.softwlc.notification.stats.ItemListResponse;

/**
 * Обработчик запроса получения списка сообщений.
 */
public class GetMessageListHandler<I, RQ extends AbstractItemListRequest<? extends ItemFilter, I>>
        extends SyncRequestHandler<RQ, ItemListResponse<I>> {
    private final MessagesDao messagesDao;

    /**
     * Создает экземпляр обработчика запроса на получение списка сообщений
     *
     * @param database подключение к БД
     */
    public GetMessageListHandler(NgwDatabase database) {
        this.messagesDao = database.getMessagesDao();
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected ItemListResponse<I> process(RequestContext<RQ, ?> context) {
        RQ request = context.getRequest();
        int limit = request.getLimit();
        int offset = request.getOffset();
        // The cast goes through Object to get past the generic bound, so the request must carry an
        // SmsFilter at runtime, or ClassCastException is thrown.
        SmsFilter smsFilter = (SmsFilter) (Object) request.getFilter();
        MessageFilter messageFilter = smsFilter.toMessageFilter();

        String smsType = smsFilter.getType();
        // A null or empty type leaves the type as set by toMessageFilter.
        if (smsType != null && !smsType.isEmpty()) {
            messageFilter.setType(smsType);
        }

        Set<SmsStatus> smsStatuses = smsFilter.getStatuses();
        // getStatuses must not return null, and an empty set leaves the filter's status set
        // unchanged. Each SmsStatus is mapped to the MessageStatus of the same name, so every
        // requested status name must exist in MessageStatus, or valueOf throws
        // IllegalArgumentException.
        if (!smsStatuses.isEmpty()) {
            messageFilter.setStatusSet(smsStatuses.stream()
                    .map(smsStatus -> MessageStatus.valueOf(smsStatus.name()))
                    .collect(Collectors.toSet()));
        }

        // Only the four columns read in the loop below are requested. Any new SmsItem field taken
        // from Message needs its column added here as well.
        MessageQuery query = new MessageQuery()
                .setFields(Arrays.asList(new MessageField[]{
                        BasicField.from(MessageColumn.PHONE),
                        BasicField.from(MessageColumn.DOMAIN),
                        BasicField.from(MessageColumn.TIME_SENT),
                        BasicField.from(MessageColumn.STATUS)}))
                .setLimit(limit)
                .setOffset(offset)
                .setFilter(messageFilter);
        // The count uses the filter without limit and offset, so it reports all matches rather
        // than the page size.
        int total = messagesDao.count(messageFilter);
        List<Message> messages = messagesDao.getMessages(query);

        List<SmsItem> items = new ArrayList<>();
        for (Message message : messages) {
            ClientInfo domain = new ClientInfo().setDomain(message.getDomain());
            // This maps back by name in the other direction, so the message status must be
            // non-null and its name must exist in SmsStatus.
            SmsStatus smsStatus = SmsStatus.valueOf(message.getStatus().name());
            items.add(new SmsItem(message.getPhone())
                    .setClientInfo(domain)
                    .setTimeSent(message.getTimeSent())
                    .setStatus(smsStatus));
        }
        return new ItemListResponse(total, items);
    }
}
