package org.cyberix.softwlc.notification.object;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;

import java.io.File;
import java.util.EnumSet;
import java.util.Set;

/**
 * Настройки одного шлюза внешней обработки: HOCON-файл {@code <dir>/<fileName>} и операции,
 * для которых он назначен.
 */
public class Gateway {

    private final Config config;
    private final Set<GatewayOperation> operations = EnumSet.noneOf(GatewayOperation.class);

    /**
     * @param dir      папка с конфигурациями шлюзов
     * @param fileName имя файла, например "smpp.conf"; отсутствующий файл - ошибка
     */
    public Gateway(String dir, String fileName) {
        this.config = ConfigFactory.parseFile(new File(dir, fileName),
                ConfigParseOptions.defaults().setAllowMissing(false)).resolve();
    }

    public void addOperation(GatewayOperation operation) {
        operations.add(operation);
    }

    public Config getConfig() {
        return config;
    }
}
