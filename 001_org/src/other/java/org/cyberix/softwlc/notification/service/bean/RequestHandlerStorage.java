/*
 * Maps each request class to the handler object that serves it, so a caller can find the handler
 * for an incoming request by its runtime class. The constructor stores the database and the three
 * gateway pools, then builds one handler per request type and passes each handler only the
 * dependencies it needs. Lookups go through getHandlerForRequest. putHandler can add further
 * entries, but it refuses any class that already has a handler.
 */
package org.cyberix.softwlc.notification.service.bean;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.cyberix.softwlc.notification.api.Request;
import org.cyberix.softwlc.notification.api.Response;
import org.cyberix.softwlc.notification.call.CallUserRequest;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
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
import org.cyberix.softwlc.notification.service.handler.CallUserHandler;
import org.cyberix.softwlc.notification.service.handler.CancelRequestHandler;
import org.cyberix.softwlc.notification.service.handler.CreateFileHandler;
import org.cyberix.softwlc.notification.service.handler.GetEmailListHandler;
import org.cyberix.softwlc.notification.service.handler.GetIncomingEventListHandler;
import org.cyberix.softwlc.notification.service.handler.GetInfoHandler;
import org.cyberix.softwlc.notification.service.handler.GetMessageListHandler;
import org.cyberix.softwlc.notification.service.handler.GetVersionHandler;
import org.cyberix.softwlc.notification.service.handler.IncomingEventHandler;
import org.cyberix.softwlc.notification.service.handler.IncomingEventIntervalStatsHandler;
import org.cyberix.softwlc.notification.service.handler.IncomingEventStatsHandler;
import org.cyberix.softwlc.notification.service.handler.RequestHandler;
import org.cyberix.softwlc.notification.service.handler.SendEmailHandler;
import org.cyberix.softwlc.notification.service.handler.SendEmailWithAttachmentHandler;
import org.cyberix.softwlc.notification.service.handler.SendSmsHandler;
import org.cyberix.softwlc.notification.service.handler.SetSmsStatusConfirmedHandler;
import org.cyberix.softwlc.notification.service.handler.SmsIntervalStatsHandler;
import org.cyberix.softwlc.notification.service.handler.SmsStatsHandler;
import org.cyberix.softwlc.notification.service.handler.WriteFileHandler;
import org.cyberix.softwlc.notification.service.pool.MailGatewayPool;
import org.cyberix.softwlc.notification.service.pool.SmgGatewayPool;
import org.cyberix.softwlc.notification.service.pool.SmsGatewayPool;
import org.cyberix.softwlc.notification.sms.GetOutgoingSmsListRequest;
import org.cyberix.softwlc.notification.sms.GetSmsIntervalStatsRequest;
import org.cyberix.softwlc.notification.sms.GetSmsStatsRequest;
import org.cyberix.softwlc.notification.sms.SendSmsRequest;
import org.cyberix.softwlc.notification.sms.SetSmsStatusConfirmedRequest;

@Deprecated
public class RequestHandlerStorage{
    /**
     * The map is keyed by the exact request class. Its raw RequestHandler value type lets handlers
     * with different request and response types share one map, and getHandlerForRequest recovers
     * the generic types only through an unchecked conversion.
     */
    private final Map<Class<? extends Request<?>>, RequestHandler> requestHandlersMap = new HashMap<>();
    private final NgwDatabase database;
    private final SmgGatewayPool smgGatewayPool;
    private final MailGatewayPool mailPool;
    private final SmsGatewayPool smsGatewayPool;

    public RequestHandlerStorage(NgwDatabase database,
                                SmgGatewayPool smgGatewayPool,
                                 MailGatewayPool mailPool,
                                 SmsGatewayPool smsGatewayPool) {
        this.database = database;
        this.smgGatewayPool = smgGatewayPool;
        this.mailPool = mailPool;
        this.smsGatewayPool = smsGatewayPool;
        // This call must come after the four fields are assigned, because each handler is built
        // from them. If it ran earlier, the handlers would receive null dependencies.
        mapHandlersToRequests();
    }

    /**
     * Finds corresponding {@link RequestHandler} for given {@code request}.
     */
    public <RQ extends Request<RS>, RS extends Response> RequestHandler<RQ, RS> getHandlerForRequest(@Nonnull RQ request) {
        // The lookup uses the request's exact runtime class. An instance of a subclass of a
        // registered request type finds no entry, so the method returns null, as it does for any
        // unregistered type.
        Class<RQ> classToServe = (Class<RQ>) request.getClass();
        return requestHandlersMap.get(classToServe);
    }

    public <RQ extends Request<RS>, RS extends Response> void putHandler(Class<RQ> reqClass, RequestHandler<RQ, RS> handler) {
        // Duplicates are rejected rather than overwritten, so calling putHandler later for any of
        // the eighteen classes registered in the constructor throws IllegalArgumentException. Only
        // the key is checked, so a null handler is accepted.
        if (requestHandlersMap.containsKey(reqClass)) {
            throw new IllegalArgumentException("requestHandlersMap already has handler for this key.");
        }
        requestHandlersMap.put(reqClass, handler);
    }


    /**
     * Registers eighteen handlers. Only SendSmsHandler gets the SMS pool, only the two email
     * senders get the mail pool, and only CallUserHandler gets the SMG pool. The GetVersion,
     * IncomingEvent, CancelRequest and GetInfo handlers get no dependencies. Because putHandler
     * rejects duplicates, listing the same request class twice here makes the constructor throw.
     */
    private void mapHandlersToRequests() {
        putHandler(SendSmsRequest.class, new SendSmsHandler(database, smsGatewayPool));
        putHandler(SendEmailRequest.class, new SendEmailHandler(database, mailPool));
        putHandler(SendEmailWithAttachmentRequest.class, new SendEmailWithAttachmentHandler(database, mailPool));
        putHandler(GetVersionRequest.class, new GetVersionHandler());
        putHandler(CreateFileRequest.class, new CreateFileHandler(database));
        putHandler(WriteFileRequest.class, new WriteFileHandler(database));
        putHandler(GetIncomingEventRequest.class, new IncomingEventHandler());
        putHandler(CancelRequest.class, new CancelRequestHandler());
        // The three list handlers use the diamond, so their type parameters are inferred from
        // putHandler's signature for the given request class.
        putHandler(GetOutgoingSmsListRequest.class, new GetMessageListHandler<>(database));
        putHandler(GetIncomingEventListRequest.class, new GetIncomingEventListHandler<>(database));
        putHandler(GetSmsIntervalStatsRequest.class, new SmsIntervalStatsHandler(database));
        putHandler(GetEventIntervalStatsRequest.class, new IncomingEventIntervalStatsHandler(database));
        putHandler(GetSmsStatsRequest.class, new SmsStatsHandler(database));
        putHandler(GetIncomingEventStatsRequest.class, new IncomingEventStatsHandler(database));
        putHandler(SetSmsStatusConfirmedRequest.class, new SetSmsStatusConfirmedHandler(database));
        putHandler(GetEmailListRequest.class, new GetEmailListHandler<>(database));
        putHandler(CallUserRequest.class, new CallUserHandler(smgGatewayPool));
        putHandler(GetInfoRequest.class, new GetInfoHandler());
    }
}
