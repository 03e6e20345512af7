package org.cyberix.softwlc.notification.service.sms;

import com.typesafe.config.Config;

import org.cyberix.softwlc.notification.exception.NgwException;

/**
 * Интерфейс для предоставления функций создания шлюза SMS рассылки и обратной связи.
 */
public interface SmsGatewayFactory {
    /**
     * Инициализация фабрики на основе считанных настроек.
     *
     * @param config HOCON настройки фабрики
     * @throws NgwException если конфигурация не прошла валидацию
     */
    void init(Config config) throws NgwException;

    /**
     * Создать шлюз для SMS рассылки и обратной связи.
     *
     * @return шлюз для SMS рассылки
     */
    SmsGate createSmsGate();
}
