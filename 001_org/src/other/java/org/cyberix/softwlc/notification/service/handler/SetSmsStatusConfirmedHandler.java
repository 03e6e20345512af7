/*
 * Marks one stored SMS as confirmed, identified by the id in the request, and replies with an
 * empty response.
 */
package org.cyberix.softwlc.notification.service.handler;

import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.MessageStatus;
import org.cyberix.softwlc.notification.database.jooq.MessagesDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.general.VoidResponse;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.sms.SetSmsStatusConfirmedRequest;

public final class SetSmsStatusConfirmedHandler
    extends SyncRequestHandler<SetSmsStatusConfirmedRequest, VoidResponse> {

  private final MessagesDao messagesDao;

  public SetSmsStatusConfirmedHandler(NgwDatabase database) {
    this.messagesDao = database.getMessagesDao();
  }

  @Override
  protected VoidResponse process(RequestContext<SetSmsStatusConfirmedRequest, ?> context) {
    SetSmsStatusConfirmedRequest request = context.getRequest();
    int smsId = request.getSmsId();

    // A new Message holding only the id and CONFIRMED status is passed to the DAO. Its other
    // fields stay at their defaults, so updateMessage decides which columns change.
    Message message = new Message();
    message.setId(smsId);
    message.setStatus(MessageStatus.CONFIRMED);

    messagesDao.updateMessage(message);
    return new VoidResponse();
  }
}
