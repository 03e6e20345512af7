package org.cyberix.softwlc.notification.service;

import javax.websocket.server.ServerEndpointConfig;

/**
 * Класс {@link NgwServiceConfigurator} используется в {@link NgwServer} для регистрации кастомного пула конфигуратор
 * {@link ServerEndpointConfig.Configurator}, который возвращает для всех клиентов один инстанс {@link NgwServiceEndpoint}
 */
public class NgwServiceConfigurator extends ServerEndpointConfig.Configurator {
    /**
     * Created once, so every WebSocket client shares this endpoint and its session map.
     */
    private final NgwServiceEndpoint endpoint;

    /**
     * Создать NgwServiceConfigurator
     *
     * @param requestHandler Обработчик запросов
     */
    public NgwServiceConfigurator(NgwRequestHandler requestHandler) {
        this.endpoint = new NgwServiceEndpoint(requestHandler);
    }

    @Override
    public <T> T getEndpointInstance(Class<T> clazz) {
        // Ignores the requested class and always returns the shared instance; the cast fails for
        // any class other than NgwServiceEndpoint.
        return clazz.cast(endpoint);
    }
}
