/*
 * Maps gateway configuration file names to the factory classes that build SMS gateways and call
 * gateways. Both maps are filled once, in static initializers when the class loads, and are only
 * read afterwards through the two lookup methods. A lookup returns a class, not an instance, so
 * the caller must create and initialize the factory itself. The names smsc.conf and smpp.conf both
 * lead to SMSCGatewayFactory, which chooses HTTP or SMPP from its own settings.
 */
package org.cyberix.softwlc.notification.service.sms;

import java.util.HashMap;

import org.cyberix.softwlc.notification.service.call.CallGateFactory;
import org.cyberix.softwlc.notification.service.call.SmgGatewayFactory;
import org.cyberix.softwlc.notification.service.sms.gsm.SerialPortGatewayFactory;
import org.cyberix.softwlc.notification.service.sms.http.kapsib.KaspibGateFactory;
import org.cyberix.softwlc.notification.service.sms.http.nskbl.NskblGatewayFactory;
import org.cyberix.softwlc.notification.service.sms.http.psbank.PsBankFactory;
import org.cyberix.softwlc.notification.service.sms.http.rtk.RtkGatewayFactory;
import org.cyberix.softwlc.notification.service.sms.http.sevensky.SevenSkyGatewayFactory;
import org.cyberix.softwlc.notification.service.sms.http.zagruzka.ZagruzkaGatewayFactory;
import org.cyberix.softwlc.notification.service.sms.radius.sbc.RtkSbcFactory;
import org.cyberix.softwlc.notification.service.sms.script.SmsScriptFactory;
import org.cyberix.softwlc.notification.service.sms.snmp.NetPingGatewayFactory;

/**
 * Список поддерживаемых фабрик для создания соответствующих шлюзов SMS рассылки и обратной связи.
 */
@Deprecated
public final class GatewayFactoryList {
    /**
     * Keys are configuration file names; several keys may point to the same factory class.
     */
    private static final HashMap<String, Class<? extends SmsGatewayFactoryImpl>> smsGateFactoryMap;
    private static final HashMap<String, Class<? extends CallGateFactory>> callGateFactoryMap;
    static {
        smsGateFactoryMap = new HashMap<>();
        smsGateFactoryMap.put("nskbl.conf", NskblGatewayFactory.class);
        smsGateFactoryMap.put("smsc.conf", SMSCGatewayFactory.class);
        smsGateFactoryMap.put("sevensky.conf", SevenSkyGatewayFactory.class);
        smsGateFactoryMap.put("netping.conf", NetPingGatewayFactory.class);
        smsGateFactoryMap.put("rtk.conf", RtkGatewayFactory.class);
        smsGateFactoryMap.put("serial_port.conf", SerialPortGatewayFactory.class);
        // Reuses the smsc.conf factory; SMPP mode is selected inside it by the connection protocol
        // setting, not by this key.
        smsGateFactoryMap.put("smpp.conf", SMSCGatewayFactory.class);
        smsGateFactoryMap.put("psbank.conf", PsBankFactory.class);
        smsGateFactoryMap.put("zagruzka.conf", ZagruzkaGatewayFactory.class);
        // Интеграция с RTK SBC
        smsGateFactoryMap.put("sbc.conf", RtkSbcFactory.class);
        // Универсальный скрипт
        smsGateFactoryMap.put("script.conf", SmsScriptFactory.class);
        smsGateFactoryMap.put("km.conf", KaspibGateFactory.class);
    }

    static{
        callGateFactoryMap = new HashMap<>();
        callGateFactoryMap.put("smg.conf", SmgGatewayFactory.class);
    }

    /**
     * Returns null for any unregistered name, including null, since no null key is ever stored.
     */
    public static Class<? extends SmsGatewayFactoryImpl> getSmsGateFactoryClass(String gateConfigName){
        return smsGateFactoryMap.get(gateConfigName);
    }

    public static Class<? extends CallGateFactory> getCallGateFactoryClass(String gateConfigName){
        return callGateFactoryMap.get(gateConfigName);
    }

    /**
     * Throws even when reached through reflection, so the class cannot be instantiated at all.
     */
    private GatewayFactoryList(){
        throw new UnsupportedOperationException();
    }
}
