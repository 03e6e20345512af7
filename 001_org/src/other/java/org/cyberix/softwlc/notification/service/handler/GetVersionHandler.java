/*
 * Answers a version request with the "application.version" attribute of the NotificationGw
 * singleton; the request contents are not read.
 */
package org.cyberix.softwlc.notification.service.handler;

import org.cyberix.softwlc.notification.general.GetVersionRequest;
import org.cyberix.softwlc.notification.general.VersionResponse;
import org.cyberix.softwlc.notification.service.NotificationGw;
import org.cyberix.softwlc.notification.service.object.RequestContext;

/**
 * Обработчик запросов получения версии приложения.
 */
public final class GetVersionHandler extends SyncRequestHandler<GetVersionRequest, VersionResponse> {
   @Override
   protected VersionResponse process(RequestContext<GetVersionRequest, ?> context) {
      // The cast throws ClassCastException if the attribute holds a non-String value; a null value
      // passes the cast unchanged.
      return new VersionResponse((String) NotificationGw.getInstance().getAttribute("application.version"));
   }
}
