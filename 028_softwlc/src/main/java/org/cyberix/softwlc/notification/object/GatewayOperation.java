package org.cyberix.softwlc.notification.object;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.softwlc.notification.GatewayType;

/**
 * Виды работ(операций) шлюза внешней обработки
 */
public enum GatewayOperation {
    /**
     * Готов принимать звонки
     */
    INCOMING_CALL("incoming.config", GatewayType.CALL),

    /**
     * Готов принимать смс
     */
    INCOMING_SMS("incoming.config", GatewayType.SMS),

    /**
     * Готов отсылать звонки
     */
    OUTGOING_CALL("outgoing.config", GatewayType.CALL),

    /**
     * Готов отсылать смс
     */
    OUTGOING_SMS("outgoing.config", GatewayType.SMS),

    /**
     * Готов отсылать электронные письма
     */
    OUTGOING_EMAIL("outgoing.config", GatewayType.EMAIL);

    /**
     * Все операции для типа шлюза.<br/>
     * Полезно когда один конфиг может обрабатывать несколько операций
     */
    protected final static Map<GatewayType, List<GatewayOperation>> ALL_BY_TYPE = new HashMap<>();
    
    /**
     * The key of the operation's file name inside the configuration section of its gateway type.
     */
    private final String config;
    private final GatewayType type;

    GatewayOperation(String config, GatewayType type) {
        this.config = config;
        this.type = type;
    }

    public String getConfig() {
        return config;
    }

    public GatewayType getType() {
        return type;
    }

    // Заполним коллекцию всех операций
    static {
        // This block must stay after the ALL_BY_TYPE declaration. Static initializers run in
        // source order, so moving it above would leave the map null. Lists keep declaration order,
        // for example CALL gives [INCOMING_CALL, OUTGOING_CALL] and EMAIL gives [OUTGOING_EMAIL].
        for (GatewayOperation operation : GatewayOperation.values()) {
            List<GatewayOperation> operations = ALL_BY_TYPE.computeIfAbsent(operation.getType(), v->new ArrayList<>());
            operations.add(operation);
        }
    }
}
