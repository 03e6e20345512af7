/*
 * Spring component that acts as the gateway's global holder. It builds the RequestHandlerStorage
 * from the database and the optional gateway pools, exposes configuration, and records application
 * and API versions as context attributes. The constructor stores itself in a static field so that
 * code outside Spring, such as NgwRequestHandler, can reach the storage through getInstance. init
 * runs after construction and fills the attribute map that getAttribute reads, while the bean
 * getters look beans up in the ApplicationContext on each call.
 */
package org.cyberix.softwlc.notification.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.notification.ConfigurationInfo;
import org.cyberix.softwlc.notification.database.jooq.NgwDatabase;
import org.cyberix.softwlc.notification.service.bean.RequestHandlerStorage;
import org.cyberix.softwlc.notification.service.object.event.IncomingEventProcessor;
import org.cyberix.softwlc.notification.service.pool.MailGatewayPool;
import org.cyberix.softwlc.notification.service.pool.SmgGatewayPool;
import org.cyberix.softwlc.notification.service.pool.SmsGatewayPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Class NotificationGw
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class NotificationGw {
    private static final Logger log = LoggerFactory.getLogger(NotificationGw.class);

    /**
     * Set by the constructor and null until the bean is created; if several instances are built,
     * the last one wins.
     */
    private static NotificationGw instance;

    /**
     * Wrapped with Collections.synchronizedMap so each get and put locks the map; the underlying
     * HashMap also accepts a null API version.
     */
    private final Map<String, Object> contextAttributes = Collections.synchronizedMap(new HashMap<>());
    
    /* Object для управления обработчиками запросов */
    private final RequestHandlerStorage requestHandlerStorage;
    private final ConfigurationInfo configurationInfo;
    private final ApplicationContext context;

    /**
     * Конструктор для NotificationGw
     *
     * @param context {@link ApplicationContext}
     * @param database {@link NgwDatabase}
     * @param configurationInfo {@link ConfigurationInfo}
     * @param smgGatewayPool {@link SmgGatewayPool}
     * @param mailGatewayPool {@link MailGatewayPool}
     * @param smsGatewayPool {@link SmsGatewayPool}
     */
    public NotificationGw(ApplicationContext context, NgwDatabase database, ConfigurationInfo configurationInfo,
                          @Autowired(required = false) SmgGatewayPool smgGatewayPool,
                          @Autowired(required = false) MailGatewayPool mailGatewayPool,
                          @Autowired(required = false) SmsGatewayPool smsGatewayPool) {
        // Any of the three pools may be null when its bean is absent from the context, and it is
        // passed to the storage as is.
        this.requestHandlerStorage = new RequestHandlerStorage(database, smgGatewayPool, mailGatewayPool, smsGatewayPool);
        this.configurationInfo = configurationInfo;
        this.context = context;
        instance = this;
    }

    /**
     * @return извлекает {@link NotificationGw instance}
     */
    @Deprecated
    public static NotificationGw getInstance() {
        return instance;
    }

    /**
     * Инициализируем и
     * записываем версии приложения и API в атрибуты контекста
     */
    @PostConstruct
    public void init() {
        Package packageInfo = getClass().getPackage();
        // Implementation-Version from the jar manifest, or "unspecified" when it is missing, for
        // example when the code runs from unpacked classes.
        String version = StringUtils.defaultString(packageInfo.getImplementationVersion(), "unspecified");
        // Specification-Version has no default and can be null, in which case null is stored under
        // api.version.
        String apiVersion = packageInfo.getSpecificationVersion();
        log.debug("Starting Cyberix Notification Gateway. Version: {} (API: {}).", version, apiVersion);
        try {
            contextAttributes.put(Constants.APP_VERSION, version);
            contextAttributes.put(Constants.API_VERSION, apiVersion);
        } catch (Exception e) {
            log.error("Service initialization failed.", e);
            throw e;
        }
    }

    /**
     * @return database {@link NgwDatabase}
     */
    @Deprecated
    public NgwDatabase getDatabase() {
        // Resolved from the ApplicationContext on every call rather than cached.
        return context.getBean(NgwDatabase.class);
    }

    /**
     * @return возвращает бин {@link IncomingEventProcessor} из контекста приложения
     */
    @Deprecated
    public IncomingEventProcessor getIncomingEventProcessor() {
        return context.getBean(IncomingEventProcessor.class);
    }

    /**
     * @return извлекает какой-либо аттрибут из контейнера
     * @param name имя атрибута
     */
    @Deprecated
    public Object getAttribute(String name) {
        return contextAttributes.get(name);
    }

    /**
     * @return извлекает конфигурационные данные
     */
    public ConfigurationInfo getConfigurationInfo() {
        return configurationInfo;
    }
    
    /**
     * @return извлекает requestHandlerStorage {@link #requestHandlerStorage}
     */
    public RequestHandlerStorage getRequestHandlerStorage() {
        return requestHandlerStorage;
    }
}
