package org.cyberix.softwlc.notification.service;

import com.typesafe.config.Config;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.cyberix.softwlc.notification.service.sms.SMSCGatewayFactory;
import org.cyberix.softwlc.notification.service.sms.SmsGatewayFactoryImpl;
import org.cyberix.softwlc.notification.service.sms.radius.sbc.RtkSbcFactory;
import org.cyberix.softwlc.springboot.typesafe.ConfigUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 
 * Инициализация входящих шлюзов при старте приложения
 *
 */
@Component
public class IncomingGatewayInitializer {

    /**
     * The file names are compared with equals, so the configured value must match exactly, with no
     * directory and in the same case.
     */
    private static final String SMSC_CONFIG = "smsc.conf";
    private static final String SBC_CONFIG = "sbc.conf";

    /**
     * Конструктор для IncomingGatewayInitializer
     *
     * @param callConfig имя файла с конфигурацией шлюза для call
     * @param smsConfig имя файла с конфигурацией шлюза для sms
     * @throws Exception if any.
     */
    public IncomingGatewayInitializer(@Value("${call.incoming.config}") String callConfig, @Value("${sms.incoming.config}") String smsConfig) throws Exception {
        // An "sbc.conf" call config starts an RtkSbcFactory; any other name that is not
        // "smsc.conf" starts no call gateway, with no error.
        if (SBC_CONFIG.equals(callConfig)) {
            SmsGatewayFactoryImpl smsGatewayFactoryImpl = new RtkSbcFactory();
            smsGatewayFactoryImpl.init(getConfig(callConfig));

        }

        // When both call and sms configs are "smsc.conf", two separate SMSCGatewayFactory
        // instances are initialized from the same file.
        if (SMSC_CONFIG.equals(callConfig)) {
            SmsGatewayFactoryImpl smsGatewayFactoryImpl = new SMSCGatewayFactory();
            smsGatewayFactoryImpl.init(getConfig(callConfig));
        }

        if (SMSC_CONFIG.equals(smsConfig)) {
            SmsGatewayFactoryImpl smsGatewayFactoryImpl = new SMSCGatewayFactory();
            smsGatewayFactoryImpl.init(getConfig(smsConfig));
        }
    }

    /**
     * получим конфигурацию
     *
     * @param config имя файла с конфигурацией
     * @return Config {@link Config}
     * @throws IOException if any.
     */
    private Config getConfig(String config) throws IOException {
        // The name is resolved under GATEWAY_CONFIG_DIR, so "smsc.conf" becomes
        // "/etc/cyberix-ngw/gateway.d/smsc.conf".
        Path path = Paths.get(Constants.GATEWAY_CONFIG_DIR, config);
        return ConfigUtils.parseFile(path.toFile(),  null);
    }
}
