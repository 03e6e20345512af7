/*
 * Marks a stored SMS as confirmed. It builds a Message holding only the requested id and the
 * CONFIRMED status and passes it to MessagesDao.updateMessage, then answers with an empty
 * response.
 */
package org.cyberix.softwlc.notification.service.handler;

import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.MessageStatus;
import org.cyberix.softwlc.notification.database.jooq.MessagesDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.general.VoidResponse;
import org.cyberix.softwlc.notification.service.bean.AsyncHandler;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.cyberix.softwlc.notification.sms.SetSmsStatusConfirmedRequest;
import org.json.JSONObject;

/**
 * Set Sms Status Confirmed Request Handler
 */
@AsyncHandler(request = "setSmsStatusConfirmedRequest")
public final class SetSmsStatusConfirmedHandler
    extends SyncRequestHandler<SetSmsStatusConfirmedRequest, VoidResponse> {
  private final MessagesDao messagesDao;

  public SetSmsStatusConfirmedHandler(final NgwDatabase database) {
    messagesDao = database.getMessagesDao();
  }

  @Override
  protected VoidResponse process(final RequestContext<SetSmsStatusConfirmedRequest, ?> context) {
    final SetSmsStatusConfirmedRequest request = context.getRequest();
    // Matches the database id that the SMS send handlers put in their replies.
    final int smsId = request.getSmsId();
    // The update object carries just the id and the new status; no other field is set here.
    final Message message = new Message();
    message.setId(smsId);
    message.setStatus(MessageStatus.CONFIRMED);
    messagesDao.updateMessage(message);

    // The reply is empty. Any DAO exception propagates, and SyncRequestHandler reports it as
    // FAILED.
    return new VoidResponse();

  }

  @Override
  public SetSmsStatusConfirmedRequest getInstanceOfRequest(final JSONObject request) {
    return new SetSmsStatusConfirmedRequest(request);
  }
}
