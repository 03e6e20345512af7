/*
 * Answers a version request with the value held by NotificationGwVersionHolder, wrapped in a
 * VersionResponse; no field of the request is consulted.
 */
package org.cyberix.softwlc.notification.service.handler;

import org.cyberix.softwlc.notification.general.GetVersionRequest;
import org.cyberix.softwlc.notification.general.VersionResponse;
import org.cyberix.softwlc.notification.service.NotificationGwVersionHolder;
import org.cyberix.softwlc.notification.service.bean.AsyncHandler;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Обработчик запроса версии.
 */
@AsyncHandler(request = "getVersion")
public final class GetVersionHandler extends SyncRequestHandler<GetVersionRequest, VersionResponse> {
    /**
     * Хранилище с информацией о версии шлюза уведомлений
     */
    private final NotificationGwVersionHolder notificationGwVersionHolder;

    /**
     * Конструктор.
     *
     * @param notificationGwVersionHolder Хранилище с информацией о версии шлюза уведомлений
     */
    @Autowired
    public GetVersionHandler(NotificationGwVersionHolder notificationGwVersionHolder) {
        // Only the holder is stored; the handler keeps no version value of its own.
        this.notificationGwVersionHolder = notificationGwVersionHolder;
    }

    @Override
    protected VersionResponse process(RequestContext<GetVersionRequest, ?> context) {
        // Reads the holder on every call, so the response always reflects what the holder reports
        // when the request is processed.
        return new VersionResponse(notificationGwVersionHolder.getVersion());
    }

    @Override
    public GetVersionRequest getInstanceOfRequest(JSONObject jsonObject) {
        // Builds the typed request from raw JSON so the context is typed; process never inspects
        // it.
        return new GetVersionRequest(jsonObject);
    }
}
