/*
 * Maps the service's HTTP endpoints onto DeviceHandler methods using the functional WebFlux
 * router. Each route pairs a path template from PathConstants with a request predicate and a
 * handler method reference. Every route is GET except the forced database read, which is POST.
 * Requests reach these handlers only after the security filter chain from APISecurityConfig admits
 * them.
 */
package org.cyberix.softwlc.bob.config;

import static org.cyberix.softwlc.bob.constants.PathConstants.FORCE_READ_FROM_DB;
import static org.cyberix.softwlc.bob.constants.PathConstants.GET_ALL_FILTER_FIELDS;
import static org.cyberix.softwlc.bob.constants.PathConstants.GET_AP_AVAILABLE;
import static org.cyberix.softwlc.bob.constants.PathConstants.GET_AP_DETAIL;
import static org.cyberix.softwlc.bob.constants.PathConstants.GET_AP_LIST;
import static org.cyberix.softwlc.bob.constants.PathConstants.GET_AP_PERFORMANCE;
import static org.cyberix.softwlc.bob.constants.PathConstants.GET_ICO;
import static org.cyberix.softwlc.bob.constants.PathConstants.GET_VERSION;
import static org.cyberix.softwlc.bob.constants.PathConstants.RELOAD_CONFIG;
import static org.springframework.web.reactive.function.server.RequestPredicates.accept;
import static org.springframework.web.reactive.function.server.RequestPredicates.all;
import static org.springframework.web.reactive.function.server.RouterFunctions.route;

import org.cyberix.softwlc.bob.handler.DeviceHandler;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

/**
 * Класс-конфиг маршрутизатора
 */

@Configuration
@Order(2)
public class RouterConfiguration {

    /**
     * Маршрутизатор
     * @param deviceHandler обработчик запросов к устройствам
     * @return ответ маршрутизатора
     */
    @Bean
    public RouterFunction<ServerResponse> router(DeviceHandler deviceHandler) {
        // Routes are tried in declaration order, and the first whose method, path and predicate
        // all match handles the request. A request that fits none of them gets no handler from
        // this router.
        return route()
                .GET(GET_ICO,
                        all(),
                        deviceHandler::getIco)

                .GET(GET_AP_LIST,
                        accept(MediaType.APPLICATION_JSON),
                        deviceHandler::findAllDiscovery)

                .GET(GET_AP_DETAIL,
                        accept(MediaType.APPLICATION_JSON),
                        deviceHandler::findDetailByMac)

                .GET(GET_AP_AVAILABLE,
                        accept(MediaType.APPLICATION_JSON),
                        deviceHandler::findStatusByMac)

                .GET(GET_AP_PERFORMANCE,
                        accept(MediaType.APPLICATION_JSON),
                        deviceHandler::findPerformanceByMac)

                .GET(GET_ALL_FILTER_FIELDS,
                        accept(MediaType.APPLICATION_JSON),
                        deviceHandler::getAllFilterFields)

                .GET(GET_VERSION,
                        accept(MediaType.APPLICATION_JSON),
                        deviceHandler::getVersion)

                .GET(RELOAD_CONFIG,
                        accept(MediaType.APPLICATION_JSON),
                        deviceHandler::reloadConfig)

                .POST(FORCE_READ_FROM_DB,
                        accept(MediaType.APPLICATION_JSON),
                        deviceHandler::forceReadFromDatabase)

                .build();
    }

}
