/*
 * Answers a configuration info request by wrapping whatever the injected ConfigurationInfoHolder
 * reports into an InfoResponse, without reading any field of the request itself.
 */
package org.cyberix.softwlc.notification.service.handler;

import org.cyberix.softwlc.notification.general.GetInfoRequest;
import org.cyberix.softwlc.notification.general.InfoResponse;
import org.cyberix.softwlc.notification.service.ConfigurationInfoHolder;
import org.cyberix.softwlc.notification.service.bean.AsyncHandler;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Обработчик запроса информации о конфигурации.
 */
@AsyncHandler(request = "getInfoRequest")
public final class GetInfoHandler extends SyncRequestHandler<GetInfoRequest, InfoResponse> {
    /**
     * Хранилище с информацией о конфигурации шлюза уведомлений
     */
    private final ConfigurationInfoHolder configurationInfoHolder;

    /**
     * Конструктор.
     *
     * @param configurationInfoHolder Хранилище с информацией о конфигурации шлюза уведомлений
     */
    @Autowired
    public GetInfoHandler(ConfigurationInfoHolder configurationInfoHolder) {
        // The holder is kept as a reference, not as a snapshot of its data, so nothing about the
        // configuration is captured when the handler is built.
        this.configurationInfoHolder = configurationInfoHolder;
    }

    @Override
    protected InfoResponse process(RequestContext<GetInfoRequest, ?> context) {
        // Queries the holder on every call, so each response carries the value the holder reports
        // at the moment this request is processed.
        return new InfoResponse(configurationInfoHolder.getConfigurationInfo());
    }

    @Override
    public GetInfoRequest getInstanceOfRequest(JSONObject jsonObject) {
        // Builds the typed request from the raw JSON; process never reads its fields and only
        // needs it to exist in the context.
        return new GetInfoRequest(jsonObject);
    }
}
