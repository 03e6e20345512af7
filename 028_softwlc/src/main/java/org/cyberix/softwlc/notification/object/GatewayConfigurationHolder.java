package org.cyberix.softwlc.notification.object;

import com.typesafe.config.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.notification.GatewayType;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Хранилище конфигов шлюзов обработки
 *
 * @see Gateway
 */
@Data
@Component
public class GatewayConfigurationHolder {
    /**
     * Пулл настроек всех шлюзов
     */
    private final Map<String, Gateway> configMap = new HashMap<>();

    /**
     * Типизированная конфигурация
     */
    private final Config root;

    /**
     * Путь к файлам конфигурации шлюзов внешней обработки
     */
    private final String gatewayConfigPath;

    /**
     * Конструктор
     *
     * @param root                Конфигурация приложения
     * @param gatewayConfigPath   Путь к папке с конфигурациями шлюзов
     */
    public GatewayConfigurationHolder(@Value("${root}")Config root,
                                      @Value("${gateway.configuration.location:/etc/cyberix-ngw/gateway.d}")String gatewayConfigPath) {
        // The default location /etc/cyberix-ngw/gateway.d is used when
        // gateway.configuration.location is not set.
        this.root = root;
        this.gatewayConfigPath = gatewayConfigPath;
    }

    /**
     * Проинициализировать все конфигурации
     */
    @PostConstruct
    public void initialize() {
        // Runs once after construction. configMap is filled only here and is only read afterwards,
        // so the plain HashMap is not written concurrently after startup.
        for (GatewayType type : GatewayType.values()) {
            Config typeConfig = root.hasPath(type.getType()) ? root.getConfig(type.getType()) : null;

            // Ищем операции шлюзов для типа
            List<GatewayOperation> operations = GatewayOperation.ALL_BY_TYPE.get(type);

            if (typeConfig != null) {
                for (GatewayOperation operation : operations) {
                    // The key is relative to the type's section, for example "incoming.config"
                    // inside the section named by type.getType(). Several operations can name the
                    // same file.
                    String operationConfig = typeConfig.hasPath(operation.getConfig())
                            ? typeConfig.getString(operation.getConfig()) : null;

                    // An empty value means the operation is switched off for this type, and no
                    // gateway is created for it.
                    if (StringUtils.isNotEmpty(operationConfig)) {
                        createGateway(operationConfig, operation);
                    }
                }
            }

        }
    }

    /**
     * Создать новый экземпляр шлюза внешней обработки
     *
     * @param configName Имя конфигурационного файла
     * @param operation  Операция шлюза
     */
    private void createGateway(String configName, GatewayOperation operation) {
        // One Gateway per file name. When INCOMING_CALL and OUTGOING_CALL name the same file, both
        // operations are added to a single shared Gateway instead of two.
        Gateway gateway = configMap.computeIfAbsent(configName, k -> new Gateway(gatewayConfigPath, configName));
        gateway.addOperation(operation);
    }

    /**
     * Получить конфигурацию шлюза
     *
     * @param configName Имя конфига
     * @return Настройки шлюза
     */
    public Gateway getGateway(String configName) {
        // Returns null for a file name that no operation referenced during initialize().
        return configMap.get(configName);
    }
}
