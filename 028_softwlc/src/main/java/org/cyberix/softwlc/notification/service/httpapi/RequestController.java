package org.cyberix.softwlc.notification.service.httpapi;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.MessageStatus;
import org.cyberix.softwlc.notification.database.factory.EmailFactory;
import org.cyberix.softwlc.notification.database.jooq.MessagesDao;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.exception.IllegalInputException;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.exception.NotConfiguredServiceException;
import org.cyberix.softwlc.notification.mail.NgwEmailMediaType;
import org.cyberix.softwlc.notification.object.email.Email;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.bean.MessageBundle;
import org.cyberix.softwlc.notification.service.mail.MailGateway;
import org.cyberix.softwlc.notification.service.sms.OutgoingSmsGateway;
import org.cyberix.softwlc.notification.stats.Domain;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Rest controller that can handle incoming requests for notification delivery
 * via SMS or email using given gateways.
 */
@RestController
public final class RequestController {
  @Nullable
  private final MailGateway mailGateway;

  @Nullable
  private final OutgoingSmsGateway smsGateway;

  private final MessagesDao messagesDao;

  public RequestController(
          NgwDatabase database,
          @Autowired(required = false) @Nullable MailGateway mailGateway,
          @Autowired(required = false) @Nullable OutgoingSmsGateway smsGateway) {
    messagesDao = database.getMessagesDao();
    this.mailGateway = mailGateway;
    this.smsGateway = smsGateway;
  }

  /**
   * Handle incoming HTTP POST and send sms.
   *
   * @param body Incoming message equals '{"phone": "71234567890", "message": "hello"}'
   * @return Sending details
   * @throws Exception if request can't be handled
   */
  @RequestMapping(value = "/sms", method = RequestMethod.POST)
  public CodeDetail sendSms(@RequestBody String body) throws Exception {
    JSONObject json = new JSONObject(body);

    if (smsGateway == null) {
      throw new NotConfiguredServiceException(OutgoingSmsGateway.class.getSimpleName());
    }

    String phone = StringUtils.removeStart(json.getString("phone"), "+");
    if (!StringUtils.isNumeric(phone)) {
      throw new IllegalInputException("Phone must be numeric.");
    }
    String text = json.getString("message");

    return sendSms(phone, text).getDetail();
  }

  /**
   * Handle incoming HTTP POST and send email.
   *
   * @param body Incoming message equals '{"to": "user@example.com", "message": "content text", "subject": "title",
   *             "subtype": "html"}'
   * @throws Exception if request can't be handled
   */
  @RequestMapping(value = "/email", method = RequestMethod.POST)
  public void sendEmail(@RequestBody String body) throws Exception {
    JSONObject json = new JSONObject(body);

    if (mailGateway == null) {
      throw new NotConfiguredServiceException(MailGateway.class.getSimpleName());
    }

    String address = json.getString("to");
    String text = json.getString("message");
    String subject = json.optString("subject");
    NgwEmailMediaType subtype = NgwEmailMediaType.findByName(json.optString("subtype"));

    Email email = EmailFactory.createEmail(address, subject, text);
    mailGateway.sendEmailMessage(Collections.singletonList(email.getAddress()), email.getSubject(), email.getBody(), subtype);
  }

  /**
   * Handle incoming HTTP POST and send sms. Message is created from template.
   *
   * @param body Incoming message equals '{"phone": "70123456789", "templateId": "tempalte01", "params": {...
   *             {"param1": "value1", "param2": "value2"}}'
   * @return Sending details
   * @throws Exception if request can't be handled
   */
  @RequestMapping(value = "/templatedSms", method = RequestMethod.POST)
  public CodeDetail sendTemplatedSms(@RequestBody String body) throws Exception {
    JSONObject json = new JSONObject(body);

    if (smsGateway == null) {
      throw new NotConfiguredServiceException(OutgoingSmsGateway.class.getSimpleName());
    }

    String phone = StringUtils.removeStart(json.getString("phone"), "+");
    if (!StringUtils.isNumeric(phone)) {
      throw new IllegalInputException("Phone must be numeric.");
    }

    String templateId = json.getString("templateId");
    if (templateId.isEmpty()) {
      throw new IllegalInputException("Template ID must be not null");
    }

    JSONObject map = json.getJSONObject("params");
    HashMap<String, String> params = new HashMap<>();
    for (String key : map.keySet()) {
      params.put(key, map.optString(key));
    }

    return sendTemplatedSms(phone, templateId, params).getDetail();
  }

