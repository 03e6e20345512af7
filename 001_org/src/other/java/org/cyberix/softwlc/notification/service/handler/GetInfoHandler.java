/*
 * Answers an info request with the configuration info held by the NotificationGw singleton,
 * wrapped in an InfoResponse; the request contents are not read.
 */
package org.cyberix.softwlc.notification.service.handler;

import org.cyberix.softwlc.notification.ConfigurationInfo;
import org.cyberix.softwlc.notification.general.GetInfoRequest;
import org.cyberix.softwlc.notification.general.InfoResponse;
import org.cyberix.softwlc.notification.service.NotificationGw;
import org.cyberix.softwlc.notification.service.object.RequestContext;

/**
 * Обработчик запросов получения информации о приложении.
 */
public final class GetInfoHandler extends SyncRequestHandler<GetInfoRequest, InfoResponse> {

    @Override
    protected InfoResponse process(RequestContext<GetInfoRequest, ?> context) {
        // The info is fetched on every call, so each response reflects what the singleton holds at
        // that moment.
        ConfigurationInfo configurationInfo = NotificationGw.getInstance().getConfigurationInfo();
        return new InfoResponse(configurationInfo);
    }
}
