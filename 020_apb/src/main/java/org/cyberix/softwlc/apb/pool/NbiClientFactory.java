package org.cyberix.softwlc.apb.pool;

import java.net.URL;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.radius.nbi.client.RadiusNbiClient;

/**
 * @description        Класс фабрики пулов клиентов AAA соединения.
 */
public class NbiClientFactory extends BasePooledObjectFactory<RadiusNbiClient> {
    /**
     * Тип данных {@link Logger}: <br/>
     * Объект логгера.
     */
    private final static Logger logger = LogManager.getLogger(NbiClientFactory.class);
    /**
     * Тип данных {@link URL}: <br/>
     * WSDL адрес ресурса AAA соединения.
     */
    private final URL           wsdlUrl;
    /**
     * Тип данных {@link String}: <br/>
     * Логин для соединения AAA.
     */
    private final String        login;
    /**
     * Тип данных String: <br/>
     * Пароль для соединения AAA.
     */
    private final String        password;

    /**
     * Создание соединения с AAA сервером.
     *
     * @return Параметр типа {@link RadiusNbiClient} <br/>
     * Объект соединения с сервером AAA.
     * @throws Exception при ошибке создания клиента.
     */
    @Override
    public RadiusNbiClient create() throws Exception {
        // Called by the pool each time it needs a new client; every client shares the same WSDL
        // address and credentials, and any exception from the constructor propagates to the pool
        // as a failed creation.
        return new RadiusNbiClient(wsdlUrl, login, password, logger);
    }

    /**
     * Метод упаковщика для хранения клиентов соединения AAA в пуле.
     *
     * @param radiusNbiClient Параметр типа {@link RadiusNbiClient}: <br/>
     *                        Клиент соединения AAA.
     * @return Параметр типа {@link PooledObject}: <br/>
     * Упакованный клиент соединения с AAA.
     */
    @Override
    public PooledObject<RadiusNbiClient> wrap(final RadiusNbiClient radiusNbiClient) {
        // DefaultPooledObject adds the state and timing bookkeeping the pool needs around each
        // client; no validation or destroy logic is overridden, so the BasePooledObjectFactory
        // defaults apply.
        return new DefaultPooledObject<>(radiusNbiClient);
    }

    /**
     * Конструктор, создающий объект класса {@link NbiClientFactory}.
     *
     * @param wsdlUrl  Параметр типа {@link URL}: <br/>
     *                 WSDL адрес ресурса AAA соединения.
     * @param login    Параметр типа {@link String}: <br/>
     *                 Логин для соединения AAA.
     * @param password Параметр типа {@link String}: <br/>
     *                 Пароль для соединения AAA.
     */
    public NbiClientFactory(final URL wsdlUrl, final String login, final String password) {
        // Values are stored once and reused for every client the factory creates, so changing them
        // requires a new factory.
        this.wsdlUrl = wsdlUrl;
        this.login = login;
        this.password = password;
    }
}
