/*
 * Holds the path of the template file and exists only when the property sms.outgoing.config equals
 * "skk.conf". The path joins the gateway configuration directory with the template.path setting of
 * the "skk.conf" gateway.
 */
package org.cyberix.softwlc.notification.database.template.skk;

import com.typesafe.config.Config;

import lombok.Data;

import org.cyberix.softwlc.notification.object.Gateway;
import org.cyberix.softwlc.notification.object.GatewayConfigurationHolder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Класс, определяющий параметры хранилища шаблонов сообщений
 */
@Component
@ConditionalOnProperty(
        value = "sms.outgoing.config",
        havingValue = "skk.conf")
@Data
public class SkkTemplateConfig {
    private final String templatePath;

    /**
     * Формирует конфигурацию шаблонов из предоставленных настроек
     *
     * @param configuration настройки шаблонов из конфигурационного файла
     */
    public SkkTemplateConfig(GatewayConfigurationHolder configuration) {
        Gateway gateway = configuration.getGateway("skk.conf");
        Config config = gateway.getConfig();
        String gatewayConfigPath = configuration.getGatewayConfigPath();
        // For directory "conf" and template.path "templates.json" the result is
        // "conf/templates.json"; the setting is always appended to the directory, never used
        // alone.
        this.templatePath = gatewayConfigPath + "/" + config.getString("template.path");
    }
}
