/*
 * Lists the three gateway kinds, each paired with a lowercase string name.
 */
package org.cyberix.softwlc.notification;

public enum GatewayType {
    SMS("sms"), CALL("call"), EMAIL("email");

    final String type;

    GatewayType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