  /**
   * Send message via configured gateway.
   * Message created and stored into database even if sending was unsuccessful.
   *
   * @param phone Phone to deliver notification to
   * @param text  Message body
   * @return Message with filled fields which were stored into database
   * @throws Exception In case of connection errors or message refusal.
   */
  MessageBundle sendSms(String phone, String text) throws Exception {
    if (smsGateway == null) {
      throw new NotConfiguredServiceException(OutgoingSmsGateway.class.getSimpleName());
    }

    Message message = new Message();
    message.setPhone(phone);
    message.setType("http");
    message.setText(text);
    message.setDomain(Domain.NO_DOMAIN);
    message.setPartsSent(1);

    int id = messagesDao.setMessage(message);
    message.setId(id);

    CodeDetail codeDetail;

    try {
      codeDetail = smsGateway.sendMessage(message);
    } catch (NgwException e) {
      message.setStatus(MessageStatus.FAILED);
      message.setDescription(e.getMessage());
      messagesDao.updateMessage(message);
      throw e;
    }

    if (codeDetail != null) {
      message.setCode(codeDetail.getCode());
      message.setPartsSent(codeDetail.getParts());
      message.setDescription(codeDetail.getDetail());
      if (codeDetail.getMessageIds() != null) {
        List<String> messageIds = codeDetail.getMessageIds();
        if (!messageIds.isEmpty()) {
          message.setMessageId(messageIds.get(0));
        }
      }
    }

    message.setGatewayName(smsGateway.getName());
    message.setStatus(MessageStatus.SENT);
    message.setTimeUpdated(Instant.now());
    messagesDao.updateMessage(message);

    return new MessageBundle(message, codeDetail);
  }

  /**
   * Send message via configured gateway.
   * Message created from template and stored into database even if sending was unsuccessful.
   *
   * @param phone      Phone to deliver notification to
   * @param templateId Message template identifier
   * @param params     Template parameters. Parameter name mapped to its value
   * @return Message with filled fields which were stored into database
   * @throws Exception In case of connection errors or message refusal.
   */
  MessageBundle sendTemplatedSms(String phone, String templateId, Map<String, String> params) throws Exception {
    if (smsGateway == null) {
      throw new NotConfiguredServiceException(OutgoingSmsGateway.class.getSimpleName());
    }

    Message message = new Message();
    message.setPhone(phone);
    message.setType("http");
    message.setText("templateId=" + templateId + ", params=" + (params != null ? params.toString() : ""));
    message.setDomain(Domain.NO_DOMAIN);
    message.setPartsSent(1);

    int id = messagesDao.setMessage(message);
    message.setId(id);

    CodeDetail codeDetail;

    try {
      codeDetail = smsGateway.sendTemplatedMessage(message, templateId, params);
    } catch (NgwException e) {
      message.setStatus(MessageStatus.FAILED);
      message.setDescription(e.getMessage());
      messagesDao.updateMessage(message);
      throw e;
    }

    if (codeDetail != null) {
      message.setCode(codeDetail.getCode());
      message.setPartsSent(codeDetail.getParts());
      message.setDescription(codeDetail.getDetail());
      if (codeDetail.getMessageIds() != null) {
        List<String> messageIds = codeDetail.getMessageIds();
        if (!messageIds.isEmpty()) {
          message.setMessageId(messageIds.get(0));
        }
      }
    }

    message.setGatewayName(smsGateway.getName());
    message.setStatus(MessageStatus.SENT);
    message.setTimeUpdated(Instant.now());
    messagesDao.updateMessage(message);

    return new MessageBundle(message, codeDetail);
  }
}
