/*
 * Fills the request registry with each method name, the request class it maps to, and a
 * constructor that builds that request from its JSON data. All registration happens in the
 * constructor body. That body runs after RequestMapping's map fields are initialised, so a new
 * instance is ready for createRequest and getMethodName at once.
 */
package org.cyberix.softwlc.notification;

import org.cyberix.softwlc.notification.call.CallUserRequest;
import org.cyberix.softwlc.notification.event.GetEventIntervalStatsRequest;
import org.cyberix.softwlc.notification.event.GetIncomingEventListRequest;
import org.cyberix.softwlc.notification.event.GetIncomingEventRequest;
import org.cyberix.softwlc.notification.event.GetIncomingEventStatsRequest;
import org.cyberix.softwlc.notification.general.CancelRequest;
import org.cyberix.softwlc.notification.general.GetInfoRequest;
import org.cyberix.softwlc.notification.general.GetVersionRequest;
import org.cyberix.softwlc.notification.mail.CreateFileRequest;
import org.cyberix.softwlc.notification.mail.GetEmailListRequest;
import org.cyberix.softwlc.notification.mail.SendEmailRequest;
import org.cyberix.softwlc.notification.mail.SendEmailWithAttachmentRequest;
import org.cyberix.softwlc.notification.mail.WriteFileRequest;
import org.cyberix.softwlc.notification.sms.GetOutgoingSmsListRequest;
import org.cyberix.softwlc.notification.sms.GetSmsIntervalStatsRequest;
import org.cyberix.softwlc.notification.sms.GetSmsStatsRequest;
import org.cyberix.softwlc.notification.sms.SendSmsRequest;
import org.cyberix.softwlc.notification.sms.SendTemplatedSmsRequest;
import org.cyberix.softwlc.notification.sms.SetSmsStatusConfirmedRequest;
import org.cyberix.softwlc.notification.template.GetTemplateByCategoryRequest;
import org.cyberix.softwlc.notification.template.GetTemplateByIdRequest;

public class NgwRequestMapping extends RequestMapping {

    /**
     * Each name and each class may appear only once; a duplicate makes put throw
     * IllegalArgumentException, and the constructor fails. Each ::new reference must point to a
     * constructor that takes a JSONObject, because put expects a Function from JSONObject to
     * Request.
     */
    public NgwRequestMapping() {
        // For example, createRequest("sendSms", data) calls new SendSmsRequest(data), and
        // getMethodName on that request returns "sendSms".
        put("sendSms", SendSmsRequest.class, SendSmsRequest::new);
        put("sendEmail", SendEmailRequest.class, SendEmailRequest::new);
        put("sendEmailAttach", SendEmailWithAttachmentRequest.class, SendEmailWithAttachmentRequest::new);
        put("getVersion", GetVersionRequest.class, GetVersionRequest::new);
        put("createFile", CreateFileRequest.class, CreateFileRequest::new);
        put("writeFile", WriteFileRequest.class, WriteFileRequest::new);
        put("getIncomingEvent", GetIncomingEventRequest.class, GetIncomingEventRequest::new);
        put("cancel", CancelRequest.class, CancelRequest::new);
        put("getOutgoingSmsList", GetOutgoingSmsListRequest.class, GetOutgoingSmsListRequest::new);
        put("getIncomingEventList", GetIncomingEventListRequest.class, GetIncomingEventListRequest::new);
        put("getSmsIntervalStatistics", GetSmsIntervalStatsRequest.class, GetSmsIntervalStatsRequest::new);
        put("getEventIntervalStatistics", GetEventIntervalStatsRequest.class, GetEventIntervalStatsRequest::new);
        put("getSmsStatistics", GetSmsStatsRequest.class, GetSmsStatsRequest::new);
        // These names are the exact strings that createRequest matches and getMethodName returns,
        // so some keep a Request suffix while others do not. Editing one changes the method name
        // itself.
        put("getIncomingEventStatsRequest", GetIncomingEventStatsRequest.class, GetIncomingEventStatsRequest::new);
        put("getInfoRequest", GetInfoRequest.class, GetInfoRequest::new);
        put("setSmsStatusConfirmedRequest", SetSmsStatusConfirmedRequest.class, SetSmsStatusConfirmedRequest::new);
        put("getEmailListRequest", GetEmailListRequest.class, GetEmailListRequest::new);
        put("callUser", CallUserRequest.class, CallUserRequest::new);
        put("getTemplatesByCategory", GetTemplateByCategoryRequest.class, GetTemplateByCategoryRequest::new);
        put("getTemplateById", GetTemplateByIdRequest.class, GetTemplateByIdRequest::new);
        put("sendTemplatedSms", SendTemplatedSmsRequest.class, SendTemplatedSmsRequest::new);
    }
}
